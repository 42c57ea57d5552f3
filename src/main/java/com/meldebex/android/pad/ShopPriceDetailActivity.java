/*
 * Shows one dealer's price detail for one car. onCreate reads the ShopID, CarID and PriceTab
 * extras and finishes at once if either ID is absent; otherwise startComm shows a loading dialog
 * and sends an async request. CommTask.handleMessage parses the reply into mSS, then
 * refreshContent fills the views and loadImage fetches the shop icon on a background thread,
 * handing it back to the UI thread through mHandler. mSS is shared by the handler, the visit-page
 * button and the icon thread, and it is assigned only after a successful reply is parsed.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SingleShop;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.Hashtable;

public class ShopPriceDetailActivity extends MeldeBexActivity {
	/**
	 * Dialog id used by showDialog in startComm, by removeDialog in CommTask and by
	 * onCreateDialog.
	 */
	private static final int DIALOG_LOADING  = 1;
	private View mTopBar , mShopDetail;
	/**
	 * The value -1 means the intent lacked that extra; onCreate closes the activity in that case.
	 */
	private int shopID = -1 , carID = -1;
	/**
	 * Chooses the log code sent on a phone tap: 36 when opened from the price tab, 22 otherwise.
	 */
	private boolean fromPrice = false;
	private RoundListView mRLV;
	private ImageView ivIcon;
	private Drawable iconDrawable;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * icon thread run on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Parsed shop detail; null until CommTask parses a successful reply.
	 */
	private SingleShop mSS;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_price_detail_activity_20);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		mShopDetail = findViewById(R.id.shop_detail);
		mRLV = (RoundListView)mShopDetail.findViewById(R.id.rlv_shop_info);
		
		shopID = getIntent().getIntExtra("ShopID", -1);
		carID = getIntent().getIntExtra("CarID", -1);
		fromPrice = getIntent().getBooleanExtra("PriceTab", false);
		// For example, an intent without CarID gives carID -1, and the activity closes before any
		// dialog or request.
		if(shopID == -1 || carID == -1) {
			this.finish();
			return;
		}
		Button bnVisitPage = (Button)mShopDetail.findViewById(R.id.bn_visit_shop_page);
		bnVisitPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Older platforms use a separate homepage activity
				String className = "com.meldebex.android.pad.ShopHomepageActivity";
				// On platforms below ECLAIR_MR1 the looked-up class name ends in "_SDK4".
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1)
				{
					className = className + "_SDK4";
				}
				try {
					try {
						// The class is looked up by name at run time; a missing class or one that
						// is not a MeldeBexActivity throws and is reported by the toast below.
						Class tcls = Class.forName(className).asSubclass(MeldeBexActivity.class);
		        		  Intent it = new Intent(ShopPriceDetailActivity.this, tcls);
			        	  // The target activity receives the shop's url and nick from the parsed
			        	  // detail.
			        	  it.putExtra("url", mSS.mUrl);
			        	  it.putExtra("name", mSS.mNick);
			        	  startActivity(it);
					} catch (Exception e) {
						Toast.makeText(ShopPriceDetailActivity.this, R.string.error_occured, Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception ee) {}
			}
		});
		startComm();
	}
	
	/**
	 * Called only from CommTask after mSS is assigned; each setter reads one field of it, and the
	 * icon load starts last.
	 */
	void refreshContent() {
		setShopName(mSS);
		setCarName(mSS.carName);
		setSellerPrice(mSS.mPrice);
		setOfficialPrice(mSS.officialPrice);
		this.setTopTitle(mSS.mNick);
		this.fillShopInfo(mSS);
		this.loadImage();
	}

	private void loadImage() {
		try
		{
			// ivIcon is resolved before the thread starts, so the posted runnable has a view to
			// update.
			ivIcon = (ImageView)this.findViewById(R.id.iv_shop);
			new Thread(new UpdateIconRunnable()).start();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Both listeners go to SingleShop.fillShopView along with the list view; a tap routed to the
	 * phone listener sends a usage log whose code depends on fromPrice.
	 */
	void fillShopInfo(SingleShop ss) {
		View.OnClickListener mapl = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {}};
		View.OnClickListener phonel = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try
				{
					if(fromPrice)
						sendLogInfo(36);
					else
						sendLogInfo(22);
				}
				catch(Exception e) {}
			}};
		ss.fillShopView(mRLV, mapl, phonel);
	}
	
	void setCarName(String carName)
	{
		TextView tv = (TextView)findViewById(R.id.tv_car_name);
		tv.setText(carName);
	}

	void setSellerPrice(String sprice)
	{
		TextView tv = (TextView)findViewById(R.id.tv_seller_price);
		// Formatting of the raw price string is delegated to LocalToolkit with this activity as
		// context.
		tv.setText(LocalToolkit.getSellerPriceStr(sprice , this));
	}
	
	void setOfficialPrice(String oprice)
	{
		TextView tv = (TextView)findViewById(R.id.tv_offical_price);
		tv.setText(LocalToolkit.getOfficialPriceStr(oprice , this));
	}
	
	void setShopName(SingleShop ss)
	{
		ImageView iv = (ImageView)mShopDetail.findViewById(R.id.s4);
		// The badge is only made visible here and is never hidden, so for non-4S shops its
		// visibility comes from the layout.
		if(ss.is4S)
			iv.setVisibility(View.VISIBLE);
		TextView tv_shop_name = (TextView)mShopDetail.findViewById(R.id.tv_shop_name);
		tv_shop_name.setText(ss.mName);
	}
	
	void setTopTitle(String title)
	{
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	void setBackClickListener()
	{
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ShopPriceDetailActivity.this.finish();
			}
		});
	}

	private class CommTask extends CommToolkit
	{
		@Override
		public boolean handleMessage(Message msg) {
			// A what of 1 counts as success; any other value skips parsing but still dismisses the
			// dialog.
			if(msg.what==1) {
				try
				{
					String str = msg.getData().getString("result");
					mSS = SeriesDetail.parseShopPriceDetail(str);
					refreshContent();
				}
				catch(Exception e) {
					// Any parse or display error is shown as a long toast carrying the exception
					// message.
					Toast.makeText(ShopPriceDetailActivity.this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			// removeDialog drops the managed dialog, so a later showDialog builds it afresh
			// through onCreateDialog.
			ShopPriceDetailActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}
	}
	
	private void startComm() {
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The request sends the dealer as sellerid and the car as id, both as decimal strings.
		params.put("sellerid", Integer.toString(shopID));
		params.put("id", Integer.toString(carID));
		task.commAsyncGet(getApplicationContext() ,
				CommToolkit.ActCarSellerPriceDetail, params, CommToolkit.LOCATION_TYPE_NONE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    switch(id) {
	    // The loading dialog is built from the loading_dialog layout; any other id yields null.
	    case DIALOG_LOADING:
	    	LayoutInflater inflaterloading = LayoutInflater.from(this);
	    	View loadingView = inflaterloading.inflate(R.layout.loading_dialog, null);
	    	dialog = new AlertDialog.Builder(this).setView(loadingView).create();
	    	break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}

	@Override
	public void onLoginSuccess() {
	}
	
	private class UpdateIconRunnable implements Runnable {
		@Override
		public void run() {
			 Runnable r_t = new Runnable() {
		         public void run() {
            		 // Runs on the UI thread and reads iconDrawable, which the background thread
            		 // has just set.
            		 ivIcon.setImageDrawable(iconDrawable);
		         }
		     };
			 try {
				 String iconURL = mSS.imgUrl;
				 // The download runs off the UI thread; a null result posts nothing and leaves the
				 // image unchanged, and any exception is dropped.
				 iconDrawable = LocalToolkit.GetDrawableFromURL(iconURL);
				 if(iconDrawable != null)
				     mHandler.post(r_t);
			 }
			 catch(Exception e) {}
		}
	}
}
