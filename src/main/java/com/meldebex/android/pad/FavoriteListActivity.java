/*
 * Shows one page of the user's favorites, either articles or cars as chosen by the "isArticle"
 * extra. Paging starts a new instance of this activity with page one higher or lower and finishes
 * the current one, passing isArticle and total along. On resume, startComm requests the page, and
 * CommTask fills favCollect from the JSON before rebuilding the list. A long press offers
 * deletion, which CommChgTask posts before reloading the page when the server's code is positive.
 * Tapping a row opens a news detail or a series detail screen.
 */
package com.meldebex.android.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import com.meldebex.android.pad.elements.FavoriteCollection;
import com.meldebex.android.pad.elements.FavoriteCollection.SingleFav;
import com.meldebex.android.pad.elements.SingleAccount;

import java.util.Hashtable;

import org.json.JSONObject;

public class FavoriteListActivity extends MeldeBexActivity implements AdapterView.OnItemClickListener {

	private static final int DELETE_FAV = Menu.FIRST;
	private ListView mLv;
	private View mTopBar;
	private View mBottomBar;
	private FavListAdapter mAdapter;
	private SingleAccount mSA;
	private boolean isArticle = true;
	private FavoriteCollection favCollect;
	/**
	 * total is read from the intent and passed on to every page this screen starts.
	 */
	private int total = -1;
	/**
	 * page counts from 1, which is also the intent default.
	 */
	private int page = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_list_activity);
		isArticle = this.getIntent().getBooleanExtra("isArticle", true);
		total = this.getIntent().getIntExtra("total", -1);
		page = this.getIntent().getIntExtra("page", 1);
        mSA = DataSingleton.getInstance().getAccount(this);
        // Finishing inside onCreate makes Android skip onResume, so startComm never runs without
        // an account. The return also skips all view setup.
        if(mSA == null){
        	this.finish();
        	return;
        }
        mLv = (ListView) findViewById(R.id.lv_news);
        mTopBar = findViewById(R.id.top_bar);
        setBackClickListener();
        String title;
        // Both the collection's type and the title follow isArticle.
        if(isArticle) {
        	favCollect = new FavoriteCollection(FavoriteCollection.TYPE_ARTICLE);
        	title = getString(R.string.fav_articles);
        } else {
        	favCollect = new FavoriteCollection(FavoriteCollection.TYPE_CAR);
        	title = getString(R.string.fav_cars);
        }   
        setTopTitle(title);
        
        mBottomBar = findViewById(R.id.bottom_page_bar);
        Button ppg = (Button) mBottomBar.findViewById(R.id.bn_last);
        ppg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// On page 1 the previous button does nothing.
				if(page > 1){
					Intent it = new Intent(FavoriteListActivity.this, FavoriteListActivity.class);
					it.putExtra("isArticle", isArticle);
					it.putExtra("page", page - 1);
					it.putExtra("total", total);
					startActivity(it);
					FavoriteListActivity.this.finish();
				}
			}
		});
        Button npg = (Button) mBottomBar.findViewById(R.id.bn_next);
        npg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This has no upper bound. If loading the next page throws, CommTask steps back
				// one page.
				Intent it = new Intent(FavoriteListActivity.this, FavoriteListActivity.class);
				it.putExtra("isArticle", isArticle);
				it.putExtra("page", page + 1);
				it.putExtra("total", total);
				startActivity(it);
				FavoriteListActivity.this.finish();
			}
		});
        TextView tvpg = (TextView) mBottomBar.findViewById(R.id.tv_page);
        tvpg.setText(String.valueOf(page));
		
        // Registering the list makes a long press on a row open the context menu built below.
        registerForContextMenu(mLv);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, DELETE_FAV, Menu.NONE, "取消收藏");  
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
  			case DELETE_FAV:
  				// info.position indexes the current adapter, which refreshContent fills in the
  				// same order as favCollect.mFavs.
  				SingleFav sf = mAdapter.getItem(info.position);
  				commChgFav(sf.itemID);
  				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startComm();
	}
	
	private void refreshContent(){
		mAdapter = new FavListAdapter(this);
		int cnt = favCollect.mFavs.size();
		for(int i = 0; i < cnt; i++){
			mAdapter.add(favCollect.mFavs.get(i));
		}
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(this);
	}
	
	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog closes whatever the result; only what == 1 is processed.
			removeDialog(DIALOG_LOADING_CS);
			if(msg.what == 1){
				try {
					String res = msg.getData().getString("result");
					// An exception from parsing or from refreshContent falls into the catch below.
					favCollect.fillDataFromJSON(res);
					refreshContent();
				} catch (Exception e) {
					// For example, a failure on page 3 starts page 2, finishes this screen and
					// shows page_no_more.
					if(page > 1){
						Intent it = new Intent(FavoriteListActivity.this, FavoriteListActivity.class);
						it.putExtra("isArticle", isArticle);
						it.putExtra("page", page - 1);
						it.putExtra("total", total);
						startActivity(it);
						FavoriteListActivity.this.finish();
						Toast.makeText(getApplication(), R.string.page_no_more, Toast.LENGTH_LONG).show();
					} else {
						// A failure on page 1 closes the screen without a message.
						FavoriteListActivity.this.finish();	
					}
				}
			}
			return false;
		}	
	}

	private class CommChgTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING_CS);
			if(msg.what == 1){
				try {
					String res = msg.getData().getString("result");
    				JSONObject obj = new JSONObject(res);
    				int code = obj.getInt("code");
    				String message = obj.getString("message");
    				Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
    				// The server's message is always shown; only a positive code reloads the
    				// current page.
    				if(code > 0){
    					startComm();
    				}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}	
	}
	
	/**
	 * Both uid and page are sent as strings, and the endpoint is chosen by isArticle.
	 */
	private void startComm(){
		showDialog(DIALOG_LOADING_CS);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("uid",""+mSA.uid);
		params.put("page",""+page);
		
		if(isArticle){
			task.commAsyncGet(getApplicationContext(), 
			  		  CommToolkit.ActNewsFavList, 
			  		  params, CommToolkit.LOCATION_TYPE_NONE);
		}else{
			task.commAsyncGet(getApplicationContext(), 
			  		  CommToolkit.ActCarFavList, 
			  		  params, CommToolkit.LOCATION_TYPE_NONE);
		}
	}
	
	private void commChgFav(String id){
		// The account is read again before deleting, and nothing happens if it is gone; mSA keeps
		// the last account, which startComm reads on resume.
		SingleAccount sa = DataSingleton.getInstance().getAccount(getApplication());
		if(sa == null)
			return;
		mSA = sa;
		showDialog(DIALOG_LOADING_CS);
		CommChgTask task = new CommChgTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("userkey",""+mSA.userkey);
		params.put("uid",""+mSA.uid);
		if(isArticle){
			// An article is identified by "id", while a car favorite goes under "catesubclass".
			params.put("id",""+id);
			task.commAsyncPostParams(getApplication(), 
  		  		   				 	 CommToolkit.ActNewsDel, 
  		  		   				 	 params);
		}else{
			params.put("catesubclass",""+id);
			task.commAsyncPostParams(getApplication(), 
  		  		   				 	 CommToolkit.ActCarDel, 
  		  		   				 	 params);
		}
		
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

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// If itemID is not a number, the empty catch leaves itemid at -1 and that value is sent
		// on.
		int itemid = -1;
		try{
			itemid = Integer.parseInt(mAdapter.getItem(arg2).itemID);
		}
		catch(Exception e){
		}
		if(isArticle){
			// The detail class is picked by SDK level, where ECLAIR_MR1 is API 7. It is loaded by
			// name, and asSubclass throws if it is not a MeldeBexActivity; any failure ends in the
			// error toast.
			String className = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) ? 
					"com.meldebex.android.pad.NewsDetailActivity":
					"com.meldebex.android.pad.NewsDetailActivity_SDK4";
			try {
		        Class<? extends MeldeBexActivity> clazz = 
		        	Class.forName(className).asSubclass(MeldeBexActivity.class);
		        Intent it = new Intent(FavoriteListActivity.this, clazz);
		        it.putExtra("url", mAdapter.getItem(arg2).mUrl);
		        it.putExtra("nid",itemid);
				startActivity(it);
			}
			catch (Exception e) {
				Toast.makeText(this, R.string.error_occured, Toast.LENGTH_LONG).show();
			}
		}else{
			// Car favorites open SeriesDetailActivity with the parsed id.
			Intent it = new Intent(FavoriteListActivity.this, SeriesDetailActivity.class);
			it.putExtra("SeriesID", itemid);
			startActivity(it);
		}
	}
	
	private class FavListAdapter extends ArrayAdapter<SingleFav>{
		private Context mContext = null;
		
		public FavListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
		}

        public View getView(int position, View convertView, ViewGroup parent) {
            SingleFav item = this.getItem(position);
            // Each SingleFav builds its own row view, and null is passed where a recycled view
            // would go.
            return item.getView(mContext, null);
        }	
	}
}
