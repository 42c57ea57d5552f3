/*
 * Shows a two-row summary of the user's favorites, with cars in the first row and articles in the
 * second, each labelled with its count. On every resume, commForFav shows a loading dialog and
 * sends an async request with the stored account's uid. CommFavTask parses the reply into numCars
 * and numArticles and then calls refreshContent to rebuild the list. Tapping a row with a nonzero
 * count opens FavoriteListActivity with the kind and the total; a zero count shows a toast
 * instead. Without a stored account the screen closes.
 */
package com.meldebex.android.pad;

import android.content.Context;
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
import com.meldebex.android.pad.elements.SingleAccount;
import com.meldebex.android.pad.elements.SingleBrand;

import java.util.Hashtable;

import org.json.JSONObject;

public class FavoriteActivity extends MeldeBexActivity {

	private ListView mLv;
	private View mTopBar;
	private BrandListAdapter mAdapter;
	private SingleAccount mSA;
	/**
	 * Both counts stay -1 until a reply arrives, and refreshContent is only called after both have
	 * been set from that reply.
	 */
	private int numArticles = -1;
	private int numCars = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build the activity view and send log;
		setContentView(R.layout.favorite_activity);
        mLv = (ListView) findViewById(R.id.lv_list);
        mTopBar = findViewById(R.id.top_bar);
        setBackClickListener();
        String title = getString(R.string.tool_favorite);
		setTopTitle(title);
		sendLogInfo(50);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The counts are fetched again on each resume, so coming back from the list screen, where
		// favorites can be deleted, shows current numbers.
		commForFav();	
	}
	
	/**
	 * A new adapter is built on every call. Rows are added cars first, so position 0 is cars and
	 * position 1 is articles, which the click handler depends on. For example, a car count of 3
	 * gives the label fav_cars text followed by "(3)".
	 */
	private void refreshContent(){
		// 我的收藏
		mAdapter = new BrandListAdapter(this);
		SingleBrand sgb = new SingleBrand();
		sgb.myid = BrandListAdapter.TYPE_FAVORITE;
		sgb.mName = getString(R.string.fav_cars) +
					"(" + numCars + ")";
		// mSellerCount carries the favorite count, and the click handler reads it to catch empty
		// categories.
		sgb.mSellerCount = numCars;
		mAdapter.add(sgb);
		
		sgb = new SingleBrand();
		sgb.myid = BrandListAdapter.TYPE_FAVORITE;
		sgb.mName = getString(R.string.fav_articles) +
					"(" + numArticles + ")";
		sgb.mSellerCount = numArticles;
		mAdapter.add(sgb);
		mLv.setAdapter(mAdapter);  
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				// The account is read again at tap time; if it is gone, the tap is ignored.
				mSA = DataSingleton.getInstance().getAccount(getApplication());
				if(mSA == null)
					return;
				// The zero check comes before the position checks, so an empty category never
				// opens the list screen.
				if(mAdapter.getItem(pos).mSellerCount == 0){
					Toast.makeText(getApplication(), R.string.fav_nothing, Toast.LENGTH_LONG).show();
				}else if(pos == 0){
					Intent it = new Intent(FavoriteActivity.this, FavoriteListActivity.class);
					it.putExtra("isArticle", false);
					it.putExtra("total", numCars);
					startActivity(it);
				} else if(pos == 1){
					Intent it = new Intent(FavoriteActivity.this, FavoriteListActivity.class);
					it.putExtra("isArticle", true);
					it.putExtra("total", numArticles);
					startActivity(it);
				}
			}	
		});
	}

	private void setTopTitle(String title) {
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	private void setBackClickListener() {
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	@Override
	public void onLoginSuccess() {
	}
	
	private class CommFavTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog is removed before msg.what is checked, so it also closes when the request
			// did not succeed.
			removeDialog(DIALOG_LOADING_CS);
			// Only what == 1 is parsed; other messages leave the list as it was. If parsing fails,
			// the exception text is toasted and the old counts stay.
			if(msg.what == 1){
				try {
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					numArticles = obj.getInt("articlenum");
					numCars = obj.getInt("carnum");	
					refreshContent();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}	
	}
	
	/**
	 * If there is no account, the dialog is removed and the activity finishes, so no request is
	 * sent.
	 */
	private void commForFav(){
		showDialog(DIALOG_LOADING_CS);
		mSA = DataSingleton.getInstance().getAccount(this);
		if(mSA == null){
			removeDialog(DIALOG_LOADING_CS);
			this.finish();
		}
		else{
			CommFavTask task = new CommFavTask();
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("uid",mSA.uid);
			task.commAsyncGet(getApplicationContext(), 
					  		  CommToolkit.ActFavCnt, 
					  		  params, CommToolkit.LOCATION_TYPE_NONE);
		}
	}
	
	/* List Adapter */
	private class BrandListAdapter extends ArrayAdapter<SingleBrand>{
		private LayoutInflater mInflater = null;
		private Context mContext = null;
		public final static int TYPE_FAVORITE = -10000;
		
		public BrandListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);   
		}

        /**
         * A fresh row view is inflated on every call and convertView is ignored; the row's tag
         * holds the item's myid.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View cv = null;
            SingleBrand item = this.getItem(position);
            cv = mInflater.inflate(R.layout.single_tv, null);
            TextView tv = (TextView)cv.findViewById(R.id.sg_tv);
            tv.setText(item.mName);
            cv.setTag(item.myid);
            return cv;
        }	
	}
}
