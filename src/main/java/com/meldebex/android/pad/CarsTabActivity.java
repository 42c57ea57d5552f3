/*
 * Shows the car tab: one list that can be switched between brands grouped by initial letter, price
 * ranges, car classes and favorite counts, where tapping a row opens a series or favorite list. On
 * creation it requests the brand page from the server. The reply handler parses that page into the
 * shared brand manager and clicks the brand button to show it. The favorite view needs a logged-in
 * account and fetches its counts before switching. mBrandViewType holds the current view and must
 * be set before fillBrandList runs, because that method branches on it; brand icons load on a
 * background thread that refreshes the list through a handler.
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
import com.meldebex.android.pad.elements.SingleAccount;
import com.meldebex.android.pad.elements.SingleBrand;
import com.meldebex.android.pad.elements.SingleSeriesItem;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class CarsTabActivity extends MeldeBexActivity {

	/**
	 * View kinds kept in mBrandViewType; its start value of -1 means nothing is shown yet, so the
	 * first click on any view button passes the "already showing" check.
	 */
	private final int BV_BRAND_ORDER = 0;
	private final int BV_PRICE_ORDER = 1;
	private final int BV_SCALE_ORDER = 2;
	private final int BV_FAVORITE = 3;
	private int mBrandViewType = -1;

	private View mTopBar;

	private Button bnBrandOrder;
	private Button bnPriceOrder;
	private Button bnScaleOrder;
	private Button bnFavorite;

	private Button mBnSrch;

	private ListView mBrandLV;
	private BrandListAdapter adapter;
	private MBrandManager brandMgr;
	
	private SingleAccount mSA;

	/**
	 * Favorite counts from the server; they stay -1 until CommFavTask parses a reply, and the
	 * favorite view is only built after that happens.
	 */
	private int numArticles= -1;
	private int numCars= -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
        // A search intent is passed on to SeriesListActivity as SV_SEARCH_ORDER, with the query text.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent it = new Intent(this, SeriesListActivity.class);
            it.putExtra("query", query);
            it.putExtra("SeriesViewType", SeriesListActivity.SV_SEARCH_ORDER);
            it.putExtra("Title", getResources().getString(R.string.search_result));
            startActivity(it);
            // finish() closes this instance so only the results screen stays, and the return skips
            // all the layout and request setup below.
            finish();
            return;
        }
		
		setContentView(R.layout.cars_tab_activity_1);
		try {
			DataSingleton pDS = DataSingleton.getInstance(this);
			brandMgr = pDS.brandMgr;
		} catch (Exception e) {
			// Without the shared brand manager nothing below can work, so setup stops here,
			// leaving the layout with no listeners and no request.
			return;
		}
		

		bnBrandOrder = (Button) findViewById(R.id.bn_brand_order);
		bnPriceOrder = (Button) findViewById(R.id.bn_price_order);
		bnScaleOrder = (Button) findViewById(R.id.bn_scale_order);
		bnFavorite = (Button) findViewById(R.id.bn_favorite);
		
		mBrandLV = (ListView) findViewById(R.id.lv_list);
		mTopBar = findViewById(R.id.top_bar);
		mBnSrch = (Button) mTopBar.findViewById(R.id.bn_search);
		mBnSrch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		mBrandLV.setFastScrollEnabled(true);
		
		// Typed keys open the search UI, just as the search button in the top bar does.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		InitializeBrandView();
		// The reply handler clicks the brand button, so the first list appears only once this
		// request ends, whether it succeeded or not.
		startComm(COMM_BRAND);

		sendLogInfo(0);
	}
	
	protected void onResume() {
		super.onResume();
		// Counts are fetched again each time the activity comes back while the favorite view is
		// shown; the other views need no reload.
		if (mBrandViewType == BV_FAVORITE) {
			commForFav();
		}
	}

	/**
	 * Each button ignores a click on the view already shown, and calls switchButtonState before
	 * fillBrandList, because fillBrandList reads the new mBrandViewType.
	 */
	private void InitializeBrandView() {
		bnBrandOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mBrandViewType != BV_BRAND_ORDER) {
					ArrayList<SingleBrand> blist = brandMgr.brandOrderPage;
					bnBrandOrder.setBackgroundResource(R.drawable.main_button_press);
					switchButtonState(BV_BRAND_ORDER);
					fillBrandList(blist, ocl);
					sendLogInfo(5);
				}
			}
		});

		bnPriceOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mBrandViewType != BV_PRICE_ORDER) {
					switchButtonState(BV_PRICE_ORDER);
					// Price, class and favorite rows come from resources or counts, so no brand
					// list is passed.
					fillBrandList(null, ocl);
					sendLogInfo(6);
				}
			}
		});

		bnScaleOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mBrandViewType != BV_SCALE_ORDER) {
					switchButtonState(BV_SCALE_ORDER);
					fillBrandList(null, ocl);
					sendLogInfo(7);
				}
			}
		});

		bnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The account is read on each click so a login made since the last click is seen;
				// with no account the login screen opens and onLoginSuccess carries on.
				mSA = DataSingleton.getInstance().getAccount(getApplication());
				if(mSA == null){
					requestLogin();
				}
				else if (mBrandViewType != BV_FAVORITE) {
					// CommFavTask switches the button once the counts have arrived.
					commForFav();
				}
			}
		});
	}
	
	/**
	 * Moves the pressed background from the button of the current view to the button for type,
	 * then records type. On the first call mBrandViewType is -1, so no button is reset.
	 */
	private void switchButtonState(int type) {
		// Reset original button
		if (mBrandViewType == BV_SCALE_ORDER)
			bnScaleOrder.setBackgroundResource(R.drawable.main_button_normal);
		else if (mBrandViewType == BV_PRICE_ORDER)
			bnPriceOrder.setBackgroundResource(R.drawable.main_button_normal);
		else if (mBrandViewType == BV_BRAND_ORDER)
			bnBrandOrder.setBackgroundResource(R.drawable.main_button_normal);
		else if(mBrandViewType == BV_FAVORITE)
			bnFavorite.setBackgroundResource(R.drawable.main_button_normal);

		if (type == BV_SCALE_ORDER)
			bnScaleOrder.setBackgroundResource(R.drawable.main_button_press);
		else if (type == BV_PRICE_ORDER)
			bnPriceOrder.setBackgroundResource(R.drawable.main_button_press);
		else if (type == BV_BRAND_ORDER)
			bnBrandOrder.setBackgroundResource(R.drawable.main_button_press);
		else if (type == BV_FAVORITE)
			bnFavorite.setBackgroundResource(R.drawable.main_button_press);
		mBrandViewType = type;
	}

	/**
	 * Picks the row kind from the negative sentinel in myid; any other myid is a real brand id.
	 * Each row's tag is set to myid, which the item click listener reads to tell rows apart.
	 */
	private class BrandListAdapter extends ArrayAdapter<SingleBrand> {
		public static final int TYPE_SEPERATOR = -2;
		public static final int TYPE_CLASS = -1000;
		public static final int TYPE_PRICE = -100;
		public static final int TYPE_FAVORITE = -10000;

		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public BrandListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Highest position drawn so far; the icon thread loads icons up to five past it. It
			// counts adapter positions, which include letter headers.
			maxReachedList = Math.max(maxReachedList, position);
			
			View cur = null;
			SingleBrand item = getItem(position);
			if (item.myid == TYPE_SEPERATOR) {
				cur = getSepView(String.valueOf(item.mAlpha), mInflater);
				cur.setTag(item.myid);
				// Setting a click listener, even null, makes the view clickable, so taps on a
				// letter header are taken by the header and do not reach the list's item click
				// listener.
				cur.setOnClickListener(null);
			}
			else if (item.myid == TYPE_PRICE || item.myid == TYPE_CLASS || item.myid == TYPE_FAVORITE){
				cur = mInflater.inflate(R.layout.single_tv, null);
				TextView tv = (TextView)cur.findViewById(R.id.sg_tv);
				tv.setText(item.mName);
				cur.setTag(item.myid);
			}
			else {
				cur = item.getView(mContext, null);
				cur.setTag(item.myid);
				
				// Load brand icons in the background once per pass
				if(!isIconThreadStarted){
					isIconThreadStarted = true;
					try{
						new Thread(new UpdateIconRunnable()).start();
					}catch(Exception ex){
						// If the thread cannot start, the flag is cleared so the next brand row
						// drawn tries again.
						isIconThreadStarted = false;
					}
				}
			}
			
			return cur;
		}
	}

	/**
	 * Replaces the list's adapter with a new one filled for mBrandViewType; blist is only read in
	 * the brand view and must not be null there.
	 */
	public void fillBrandList(ArrayList<SingleBrand> blist, AdapterView.OnItemClickListener l) {
		adapter = new BrandListAdapter(this);
		
		if(mBrandViewType == BV_BRAND_ORDER) {
			// Starting from an empty string forces a header before the first brand. Example:
			// initials a, a, B, b give rows A, brand, brand, B, brand, brand, since letters are
			// compared ignoring case and headers are upper-cased.
			String lastAlpha = "";
			int size = blist.size();

			for (int i = 0; i < size; i++) {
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
		}
		else if (mBrandViewType == BV_PRICE_ORDER){
			String[] itm = getResources().getStringArray(R.array.price_internal_array);
			int cnt = itm.length;
			for (int i = 0; i < cnt; ++i){
				SingleBrand sgb = new SingleBrand();
				sgb.myid = BrandListAdapter.TYPE_PRICE;
				sgb.mName = itm[i];
				// The click listener picks the price range by list position, so rows must keep the
				// array's order.
				sgb.mSellerCount = i;
				adapter.add(sgb);
			}
		}
		else if (mBrandViewType == BV_SCALE_ORDER) {
			String[] itm = getResources().getStringArray(R.array.car_class_array);
			int cnt = itm.length;
			for (int i = 0; i < cnt; ++i) {
				SingleBrand sgb = new SingleBrand();
				sgb.myid = BrandListAdapter.TYPE_CLASS;
				sgb.mName = itm[i];
				sgb.mSellerCount = i;
				adapter.add(sgb);
			}
		}
		else if (mBrandViewType == BV_FAVORITE) {
			SingleBrand sgb = new SingleBrand();
			sgb.myid = BrandListAdapter.TYPE_FAVORITE;
			// The car row must stay first and the article row second, because the click listener
			// picks the favorite list by position 0 or 1.
			sgb.mName = getString(R.string.fav_cars) + "(" + numCars + ")";
			sgb.mSellerCount = numCars;
			adapter.add(sgb);
			
			SingleBrand sgb2 = new SingleBrand();
			sgb2.myid = BrandListAdapter.TYPE_FAVORITE;
			sgb2.mName = getString(R.string.fav_articles) + "(" + numArticles + ")";
			sgb2.mSellerCount = numArticles;

			adapter.add(sgb2);
		}
		mBrandLV.setAdapter(adapter);
		mBrandLV.setOnItemClickListener(l);

	}

	/**
	 * Tells rows apart by the tag set in getView: price, class and favorite sentinels, or else a
	 * brand id. Each case opens the matching list, using the row's text as the title.
	 */
	private AdapterView.OnItemClickListener ocl = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			int id = (Integer) arg1.getTag();
			if (id == BrandListAdapter.TYPE_PRICE) {
				int price = -1;
				// Positions 0 to 7 follow the order of price_internal_array; any other position
				// leaves price at -1.
				switch (pos) {
					case 0: price = SingleSeriesItem.PRICE_RANGE_BELOW_5; break;
					case 1: price = SingleSeriesItem.PRICE_RANGE_5_8; break;
					case 2: price = SingleSeriesItem.PRICE_RANGE_8_12; break;
					case 3: price = SingleSeriesItem.PRICE_RANGE_12_18; break;
					case 4: price = SingleSeriesItem.PRICE_RANGE_18_25; break;
					case 5: price = SingleSeriesItem.PRICE_RANGE_25_40; break;
					case 6: price = SingleSeriesItem.PRICE_RANGE_40_60; break;
					case 7: price = SingleSeriesItem.PRICE_RANGE_ABOVE_60; break;
				}
				Intent it = new Intent(CarsTabActivity.this, SeriesListActivity.class);
				it.putExtra("SeriesViewType", SeriesListActivity.SV_PRICE_ORDER);
				it.putExtra("brandID", price);

				TextView tv_brand = (TextView) arg1.findViewById(R.id.sg_tv);
				String brandName = tv_brand.getText().toString();
				it.putExtra("Title", brandName);
				
				CarsTabActivity.this.startActivity(it);
			}
			else if(id == BrandListAdapter.TYPE_CLASS) {
				Intent it = new Intent(CarsTabActivity.this, SeriesListActivity.class);
				it.putExtra("SeriesViewType", SeriesListActivity.SV_CLASS_ORDER);

				// Class ids start at 1, so the first entry of car_class_array is sent as 1.
				it.putExtra("brandID", pos + 1);
				TextView tv_brand = (TextView) arg1.findViewById(R.id.sg_tv);
				String brandName = tv_brand.getText().toString();
				it.putExtra("Title", brandName);
				
				CarsTabActivity.this.startActivity(it);
			}
			else if(id == BrandListAdapter.TYPE_FAVORITE){
				// The account is checked again because the user may have logged out since the
				// counts were loaded; with no account the tap does nothing.
				mSA = DataSingleton.getInstance().getAccount(getApplication());
				if(mSA == null)
					return;
				SingleBrand item = adapter.getItem(pos);
				int tar = item.mSellerCount;
				// mSellerCount holds this row's count, so an empty favorite list shows a message
				// instead of opening.
				if(tar == 0){
					Toast.makeText(getApplication(), R.string.fav_nothing, Toast.LENGTH_LONG).show();
					return;
				}
				
				switch(pos){
				case 0:
					Intent it = new Intent(CarsTabActivity.this, FavoriteListActivity.class);
					it.putExtra("isArticle", false);
					it.putExtra("total", numCars);
					startActivity(it);
					break;
				case 1:
					Intent it2 = new Intent(CarsTabActivity.this, FavoriteListActivity.class);
					it2.putExtra("isArticle", true);
					it2.putExtra("total", numArticles);
					startActivity(it2);
					break;
				}
				return;
			}
			else{
				TextView tv_brand = (TextView) arg1.findViewById(R.id.tv_brand);
				String brandName = tv_brand.getText().toString();
				Intent it = new Intent(CarsTabActivity.this, SeriesListActivity.class);
				it.putExtra("SeriesViewType", SeriesListActivity.SV_BRAND_ORDER);
				// For a brand row the tag is the brand's own id, which is sent on as brandID.
				it.putExtra("brandID", id);
				it.putExtra("Title", brandName);
				
				CarsTabActivity.this.startActivity(it);
			}
		}
	};

	public static View getSepView(String content, LayoutInflater inflater) {
		View sepView = inflater.inflate(R.layout.tv_view, null);
		TextView tv_content = (TextView)sepView.findViewById(R.id.tv_content);
		tv_content.setText(content);
		return sepView;
	}
	
	
	/**
	 * Only a message with what == 1 carries a result to parse, and parse errors show as a toast.
	 * In every case the dialog is removed and the brand button clicked, which shows whatever
	 * brandOrderPage now holds.
	 */
	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 1)
			{
				try{
					switch (mType){
						case COMM_BRAND:
							DataSingleton.getInstance().brandMgr.parseMainPage(msg.getData().getString("result"));
							break;
						default:
							break;
					}
				}
				catch (Exception ex){
					Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}			
			removeDialog(DIALOG_LOADING);	
			
			bnBrandOrder.performClick();
			return false;
		}
	} 
	
	/**
	 * Removes the loading dialog first. The view switches only after the reply parses with both
	 * articlenum and carnum; on any failure the previous view stays.
	 */
	private class CommFavTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING);
			if(msg.what == 1)
			{
				try{
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					
					numArticles = obj.getInt("articlenum");
					numCars = obj.getInt("carnum");
					
					switchButtonState(BV_FAVORITE);
					fillBrandList(null, ocl);
				}
				catch (Exception ex){
					Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}			
			return false;
		}
	} 

	/**
	 * DIALOG_LOADING and COMM_BRAND share the value 1 but are separate id spaces: one is for
	 * showDialog, the other for mType.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int COMM_BRAND = 1;
	/**
	 * Kind of the request in progress, read by CommTask to decide how to parse the reply.
	 */
	private int mType = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOADING:
				LayoutInflater factory = LayoutInflater.from(this);
				final View loadingLayout = factory.inflate(R.layout.loading_dialog, null);
				dialog = new AlertDialog.Builder(this).setView(loadingLayout).create();
				break;
		}
		return dialog;
	}

	/**
	 * Shows the loading dialog, which CommTask removes, then sends the request for type; the brand
	 * page request has no parameters.
	 */
	private void startComm(int type) {
		showDialog(DIALOG_LOADING);
		mType = type;
		CommTask task;
		Hashtable<String, String> params;

		task = new CommTask();
		params = new Hashtable<String, String>();
		switch (type) {
			case COMM_BRAND:
				task.commAsyncGet(getApplicationContext(), CommToolkit.ActLogo, params, CommToolkit.LOCATION_TYPE_NONE);
				break;
		}
	}
	
	/**
	 * Shows the dialog before the account check; with no account it is removed at once and the
	 * view stays. Runs on favorite click, on resume in the favorite view and after login.
	 */
	private void commForFav(){
		showDialog(DIALOG_LOADING);
		mSA = DataSingleton.getInstance().getAccount(this);
		if(mSA == null){
			removeDialog(DIALOG_LOADING);
		}
		else{
			CommFavTask task = new CommFavTask();
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("uid", mSA.uid);
			task.commAsyncGet(getApplicationContext(), CommToolkit.ActFavCnt, params, CommToolkit.LOCATION_TYPE_NONE);
		}
	}

	private boolean isIconThreadStarted = false;
	
	private final Handler mHandler = new Handler();
	/**
	 * Runs off the UI thread, so each adapter refresh is posted through mHandler, which was
	 * created with the activity.
	 */
	private class UpdateIconRunnable implements Runnable {
		public void run() {
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			};
			try {
				ArrayList<SingleBrand> sgbs;
				sgbs = DataSingleton.getInstance().brandMgr.brandOrderPage;

				// Works through the first tar brands. For example, maxReachedList 12 and 40 brands
				// give tar 17. If the last of those already has an icon the pass ends early; with
				// no brands, get(-1) throws, which also ends it.
				int tar = Math.min(maxReachedList + 5, sgbs.size());
				if (sgbs.get(tar - 1).mIcon != null) {
					throw new Exception("Finished");
				}

				// Icons that fail to load are skipped and tried again on a later pass; each loaded
				// icon posts a refresh so it shows at once.
				for (int pos = 0; pos < tar; ++pos) {
					if (sgbs.get(pos).mIcon == null) {
						String iconURL = sgbs.get(pos).imgUrl;
						Drawable drawable = LocalToolkit.GetDrawableFromURL(iconURL);
						if (drawable == null)
							continue;
						sgbs.get(pos).mIcon = drawable;
						mHandler.post(r);
					}
				}
			} catch (Exception ex) {
			}
			// Cleared on every path so that getView can start the next pass.
			isIconThreadStarted = false;
		}
	}
	
	private int maxReachedList = -1;
	
	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	public void onLoginSuccess() {
		commForFav();
	}
}
