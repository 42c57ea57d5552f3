/*
 * Lists brands grouped under letter headers and opens a brand's series list on tap. When launched
 * by a search intent, it forwards the query to SeriesListActivity in search mode and finishes
 * without building its own screen. Otherwise it requests the brand page asynchronously behind a
 * loading dialog. CommTask parses the reply into the singleton brand manager and rebuilds the list
 * from brandOrderPage. Drawing a brand row starts a background loader that fetches icons up to a
 * few entries past the furthest drawn position and posts a refresh after each one. It clears its
 * flag when done, so a later draw can start another pass.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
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

public class PriceTabActivity extends MeldeBexActivity implements
		AdapterView.OnItemClickListener {

	private static final int DIALOG_LOADING = 1;

	Button mBnSrch;

	LayoutInflater mInflater;

	ListView mBrandLV;

	private static final int COMM_BRAND = 1;
	private BrandListAdapter adapter;
	View mTopBar;
	MBrandManager brandMgr;
	MSeriesManager seriesMgr;

	private boolean isIconThreadStarted = false;
	private final Handler mHandler = new Handler();

	/**
	 * Highest position ever passed to getView; -1 until the first row is drawn.
	 */
	private int maxReachedList = -1;

	/**
	 * Set by startComm before the request, so handleMessage knows which parser to run; COMM_BRAND
	 * is the only type handled.
	 */
	private int mType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// The search path skips all setup below; only the query, a title and the search view type
		// are handed on.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			Intent it = new Intent(this, SeriesListActivity.class);

			it.putExtra(SearchManager.QUERY, query);
			it.putExtra("PriceTab", true);

			it
					.putExtra("Title", this.getResources().getString(
							R.string.search_result));
			it.putExtra("SeriesViewType", SeriesListActivity.SV_SEARCH_ORDER);

			startActivity(it);

			this.finish();
			return;
		}

		setContentView(R.layout.price_tab_activity);

		mInflater = getLayoutInflater();
		// If either singleton lookup throws, onCreate returns with the layout set but no
		// listeners, list or request.
		try {

			brandMgr = DataSingleton.getInstance(this).brandMgr;
			seriesMgr = DataSingleton.getInstance().seriesMgr;
		} catch (Exception e) {
			return;
		}

		mBrandLV = (ListView) findViewById(R.id.lv_list);

		mTopBar = findViewById(R.id.top_bar);

		mBnSrch = (Button) mTopBar.findViewById(R.id.bn_search);
		mBnSrch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PriceTabActivity.this.onSearchRequested();
			}
		});

		mBrandLV.setFastScrollEnabled(true);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		startComm(COMM_BRAND);
		sendLogInfo(2);
	}
	
	private void refreshContent() {
		fillBrandList(
				DataSingleton.getInstance().brandMgr.brandOrderPage,
				this);

	}

	/**
	 * Example: initials a, A, B give header A, brand a, brand A, header B, brand B, because
	 * equalsIgnoreCase treats a and A alike. One header per letter needs blist ordered by initial.
	 */
	public void fillBrandList(ArrayList<SingleBrand> blist,
			AdapterView.OnItemClickListener l) {
		adapter = new BrandListAdapter(this);

		int size = blist.size();
		SingleBrand item, sep;
		String pre = "";
		String cur;
		for (int i = 0; i < size; i++) {
			item = blist.get(i);

			cur=String.valueOf(item.mAlpha);
			
			// Insert a letter separator whenever the initial changes
			if (!cur.equalsIgnoreCase(pre)) {
				sep = new SingleBrand();
				// The -2 marker is what getView tests to draw this entry as a header, not a brand.
				sep.myid = BrandListAdapter.TYPE_SEPERATOR;
				sep.mAlpha = cur.toUpperCase().charAt(0);
				adapter.add(sep);

				pre = String.valueOf(item.mAlpha);
			}

			adapter.add(item);
		}

		mBrandLV.setAdapter(adapter);
		mBrandLV.setOnItemClickListener(l);
	}

	public static View getSepView(String content, LayoutInflater inflater) {
		View sepView = inflater.inflate(R.layout.tv_view, null);

		((TextView) sepView.findViewById(R.id.tv_content)).setText(content);

		return sepView;
	}

	private class BrandListAdapter extends ArrayAdapter<SingleBrand> {
		/**
		 * These negative ids mark non-brand rows; getView compares each item's myid against them.
		 */
		public static final int TYPE_SEPERATOR = -2;
		public static final int TYPE_PRICE = -100;
		public static final int TYPE_CLASS = -1000;

		private LayoutInflater mInflater = null;

		private Context mContext = null;

		public BrandListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);

			mContext = context;

			mInflater = LayoutInflater.from(mContext);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SingleBrand item;
			View toShow;

			// Updated on every draw; the icon loader uses it to limit how far it fetches.
			maxReachedList = Math.max(maxReachedList, position);

			item = getItem(position);

			if (item.myid == TYPE_SEPERATOR) {

				toShow = CarsTabActivity.getSepView(
						String.valueOf(item.mAlpha), mInflater);
				// The tag holds myid; onItemClick reads it back as the brand id.
				toShow.setTag(item.myid);
				toShow.setOnClickListener(null);
			} else if (item.myid == BrandListAdapter.TYPE_PRICE
					|| item.myid == BrandListAdapter.TYPE_CLASS) {
				toShow = mInflater.inflate(R.layout.single_tv, null);
				TextView tv = (TextView) toShow.findViewById(R.id.sg_tv);

				tv.setText(item.mName);

				toShow.setTag(item.myid);
			} else {
				toShow = item.getView(mContext, null);

				toShow.setTag(item.myid);

				// Only brand rows start the loader, and the flag prevents a second thread until
				// the current pass clears it.
				if (!isIconThreadStarted) {
					isIconThreadStarted = true;

					try {
						new Thread(new UpdateIconRunnable()).start();
					} catch (Exception e) {
					}
				}
			}

			return toShow;
		}

	}

	private class UpdateIconRunnable implements Runnable {

		public void run() {

				Runnable r = new Runnable() {

					public void run() {
						adapter.notifyDataSetChanged();
					}
				};

				try {
					ArrayList<SingleBrand> sgbs = DataSingleton
							.getInstance().brandMgr.brandOrderPage;
					int pos;
					// Load icons only up to a little past the furthest row shown
					int tar = Math.min(maxReachedList + 3, sgbs.size());
					String iconURL;
					Drawable drawable;

					// If the last target already has an icon, this jump skips the loop; the catch
					// below absorbs it.
					if (sgbs.get(tar - 1).mIcon != null)
						throw new Exception("Finished");

					for (pos = 0; pos < tar; pos++) {

						if (sgbs.get(pos).mIcon == null) {

							iconURL = sgbs.get(pos).imgUrl;

							drawable = LocalToolkit
									.GetDrawableFromURL(iconURL);

							if (drawable != null) {

								sgbs.get(pos).mIcon = drawable;

								// A refresh is posted after each icon, so rows update one by one.
								mHandler.post(r);
							}
						}
					}

				} catch (Exception e) {

				}

				// Runs after a full pass and after any exception, so the next brand-row draw can
				// start a pass covering newly revealed rows.
				isIconThreadStarted = false;
		}
	}

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					switch (mType) {
					case COMM_BRAND:
						DataSingleton.getInstance().brandMgr
								.parseMainPage(msg.getData().getString("result"));
						break;
					}

				} catch (Exception e) {
					Toast.makeText(PriceTabActivity.this.getApplicationContext(),
							e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			// Called whatever the outcome, so the list is rebuilt from whatever brandOrderPage
			// holds, even after a failed request.
			refreshContent();
			PriceTabActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_LOADING:
			LayoutInflater factory = LayoutInflater.from(this);
			final View loadingView = factory.inflate(R.layout.loading_dialog,
					null);

			dialog = new AlertDialog.Builder(this).setView(loadingView).create();

			break;
		}

		return dialog;
	}

	/**
	 * The loading dialog shown here is removed by CommTask.handleMessage.
	 */
	private void startComm(int type) {
		showDialog(DIALOG_LOADING);

		mType = type;

		CommTask task = new CommTask();

		// The brand request sends no parameters.
		Hashtable<String, String> params = new Hashtable<String, String>();
		switch (type) {
		case COMM_BRAND:
			task.commAsyncGet(this.getApplicationContext(), CommToolkit.ActLogo,
					params, CommToolkit.LOCATION_TYPE_NONE);
			break;
		}

	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast needs the Integer tag set in getView. The name is read from the row's tv_brand
		// view, which the tapped row must contain.
		int brandId = (Integer) view.getTag();

		TextView tv_brand = (TextView) view.findViewById(R.id.tv_brand);

		String brandName = tv_brand.getText().toString();

		Intent it = new Intent(this, SeriesListActivity.class);
		it.putExtra("SeriesViewType", SeriesListActivity.SV_BRAND_ORDER);
		it.putExtra("brandID", brandId);

		it.putExtra("Title", brandName);

		it.putExtra("PriceTab", true);

		startActivity(it);

		sendLogInfo(32);
	}
	
	@Override
	public void onLoginSuccess() {
	}
}
