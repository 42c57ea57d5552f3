/*
 * Lists brands grouped under letter headers, downloaded by an async request, parsed into the
 * shared brand manager of DataSingleton and read back from its brandOrderPage. The adapter starts
 * a background thread that downloads missing icons for rows shown so far plus a few more, posting
 * notifyDataSetChanged to the main thread after each one. Tapping a brand opens SeriesListActivity
 * for a result; left and right results are handed on to this activity's caller and close it.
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
import com.meldebex.android.pad.datamanagers.MBrandManager;
import com.meldebex.android.pad.datamanagers.MSeriesManager;
import com.meldebex.android.pad.elements.SingleBrand;

import java.util.ArrayList;
import java.util.Hashtable;

public class BrandListActivity extends MeldeBexActivity implements
		AdapterView.OnItemClickListener {
	// Activity variables
	private volatile boolean isIconThreadStarted = false;

	View mTopBar;

	private static final int DIALOG_LOADING = 1;

	private static final int COMM_BRAND = 1;

	MBrandManager brandMgr;
	MSeriesManager seriesMgr;

	/**
	 * Created on the main thread, so runnables posted from the icon thread run there and may touch
	 * the adapter.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Highest position getView has been asked for; the icon thread uses it to bound how far it
	 * downloads.
	 */
	private int maxReachedList = -1;

	private int mType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list_activity);
		mInflater = getLayoutInflater();
		// Any failure getting the managers ends onCreate early, so no views are bound and no
		// request is sent.
		try {
			brandMgr = DataSingleton.getInstance(this).brandMgr;
			seriesMgr = DataSingleton.getInstance().seriesMgr;
		} catch (Exception e) {
			return;
		}

		// init listview
		mBrandLV = (ListView) findViewById(R.id.lv_list);

		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		setTopTitle(getResources().getString(R.string.select_brand));
		mBrandLV.setFastScrollEnabled(true);
		startComm(COMM_BRAND);
	}

	public void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void refreshContent() {
		fillBrandList(DataSingleton.getInstance().brandMgr.brandOrderPage, this);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// listview variables
	ListView mBrandLV;
	LayoutInflater mInflater;

	// //////////////////////////////////////////////////////////////////////////
	// listview adapter

	private BrandListAdapter adapter = null;

	/**
	 * A new adapter is built on each call, and a separator entry goes before each brand whose
	 * mAlpha differs, ignoring case, from the previous one: letters a, A, b give separator A, two
	 * brands, separator B, one brand. Unsorted input would repeat headers.
	 */
	public void fillBrandList(ArrayList<SingleBrand> blist,
			AdapterView.OnItemClickListener l) {
		adapter = new BrandListAdapter(this);
		int size = blist.size();
		String lastAlpha = "";
		for (int i = 0; i < size; ++i) {
			SingleBrand item = blist.get(i);
			String cur = String.valueOf(item.mAlpha);
			if (!cur.equalsIgnoreCase(lastAlpha)) {
				SingleBrand sep = new SingleBrand();
				sep.myid = BrandListAdapter.TYPE_SEPERATOR;
				sep.mAlpha = cur.toUpperCase().charAt(0);
				adapter.add(sep);
				lastAlpha = String.valueOf(item.mAlpha);
			}
			adapter.add(item);
		}

		mBrandLV.setAdapter(adapter);
		mBrandLV.setOnItemClickListener(l);
	}

	public static View getSepView(String content, LayoutInflater inflater) {
		View sepView = inflater.inflate(R.layout.tv_view, null);
		TextView tv = (TextView) sepView.findViewById(R.id.tv_content);
		tv.setText(content);
		return sepView;
	}

	private class BrandListAdapter extends ArrayAdapter<SingleBrand> {
		/**
		 * Negative myid values mark rows that are not brands; row tags hold myid, so onItemClick
		 * gets these values for such rows.
		 */
		public final static int TYPE_PRICE = -100;
		public final static int TYPE_CLASS = -1000;
		public final static int TYPE_SEPERATOR = -2;

		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public BrandListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			// Records the farthest row rendered so the icon thread knows how many entries to
			// cover.
			maxReachedList = Math.max(maxReachedList, position);
			SingleBrand item = getItem(position);
			if (item.myid == TYPE_SEPERATOR) {
				itemView = CarsTabActivity.getSepView(
						String.valueOf(item.mAlpha), mInflater);
				itemView.setTag(item.myid);
				itemView.setOnClickListener(null);
			} else if (item.myid == TYPE_PRICE || item.myid == TYPE_CLASS) {

				itemView = mInflater.inflate(R.layout.single_tv, null);
				TextView tv = (TextView) itemView.findViewById(R.id.sg_tv);
				tv.setText(item.mName);
				itemView.setTag(item.myid);
			} else {

				itemView = item.getView(mContext, null);
				itemView.setTag(item.myid);

				// The flag is set before the thread starts and cleared when its run ends, so rows
				// rendered meanwhile do not start a second download thread.
				if (!isIconThreadStarted) {
					isIconThreadStarted = true;
					try {
						new Thread(new UpdateIconRunnable()).start();
					} catch (Exception e) {
					}
				}
			}
			return itemView;
		}
	}

	/**
	 * mType is stored so handleMessage knows how to parse the reply; only COMM_BRAND sends a
	 * request, to the logo action with no parameters.
	 */
	private void startComm(int type) {
		showDialog(DIALOG_LOADING);
		mType = type;
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		switch (type) {
		case COMM_BRAND:
			task.commAsyncGet(this.getApplicationContext(),
					CommToolkit.ActLogo, params, CommToolkit.LOCATION_TYPE_NONE);
			break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			LayoutInflater factory = LayoutInflater.from(this);
			final View loadingView = factory.inflate(R.layout.loading_dialog,
					null);
			dialog = new AlertDialog.Builder(this).setView(loadingView)
					.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The tag is the item's myid set in getView, so for a brand row it is the brand id sent as
		// brandID.
		int id = (Integer) arg1.getTag();
		TextView tv_brand = (TextView) arg1.findViewById(R.id.tv_brand);
		String brandName = tv_brand.getText().toString();
		Intent it = new Intent(this, SeriesListActivity.class);
		it.putExtra("SeriesViewType", SeriesListActivity.SV_BRAND_ORDER);
		it.putExtra("brandID", id);
		it.putExtra("Title", brandName);
		// The side flag follows the caller's leftCar extra; when it is missing or false, rightCar
		// is sent instead.
		boolean leftCar = this.getIntent().getBooleanExtra("leftCar", false);
		if (leftCar) {
			it.putExtra("leftCar", true);
		} else {
			it.putExtra("rightCar", true);
		}
		startActivityForResult(it, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_LEFT and RESULT_RIGHT from the series list are forwarded and close this list too.
		// Any other result leaves it open.
		switch (resultCode) {
		case CompareActivity.RESULT_LEFT:
			// pass the result on to the caller
			this.setResult(resultCode, data);
			finish();
			break;
		case CompareActivity.RESULT_RIGHT:
			// pass the result on to the caller
			this.setResult(resultCode, data);
			finish();
			break;
		}
	}

	private class CommTask extends CommToolkit {
		/**
		 * A parse failure shows its message in a long toast; refreshContent then runs in every
		 * case, building the list from whatever brandOrderPage holds, before the loading dialog is
		 * removed.
		 */
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					switch (mType) {

					case COMM_BRAND:
						DataSingleton
								.getInstance()
								.brandMgr
								.parseMainPage(msg.getData().getString("result"));
						break;
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			refreshContent();
			removeDialog(DIALOG_LOADING);
			return false;
		}
	}

	private class UpdateIconRunnable implements Runnable {
		/**
		 * The range covered is min(maxReachedList + 3, list size): with row 5 reached and 40
		 * brands it is 8, so entries 0 to 7 lacking icons are downloaded and each success posts a
		 * list refresh.
		 */
		public void run() {
			Runnable r = new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			};
			try {
				ArrayList<SingleBrand> sgbs = DataSingleton.getInstance().brandMgr.brandOrderPage;
				int tar = Math.min(maxReachedList + 3, sgbs.size());
				// If the last entry in range already has an icon the exception skips the loop; an
				// empty list makes get(-1) fail into the same catch, and the flag is cleared
				// afterwards either way.
				if (sgbs.get(tar - 1).mIcon != null) {
					throw new Exception("Finished");
				}
				for (int pos = 0; pos < tar; ++pos) {
					if (sgbs.get(pos).mIcon == null) {
						String iconURL = sgbs.get(pos).imgUrl;
						Drawable drawable = LocalToolkit
								.GetDrawableFromURL(iconURL);
						if (drawable != null) {
							sgbs.get(pos).mIcon = drawable;
							mHandler.post(r);
						}
					}
				}
			} catch (Exception e) {

			}
			isIconThreadStarted = false;
		}
	}

	@Override
	public void onLoginSuccess() {
	}
}
