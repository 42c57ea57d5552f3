/*
 * Shows the details of one shop, identified by the ShopID extra. onCreate finishes at once when
 * the id is missing. Otherwise it wires the back and homepage buttons and calls startComm, which
 * shows a loading dialog and requests the shop detail. CommTask parses the reply into mSS, and
 * refreshContent fills the shop name, the 4S badge, the title and the info list. The homepage
 * button opens a web page screen chosen by the platform level, passing the shop's URL and
 * nickname.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SingleShop;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.Hashtable;

public class ShopDetailActivity extends MeldeBexActivity {

	private static final int DIALOG_LOADING = 1;
	private View mTopBar;
	private View mShopDetail;
	/**
	 * -1 means no shop id was passed.
	 */
	private int shopID = -1;
	private SingleShop mSS;
	private RoundListView mRLV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail_activity_22);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		mShopDetail = findViewById(R.id.shop_detail);
		mRLV = (RoundListView) mShopDetail.findViewById(R.id.rlv_shop_info);
		shopID = getIntent().getIntExtra("ShopID", -1);
		if (shopID == -1) {
			finish();
			return;
		}
		Button bnShopPage = (Button) mShopDetail
				.findViewById(R.id.bn_visit_shop_page);
		bnShopPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The screen class is looked up by name at run time. Below ECLAIR_MR1 the SDK4
					// variant is used. A lookup or cast failure, or a tap before mSS is loaded,
					// ends in the catch and shows a toast.
					String className = "com.meldebex.android.pad.ShopHomepageActivity";
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1)
						className = "com.meldebex.android.pad.ShopHomepageActivity_SDK4";
					Class<? extends MeldeBexActivity> clazz = Class.forName(
							className).asSubclass(MeldeBexActivity.class);
					Intent it = new Intent(ShopDetailActivity.this, clazz);
					it.putExtra("url", mSS.mUrl);
					it.putExtra("name", mSS.mNick);
					startActivity(it);
				} catch (Exception e) {
					Toast.makeText(ShopDetailActivity.this,
							R.string.error_occured, Toast.LENGTH_LONG).show();
				}
			}

		});
		startComm();
	}

	void refreshContent() {
		setShopName(mSS);
		setTopTitle(mSS.mNick);
		fillShopInfo(mSS);
	}

	void fillShopInfo(SingleShop ss) {
		// The map listener does nothing when clicked.
		View.OnClickListener mapl = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}

		};
		// The phone listener only logs (id 40), and only when opened from the shops tab. Any
		// exception it raises is swallowed so the click has no other effect.
		View.OnClickListener phonel = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					if (getIntent().getBooleanExtra("ShopsTab", false))
						sendLogInfo(40);
				} catch (Exception e) {
				}
			}

		};
		ss.fillShopView(mRLV, mapl, phonel);
	}

	void setShopName(SingleShop ss) {
		ImageView iv = (ImageView) mShopDetail.findViewById(R.id.s4);
		// The badge is only ever made visible here; for shops that are not 4S, the layout's
		// default visibility applies.
		if (ss.is4S)
			iv.setVisibility(View.VISIBLE);
		TextView tv_shop_name = (TextView) mShopDetail
				.findViewById(R.id.tv_shop_name);
		tv_shop_name.setText(ss.mName);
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

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			// Only what == 1 carries a reply to parse; a parse failure shows the exception
			// message.
			if (msg.what == 1) {
				try {
					String str = msg.getData().getString("result");
					mSS = SeriesDetail.parseShopDetail(str);
					refreshContent();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			// The dialog is removed after handling, whatever the outcome, so the loading view
			// never outlives the request.
			ShopDetailActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}

	}

	private void startComm() {
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("id", String.valueOf(shopID));
		// Unlike the seller list, this request takes only the shop id and no location.
		task.commAsyncGet(getApplicationContext(),
				CommToolkit.ActCarShopDetail, params, CommToolkit.LOCATION_TYPE_NONE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			View loadingView = LayoutInflater.from(ShopDetailActivity.this)
					.inflate(R.layout.loading_dialog, null);
			return new AlertDialog.Builder(ShopDetailActivity.this).setView(
					loadingView).create();
		}
		return dialog;
	}

	@Override
	public void onLoginSuccess() {
		return;
	}
}
