/*
 * Loads the URL from the "url" extra in a WebView and shows the "name" extra as the top-bar title;
 * the back button finishes the screen. ShopDetailActivity opens it on ECLAIR_MR1 and later.
 */
package com.meldebex.android.pad;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class ShopHomepageActivity extends MeldeBexActivity {
	private WebView mWV;
	private View mTopBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.param_detail_activity);
		String url = getIntent().getStringExtra("url");
		String sName = getIntent().getStringExtra("name");
		mWV = (WebView) findViewById(R.id.wv_param);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(sName);
		// setLoadWithOverviewMode exists only from ECLAIR_MR1 on, so the call is guarded by the
		// platform level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			mWV.getSettings().setLoadWithOverviewMode(true);
		mWV.getSettings().setBuiltInZoomControls(true);
		mWV.getSettings().setUseWideViewPort(true);
		// Page navigation goes through the shared AboutUsActivity client.
		mWV.setWebViewClient(new AboutUsActivity.MyWebViewClient());
		mWV.loadUrl(url);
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
	public void onLoginSuccess() {
	}
}
