/*
 * Shows a weather view for one chosen area. On creation it requests the list of areas, takes the
 * smallest area key as the default, then requests that area's weather and fills a header line, a
 * description block, five forecast cells and six icons from the parsed key/value map. Both
 * requests run through CommToolkit subclasses whose handleMessage runs after the background work,
 * so every view update starts there. A loading dialog covers each request, and a single-choice
 * dialog built from the area list lets the user pick another area, which starts a new weather
 * request.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.elements.WeatherData;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class XicheActivity extends MeldeBexActivity {
		
	private static final int DIALOG_LOADING = 1;

	/**
	 * Six icon slots: one big icon for the current day and five small ones for the forecast cells,
	 * which is why the text arrays hold only five.
	 */
	private static final int NUM_WEATHER = 6;
	private final static int CHANGE_LOC = 2;
	
	// smaller icons
	public final static int[] smallIcons = {R.drawable.d00s, R.drawable.d01s, R.drawable.d02s,
		R.drawable.d05s, R.drawable.d06s, R.drawable.d08s, R.drawable.d16s,	
		R.drawable.d18s, R.drawable.d20s};
	// bigger icons
	public final static int[] bigIcons = {R.drawable.d00, R.drawable.d01, R.drawable.d02,
		R.drawable.d05, R.drawable.d06, R.drawable.d08, R.drawable.d16,
		R.drawable.d18, R.drawable.d20};
	/**
	 * Maps an icon code from the weather data to an index into both smallIcons and bigIcons, so
	 * the two arrays must keep the same order and length (nine entries, indices 0 to 8); it is
	 * static and refilled by each onCreate.
	 */
	public static final Hashtable<String, Integer> iconLut = new Hashtable<String, Integer>();


	
	private Drawable[] wIcons = new Drawable[NUM_WEATHER];
	private int[] vWthRes = {R.id.weather_2, R.id.weather_3, R.id.weather_4, R.id.weather_5, R.id.weather_6};

	private View mTopBar;
	private WeatherData mWD = new WeatherData();
	private WeatherData.SingleWeatherData mSWD;
	
	private int areaID = -1;
	/**
	 * Maps a row position in the location dialog to an area key; it stays empty until
	 * fillProvinces runs after the area list arrives.
	 */
	private Hashtable<Integer, Integer> ht = new Hashtable<Integer, Integer>();

	TreeMap<Integer, String> mProvinces;
	/**
	 * Checked row of the location dialog; it starts at 0, which matches the default area that
	 * CommAreaTask picks.
	 */
	int CurSel = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiche_activity);
		
		// The arrays must exist before initWeatherTV fills them, and mTopBar must be found before
		// the title and back button are set up.
		tvWeek = new TextView[5];
		tvTemp = new TextView[5];
		ivWeather = new ImageView[NUM_WEATHER];

		mTopBar = findViewById(R.id.top_bar);

		initWeatherTV();
		initWeatherIcons();
				
		setTopTitle(getResources().getString(R.string.tool_xiche));
		setBackClickListener();

		bnLocation = (Button) findViewById(R.id.bn_location);
		setLocationButton();

		// Only the area list is requested here; the weather request follows from CommAreaTask once
		// an area key is known.
		this.showDialog(DIALOG_LOADING);
		CommAreaTask task = new CommAreaTask();
		Hashtable<String, String> param = new Hashtable<String, String>();
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActWeatherArea, param, CommToolkit.LOCATION_TYPE_NONE);

		sendLogInfo(43);
		
	}
	
	
	private void initWeatherIcons() {
		iconLut.clear();
		iconLut.put("d00", 0);
		iconLut.put("d01", 1);
		iconLut.put("d02", 2);
		iconLut.put("d05", 3);
		iconLut.put("d06", 4);
		iconLut.put("d08", 5);
		iconLut.put("d16", 6);
		iconLut.put("d18", 7);
		iconLut.put("d20", 8);		
	}

	/**
	 * Walks the TreeMap keys in ascending order, so row i maps to the i-th smallest area key; for
	 * keys 3, 7 and 12 this gives 0→3, 1→7, 2→12. Entries at the same positions are overwritten,
	 * and ht is never cleared.
	 */
	private void fillProvinces() {
		Iterator<Integer> iter = mProvinces.keySet().iterator();

		int i = 0;
		while (iter.hasNext()) {
			int key = iter.next();
			ht.put(i, key);
			i++;
		}
	}
	
	Button bnLocation;
	void setLocationButton() {
		bnLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(CHANGE_LOC);
			}
			
		});
	}
	
	TextView tvLocDate;
	TextView tvWthDes;
	TextView[] tvTemp;
	TextView[] tvWeek;
	ImageView[] ivWeather;
	private void initWeatherTV() {
		tvLocDate = (TextView) findViewById(R.id.tv_loc_date);
		tvWthDes = (TextView) findViewById(R.id.tv_weather_1);
		ivWeather[0] = (ImageView) findViewById(R.id.iv_weather_1);
		for (int i = 0; i < 5; i++) {
			// Each forecast cell holds its own tv_week, tv_temp and iv_weather, so these ids are
			// looked up inside the cell that vWthRes[i] finds.
			tvWeek[i] = (TextView) findViewById(vWthRes[i]).findViewById(R.id.tv_week);
			tvTemp[i] = (TextView) findViewById(vWthRes[i]).findViewById(R.id.tv_temp);
			ivWeather[i + 1] = (ImageView) findViewById(vWthRes[i]).findViewById(R.id.iv_weather);
		}
	}
	
	void setTVLocDate(WeatherData.SingleWeatherData swd) {
		tvLocDate.setText(swd.mValues.get("city") + " " + swd.mValues.get("datey") + " " + swd.mValues.get("week1"));
	}

	void setWthDes(WeatherData.SingleWeatherData swd) {
		tvWthDes.setText(swd.mValues.get("xc") + "\n" + swd.mValues.get("weather1") + "\n" + swd.mValues.get("temp1"));
	}

	/**
	 * The cells read week2..week6 and temp2..temp6; the index is shifted by two because day one
	 * appears in the header through week1 and temp1.
	 */
	void setTVWeekTemp(WeatherData.SingleWeatherData swd) {
		for (int i = 0; i < 5; i++) {
			tvWeek[i].setText(swd.mValues.get("week" + (i + 2)));
			tvTemp[i].setText(swd.mValues.get("temp" + (i + 2)));
		}
	}

	/**
	 * Slot i reads img(i+1); a missing key, or a code that is not in iconLut, falls back to index
	 * 0. Slot 0 gets a big icon and the others get small ones.
	 */
	private void setIVWeather(WeatherData.SingleWeatherData swd) {
		for (int i = 0; i < NUM_WEATHER; i++) {
			String imgStr = mSWD.mValues.get("img" + (i + 1));
			Integer m = iconLut.get(imgStr);
			if (m == null) {
				m = 0;
			}
			if (i == 0) {
				ivWeather[i].setImageResource(bigIcons[m]);
			} else {
				ivWeather[i].setImageResource(smallIcons[m]);
			}
		}
	}

	/**
	 * set top title
	 */
	void setTopTitle(String title) {
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	void setBackClickListener() {
		Button ib =(Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();				
			}
			
		});
	}
	
	@Override
	public void onLoginSuccess() {
	
	}


	private void refreshContent() {
		setTVLocDate(mSWD);
		setWthDes(mSWD);
		setTVWeekTemp(mSWD);
		setIVWeather(mSWD);

	}
	/**
	 * The area key is sent as a decimal string, so areaID 12 gives id=12; the loading dialog stays
	 * up until CommWeatherTask removes it.
	 */
	private void startComm() {
		this.showDialog(DIALOG_LOADING);
		CommWeatherTask task = new CommWeatherTask();

		Hashtable<String, String> param = new Hashtable<String, String>();
		param.put("id", "" + areaID);
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActWeather, param, CommToolkit.LOCATION_TYPE_NONE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_LOADING:
			View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
			dialog = new AlertDialog.Builder(this)
				.setView(loadingView)
				.create();
			break;
		// The list is rebuilt from ht and mProvinces each time this dialog is created; before the
		// areas arrive ht is empty, and so is the list.
		case CHANGE_LOC:
			{
			ht.keySet().iterator();
				int sz = ht.size();
				StrArray = new String[ht.size()];
				for (int i = 0; i < sz; i++) {
					StrArray[i] = mProvinces.get(ht.get(i));
				}
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.hint_weather_location)
				.setSingleChoiceItems(StrArray, CurSel, 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is a row position, turned back into an area key through ht
								// before the new weather request.
								areaID = ht.get(which);
								CurSel = which;
								startComm();
								dismissDialog(CHANGE_LOC);
							}
				})
				.create();
			}
			break;
		default:
			
		}
		return dialog;
	}

	String[] StrArray;

	private class CommAreaTask extends CommToolkit{

		@Override
		public boolean handleMessage(Message msg) {
			// Removed first, so the dialog that startComm shows stays up for the weather request.
			removeDialog(DIALOG_LOADING);
			// Any result other than success leaves the screen without data and shows no message.
			if (msg.what == 1) {
				try{
					String str = msg.getData().getString("result");
					mWD.parseWeatherArea(str);

					// wAreas is a TreeMap, so firstKey is the smallest area key and matches row 0
					// of the dialog; an empty map throws here, and the toast shows the exception's
					// message.
					areaID = mWD.wAreas.firstKey();
					mProvinces = mWD.wAreas;
					fillProvinces();
					// A location dialog built before the areas arrived was empty; it is built anew.
					removeDialog(CHANGE_LOC);

					startComm();

				}catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			return false;
		}
		
	}

	private class CommWeatherTask extends CommToolkit{

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				try{
					String str = msg.getData().getString("result");
					// A parse or display failure is reported as a network problem; in every case
					// the loading dialog is removed afterwards.
					mSWD = mWD.parseWeatherData(str);
					refreshContent();
				}catch(Exception e) {
					Toast.makeText(getApplicationContext(), "No Network", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "No Network Access.", Toast.LENGTH_LONG).show();
			}
			removeDialog(DIALOG_LOADING);

			return false;
		}
		
	}
}
