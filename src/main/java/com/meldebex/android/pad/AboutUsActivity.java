/*
 * Shows a fixed web page in a WebView under a top bar whose title comes from a string resource and
 * whose back button finishes the activity. onCreate assigns mTopBar before calling setTopTitle and
 * setBackClickListener, because both look up their views inside it. Links tapped in the page are
 * loaded back into the same WebView by MyWebViewClient.
 */
package com.meldebex.android.pad;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class AboutUsActivity extends MeldeBexActivity {
	WebView mWV;
	
	private String url="http://www.autosite.example/webcenter/about.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_activity);
		mTopBar = findViewById(R.id.top_bar);
		setTopTitle(getResources().getString(R.string.tool_about));
		setBackClickListener();
		mWV=(WebView)findViewById(R.id.wv_content);
		// Load-with-overview mode is only switched on from API level ECLAIR_MR1 upward, where
		// WebSettings offers it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			mWV.getSettings().setLoadWithOverviewMode(true);
		}
		mWV.getSettings().setBuiltInZoomControls(true);
		mWV.getSettings().setUseWideViewPort(true);
		mWV.setWebViewClient(new MyWebViewClient());
		mWV.loadUrl(url);
		mWV.reload();
	}
	// refresh title bar
		View mTopBar;
		void setTopTitle(String title) {
			TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
			tv.setText(title);
		}
		void setBackClickListener() {
			Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	public static class MyWebViewClient extends WebViewClient  {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onLoginSuccess() {
		
	}

}
