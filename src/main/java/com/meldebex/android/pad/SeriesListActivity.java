/*
 * Shows a list of car series fetched from the server, either grouped by brand, price or class with
 * a separator row per group, or as a flat search result. onCreate reads the view type, brand id
 * and query from the intent and calls startComm, which shows a loading dialog and sends an async
 * request. CommTask.handleMessage removes the dialog and has the shared series manager parse the
 * reply for that type, then InitializeSeriesView fills the ListView from the manager's lists. Rows
 * are tagged with their series id so onItemClick can choose the next screen from intent flags. A
 * background runnable downloads icons for rows up to a little past the furthest one drawn and
 * posts adapter refreshes to the main thread.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.datamanagers.MSeriesManager;
import com.meldebex.android.pad.elements.SingleSeries;
import com.meldebex.android.pad.elements.SingleSeriesItem;

import java.util.ArrayList;
import java.util.Hashtable;

public class SeriesListActivity extends MeldeBexActivity implements
		AdapterView.OnItemClickListener {

	private static final int DIALOG_LOADING = 1;
	public static final int SV_BRAND_ORDER = 3;
	public static final int SV_PRICE_ORDER = 4;
	public static final int SV_CLASS_ORDER = 5;
	public static final int SV_SEARCH_ORDER = 6;
	/**
	 * Id given to separator rows; it is negative, so onItemClick, which only acts on ids above
	 * zero, ignores taps on them.
	 */
	final int SEP_TAG = -2;

	MSeriesManager seriesMgr;

	LayoutInflater mInflater;

	ListView mSeriesLV;
	View mTopBar;

	/**
	 * Holds one of the SV_ constants from the SeriesViewType extra; it selects both the request
	 * sent in startComm and the parser and list used when the reply arrives.
	 */
	private int mSeriesViewType = -1;
	private int mBrandID = -1;
	private String qStr = "";

	int seriesID;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_list_view_7);

		// If the shared manager can't be read, onCreate returns before any request is made,
		// leaving the bare layout on screen.
		try {
			seriesMgr = DataSingleton.getInstance().seriesMgr;
		} catch (Exception e) {
			return;
		}

		mSeriesViewType = getIntent().getIntExtra("SeriesViewType", 0);
		mBrandID = getIntent().getIntExtra("brandID", -1);
		qStr = getIntent().getStringExtra("query");

		mSeriesLV = (ListView) findViewById(R.id.lv_series_list);
		mTopBar = findViewById(R.id.top_bar);
		mSeriesLV.setFastScrollEnabled(true);

		startComm();
		
		// Entry from the price tab is not logged here; onItemClick logs a different code when a
		// series is opened from that tab.
		boolean fromPriceTab = getIntent().getBooleanExtra("PriceTab", false);
		
		if (!fromPriceTab) {
			sendLogInfo(8);
		}
	}

	void InitializeSeriesView() {
		View.OnClickListener backBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};

		setBackClickListener();

		// A null list means a type other than brand, price or class, so the rows come from the
		// manager's search results instead.
		ArrayList<SingleSeries> slist = getSeriesList(mSeriesViewType);
		if (slist != null) {
			fillList(slist, this);
		} else {
			ArrayList<SingleSeriesItem> sslist = seriesMgr.searchSeries;
			fillSearchList(sslist, this);
		}

		setTopTitle(getIntent().getStringExtra("Title"));
	}

	/**
	 * Flattens the groups into one adapter: each group adds a separator row holding the group
	 * name, then its items. For groups of 2 and 3 items the adapter holds 7 rows, with separators
	 * at positions 0 and 3. A null list sets no adapter on the ListView.
	 */
	public void fillList(ArrayList<SingleSeries> slist,
			AdapterView.OnItemClickListener listener) {

		adapter = new SeriesListAdapter(this);

		if (slist != null) {
			int sz = slist.size();
			for (int i = 0; i < sz; i++) {
				SingleSeries item = slist.get(i);

				// separator entry carrying the group name
				SingleSeriesItem ssi = new SingleSeriesItem();
				ssi.mID = SEP_TAG;
				ssi.mName = item.mName;
				adapter.add(ssi);

				int icnt = item.mItems.size();
				for (int j = 0; j < icnt; j++) {
					adapter.add(item.mItems.get(j));
				}
			}
			mSeriesLV.setAdapter(adapter);
			mSeriesLV.setOnItemClickListener(listener);
		}
	}

	/**
	 * Search results are added as plain rows with no separators; the list must not be null, since
	 * its size is read first.
	 */
	public void fillSearchList(ArrayList<SingleSeriesItem> list,
			AdapterView.OnItemClickListener listener) {
		int sz = list.size();
		adapter = new SeriesListAdapter(this);

		for (int i = 0; i < sz; i++) {
			list.get(i).getView(this, null);
			adapter.add(list.get(i));
		}
		mSeriesLV.setAdapter(adapter);
		mSeriesLV.setOnItemClickListener(listener);
	}

	ArrayList<SingleSeries> getSeriesList(int type) {
		ArrayList<SingleSeries> ss;

		switch (type) {
		case SV_BRAND_ORDER:
			ss = seriesMgr.brandOrderSeries;
			break;
		case SV_PRICE_ORDER:
			ss = seriesMgr.priceOrderSeries;
			break;
		case SV_CLASS_ORDER:
			ss = seriesMgr.classOrderSeries;
			break;
		default:
			ss = null;
			break;
		}
		return ss;
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);

	}

	/**
	 * Separator text is the group's name for the three grouped types and empty for search or any
	 * other type.
	 */
	String getSeriesSepStr(int type, SingleSeriesItem ss) {
		String s;
		switch (type) {
		case SV_BRAND_ORDER:
			s = ss.mName;
			break;
		case SV_PRICE_ORDER:
		case SV_CLASS_ORDER:
			s = ss.mName;
			break;
		case SV_SEARCH_ORDER:
		default:
			s = "";
			break;
		}
		return s;
	}

	/**
	 * Comm functions
	 */
	private void startComm() {
		// The loading dialog stays up until CommTask.handleMessage removes it on the first message
		// it receives.
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();

		String activity = "";
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Grouped types send the brand id as id, -1 if the intent had none; search sends the query
		// and always asks for page 1.
		switch (mSeriesViewType) {
		case SV_BRAND_ORDER:
			activity = CommToolkit.ActSeriesFromBrand;
			params.put("id", "" + mBrandID);
			break;
		case SV_PRICE_ORDER:
			activity = CommToolkit.ActSeriesFromPrice;
			params.put("id", "" + mBrandID);
			break;
		case SV_CLASS_ORDER:
			activity = CommToolkit.ActSeriesFromType;
			params.put("id", "" + mBrandID);
			break;
		case SV_SEARCH_ORDER:
			activity = CommToolkit.ActSeriesFromSearch;
			params.put("q", qStr);
			params.put("page", "1");
			break;
		default:
			break;
		}

		task.commAsyncGet(getApplicationContext(), activity, params, CommToolkit.LOCATION_TYPE_NONE);
	}

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING);
			// Only what == 1 carries a result; any other value just closes the loading dialog. An
			// exception from parsing or building the view is shown as a toast instead of the list.
			int what = msg.what;
			try {

				if (what == 1) {
					String res = msg.getData().getString("result");
					switch (mSeriesViewType) {
					case SV_BRAND_ORDER:
						seriesMgr.parseBrandPage(res);
						break;
					case SV_PRICE_ORDER:
						seriesMgr.parsePricePage(res);
						break;
					case SV_CLASS_ORDER:
						seriesMgr.parseClassPage(res);
						break;
					case SV_SEARCH_ORDER:
						seriesMgr.parseSearchPage(res);
					default:
						break;
					}
					// Runs after parsing so getSeriesList and searchSeries read the freshly parsed
					// data.
					InitializeSeriesView();

				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.toString(),
						Toast.LENGTH_LONG).show();
			}

			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
		case DIALOG_LOADING:
			inflater = LayoutInflater.from(this);
			View loadingView = inflater
					.inflate(R.layout.loading_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(loadingView);
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// RESULT_LEFT and RESULT_RIGHT from a child are passed to this activity's caller and this
		// screen closes, so they travel back down the stack.
		case CompareActivity.RESULT_LEFT:
		case CompareActivity.RESULT_RIGHT:
			setResult(resultCode, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the id set in SeriesListAdapter.getView; separator rows carry SEP_TAG and so
		// fail the check below.
		seriesID = (Integer) view.getTag();
		if (seriesID > 0) {
			Intent it;
			// Flags from this activity's own intent pick the next screen, checked in order:
			// PriceTab, ShopsTab with province defaulting to 1, leftCar, rightCar, and otherwise
			// the series detail page.
			if (getIntent().getBooleanExtra("PriceTab", false)) {
				it = new Intent(this, SeriesPricesActivity.class);
				it.putExtra("PriceTab", true);
				sendLogInfo(32);
			} else {
				if (getIntent().getBooleanExtra("ShopsTab", false)) {
					it = new Intent(this, SeriesShopsActivity.class);
					it.putExtra("ShopsTab", true);
					it.putExtra("province", getIntent().getIntExtra("province", 1));
					sendLogInfo(37);
				} else {
					if (getIntent().getBooleanExtra("leftCar", false)) {
						it = new Intent(this, CarSelectionActivity.class);
						it.putExtra("leftCar", true);
						it.putExtra("imgURL",
								adapter.getItem(position).imgUrl);
					} else if (getIntent().getBooleanExtra("rightCar", false)) {
						it = new Intent(this, CarSelectionActivity.class);
						it.putExtra("leftCar", false);
						it.putExtra("imgURL",
								adapter.getItem(position).imgUrl);
					}
					else {
						it = new Intent(this, SeriesDetailActivity.class);
					}
				}
			}
			it.putExtra("SeriesID", seriesID);
			// Request code 1 is not checked in onActivityResult, which routes only by result code.
			startActivityForResult(it, 1);
		}
	}

	private SeriesListAdapter adapter;

	private class SeriesListAdapter extends ArrayAdapter<SingleSeriesItem> {

		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public SeriesListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Remembers the furthest position drawn so the icon runnable knows how far down to
			// load.
			maxReachedList = Math.max(maxReachedList, position);

			View v;
			SingleSeriesItem item = getItem(position);

			if (item.mID == SEP_TAG) {
				v = CarsTabActivity.getSepView(
						getSeriesSepStr(mSeriesViewType, item), mInflater);
				v.setTag(SEP_TAG);
			} else {
				// A new row view is built on every call; convertView is not reused.
				v = item.getView(mContext, null);
				v.setTag(item.mID);
				v.setPadding(0, 0, 0, 0);
				// Only one icon runnable runs at a time; it clears the flag when it ends, so a
				// later getView call can start another pass.
				if (!isIconThreadStarted) {
					isIconThreadStarted = true;
					try {
						new Thread(new UpdateIconRunnable()).start();
					} catch (Exception e) {
					}
				}
			}

			return v;
		}
	}

	/**
	 * Icon update thread
	 */
	private boolean isIconThreadStarted = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from the icon thread
	 * run there, where the adapter may be touched.
	 */
	private final Handler mHandler = new Handler();
	private int maxReachedList = -1;

	private class UpdateIconRunnable implements Runnable {
		Runnable r;

		public void run() {
			r = new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			};
			int tar;
			try {
				// get the last visible item and see whether the icon been loaded.
				// if so, no necessary for loading icons
				tar = Math.min(maxReachedList + 3, adapter.getCount());
				// Example: with row 9 the furthest drawn and 30 rows, tar is 12 and row 11 is
				// checked; if it already has an icon, the pass ends early through the catch. An
				// empty adapter makes tar 0, and getItem(-1) throws, which also ends the pass.
				SingleSeriesItem sn = adapter.getItem(tar - 1);
				if (sn.mIcon != null) {
					throw new Exception("Finished");
				}

				for (int pos = 0; pos < tar; pos++) {

					// for separate items
					if (adapter.getItem(pos).mID == SEP_TAG) {
						continue;
					} else if (adapter.getItem(pos).mIcon != null) {
						continue;
					}
					String iconURL = adapter.getItem(pos).imgUrl;
					Drawable drawable = LocalToolkit
							.GetDrawableFromURL(iconURL);
					if (drawable != null) {
						adapter.getItem(pos).mIcon = drawable;
						// Refreshing only after icons at even positions cuts the number of
						// redraws; the post after the loop shows whatever was loaded since the
						// last one.
						if (pos % 2 == 0) {
							mHandler.post(r);
						}
					}
				}
				mHandler.post(r);
			} catch (Exception e) {
			}
			isIconThreadStarted = false;
		}

	}

	@Override
	public void onLoginSuccess() {

	}
}
