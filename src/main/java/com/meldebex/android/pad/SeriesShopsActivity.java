/*
 * Shows one page of sellers for a car series in one province, loaded from the server. onCreate
 * reads the series id, page and province from the launching intent or saved state and wires the
 * list and paging buttons. startComm then shows a loading dialog and sends the request.
 * CommTask.handleMessage parses the reply into mSS, and refreshContent fills the list, title,
 * price and province button from it. Paging starts a new instance of this activity with new extras
 * and finishes the current one. Picking a province in the CHANGE_LOC dialog reloads in place from
 * page 1, and tapping a seller opens ShopDetailActivity.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SeriesShops;
import com.meldebex.android.pad.elements.SingleShop;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class SeriesShopsActivity extends MeldeBexActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int CHANGE_LOC = 2;
	private static final int DIALOG_NO_SELLER = 3;
	/**
	 * -1 means no series was given; onCreate finishes on it before building any view.
	 */
	private int mSeriesID = -1;
	private SeriesShops mSS;
	private TextView mCarName;
	private TextView mOfficialPrice;
	/**
	 * Province id to display name, taken from DataSingleton; being a TreeMap, it iterates ids in
	 * ascending order.
	 */
	private TreeMap<Integer, String> mProvinces;
	private Button bnLocation;
	private ListView mLV;
	PriceListAdapter mAdapter;
	private View mBottomBar;
	private View mTopBar;
	private int province = 1;
	private int page = 1;
	/**
	 * Maps a position in the province picker to a province id, e.g. ids {1, 5, 9} give {0→1, 1→5,
	 * 2→9}.
	 */
	private Hashtable<Integer, Integer> ht = new Hashtable<Integer, Integer>();
	/**
	 * Position of the current province in the picker; stays 0 if the province is not in
	 * mProvinces.
	 */
	int CurSel = 0;
	String[] StrArray;

	@Override
	public void onLoginSuccess() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_price_list_activity_19);
		// A fresh launch reads intent extras, while a recreated activity reads the values written
		// by onSaveInstanceState.
		if (savedInstanceState == null) {
			mSeriesID = getIntent().getIntExtra("SeriesID", -1);
			if (mSeriesID == -1) {
				finish();
				return;
			} else {
				// Province and page both default to 1 when the extras are absent.
				province = getIntent().getIntExtra("province", 1);
				page = getIntent().getIntExtra("page", 1);
			}
		} else {
			mSeriesID = savedInstanceState.getInt("SeriesID");
			if (mSeriesID == -1) {
				finish();
				return;
			} else {
				province = savedInstanceState.getInt("province");
				page = savedInstanceState.getInt("page");
			}
		}
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		mCarName = (TextView) findViewById(R.id.tv_car_name);
		mOfficialPrice = (TextView) findViewById(R.id.tv_price);
		bnLocation = (Button) findViewById(R.id.location);
		mLV = (ListView) findViewById(R.id.lv_price);
		if (mAdapter == null)
			mAdapter = new PriceListAdapter(SeriesShopsActivity.this);
		mLV.setAdapter(mAdapter);
		mLV.setOnItemClickListener(this);

		mBottomBar = findViewById(R.id.bottom_page_bar);
		Button ppg = (Button) mBottomBar.findViewById(R.id.bn_last);
		ppg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves back only from page 2 or later, and finishes this instance so paging does
				// not stack activities.
				if (page > 1) {
					Intent it = new Intent(SeriesShopsActivity.this,
							SeriesShopsActivity.class);
					it.putExtra("SeriesID", mSeriesID);
					it.putExtra("page", page - 1);
					it.putExtra("province", province);
					startActivity(it);
					finish();
				}
			}

		});
		Button npg = (Button) mBottomBar.findViewById(R.id.bn_next);
		npg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next is allowed only when the current page holds at least 10 sellers; e.g. 7
				// sellers on page 3 means page 4 is never requested.
				if (mAdapter.getCount() >= 10) {
					Intent it = new Intent(SeriesShopsActivity.this,
							SeriesShopsActivity.class);
					it.putExtra("SeriesID", mSeriesID);
					it.putExtra("page", page + 1);
					it.putExtra("province", province);
					startActivity(it);
					finish();
				}
			}

		});
		TextView tvpg = (TextView) mBottomBar.findViewById(R.id.tv_page);
		tvpg.setText(String.valueOf(page));
		// Runs on every creation, so a recreated activity fetches its page again instead of
		// keeping old results.
		startComm();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("SeriesID", mSeriesID);

		outState.putInt("province", province);
		outState.putInt("page", page);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mSeriesID = savedInstanceState.getInt("SeriesID");

		province = savedInstanceState.getInt("province");
		page = savedInstanceState.getInt("page");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void fillProvinces() {
		// Walks province ids in ascending order, so position i in ht matches the i-th name shown
		// in the picker.
		Iterator<Integer> iter = mProvinces.keySet().iterator();
		int key = 0;
		int i = 0;
		while (iter.hasNext()) {
			key = iter.next();
			ht.put(i, key);
			// The picker opens with the shown province checked.
			if (key == province)
				CurSel = i;
			i++;
		}
	}

	void setLocationButton() {
		// The leading spaces pad the province name on the button.
		bnLocation.setText("  " + mProvinces.get(province));
		bnLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showDialog(CHANGE_LOC);
			}

		});
	}

	/**
	 * Called only after a reply parses, so mSS is set. Provinces must be filled first because
	 * setLocationButton reads mProvinces.
	 */
	void refreshContent() {
		mProvinces = DataSingleton.getInstance().mProvinces;
		fillProvinces();
		setLocationButton();
		fillPriceList(mSS);
		setCarName(mSS);
		setTopTitle(mSS.carName);
		setOfficialPrice(mSS.officialPrice);
	}

	void fillPriceList(SeriesShops cs) {
		// Clearing first makes each fetch replace the list rather than append to it.
		mAdapter.clear();
		int sz = cs.mShops.size();
		for (int i = 0; i < sz; i++) {
			mAdapter.add(cs.mShops.get(i));
		}
		mAdapter.notifyDataSetChanged();
	}

	void setCarName(SeriesShops mCS) {
		// The name label is always hidden; the series name appears in the top bar through
		// setTopTitle.
		mCarName.setVisibility(View.GONE);
	}

	void setOfficialPrice(String price) {
		mOfficialPrice.setText(LocalToolkit.getOfficialPriceStr(price,
				getApplicationContext()));
	}

	void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Any failure while opening the shop, such as a missing item, ends in a toast rather than
		// a crash.
		try {
			SingleShop sgs = mAdapter.getItem(position);
			Intent it = new Intent(SeriesShopsActivity.this,
					ShopDetailActivity.class);
			it.putExtra("ShopID", sgs.mID);
			// The ShopsTab flag is passed on so the detail screen can log too; log 38 is sent only
			// when the flag is true.
			it.putExtra("ShopsTab",
					getIntent().getBooleanExtra("ShopsTab", false));
			startActivity(it);
			if (getIntent().getBooleanExtra("ShopsTab", false))
				sendLogInfo(38);
		} catch (Exception e) {
			Toast.makeText(SeriesShopsActivity.this, "Internal Error.",
					Toast.LENGTH_LONG).show();
		}
	}

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			// The loading dialog is removed before the result is checked, so it also closes on
			// failure. Removing it makes the next showDialog build a new one.
			SeriesShopsActivity.this.removeDialog(DIALOG_LOADING);
			// Only what == 1 is read as a reply carrying "result"; any other value just closes the
			// loading dialog.
			if (msg.what == 1) {
				try {
					String str = msg.getData().getString("result");
					mSS = SeriesDetail.parseShops(str);
					refreshContent();
				} catch (SeriesShops.NoSellerException nse) {
					SeriesShopsActivity.this.showDialog(DIALOG_NO_SELLER);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}

	}

	private void startComm() {
		// The dialog stays up until handleMessage removes it.
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The server takes the series id, the page number and the province id.
		params.put("id", String.valueOf(mSeriesID));
		params.put("page", String.valueOf(page));
		params.put("provinceid", String.valueOf(province));
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActSeriesSeller,
				params, CommToolkit.LOCATION_TYPE_NORMAL);
	}

	class PriceListAdapter extends ArrayAdapter<SingleShop> {

		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public PriceListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored; each row is a new view built by the SingleShop, so the
			// layout given to super is not used for rows.
			SingleShop item = getItem(position);
			return item.getSellerView(mContext);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			View loadingView = LayoutInflater.from(SeriesShopsActivity.this)
					.inflate(R.layout.loading_dialog, null);
			return new AlertDialog.Builder(SeriesShopsActivity.this)
					.setView(loadingView).create();
		case CHANGE_LOC:
			// onCreateDialog runs only on the first showDialog(CHANGE_LOC). Later openings reuse
			// that dialog, so the list reflects ht as it was then.
			int sz = ht.size();
			// Names are built in picker order from ht, e.g. ht {0→1, 1→5} gives the names of
			// provinces 1 and 5.
			StrArray = new String[ht.size()];
			for (int i = 0; i < sz; i++) {
				StrArray[i] = mProvinces.get(ht.get(i));
			}
			dialog = new AlertDialog.Builder(SeriesShopsActivity.this)
					.setTitle(R.string.hint_location)
					.setSingleChoiceItems(StrArray, CurSel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Converts the picked position back to a province id, then
									// reloads from page 1.
									province = ht.get(which);
									page = 1;
									((TextView) mBottomBar.findViewById(R.id.tv_page)).setText("1");
									bnLocation.setText("  "
											+ mProvinces.get(province));
									// Keeps CurSel in step with the choice for later reads.
									CurSel = which;
									startComm();
									// 关闭对话框
									dismissDialog(CHANGE_LOC);
								}
							}).create();
			break;
		case DIALOG_NO_SELLER:
			dialog = new AlertDialog.Builder(SeriesShopsActivity.this)
					.setTitle(R.string.hint_string)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.series_no_shop)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming leaves the screen, since there is nothing to
									// list.
									finish();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
									finish();
								}
							}).create();
			break;
		}
		return dialog;
	}
}
