/*
 * Loads the URL from the "url" extra in a WebView, with the "name" extra as the title. It differs
 * from ShopHomepageActivity only in never calling setLoadWithOverviewMode. ShopDetailActivity
 * opens it on platforms below ECLAIR_MR1.
 */
package com.meldebex.android.pad;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class ShopHomepageActivity_SDK4 extends MeldeBexActivity {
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
		// Only settings present on older platforms are set here; overview mode is left out.
		mWV.getSettings().setBuiltInZoomControls(true);
		mWV.getSettings().setUseWideViewPort(true);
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
