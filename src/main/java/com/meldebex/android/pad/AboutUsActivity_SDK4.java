/*
 * Shows a fixed web page in a WebView under a top bar titled from a string resource, with a back
 * button that finishes the activity. onCreate must assign mTopBar before setTopTitle and
 * setBackClickListener, since both search for their views inside it. Overview mode is never
 * enabled here; the page gets a wide viewport and built-in zoom.
 */
package com.meldebex.android.pad;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class AboutUsActivity_SDK4 extends MeldeBexActivity {
	
	private View mTopBar;
	
	private WebView mWV;
	
	private String url="http://www.autosite.example/webcenter/about.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_activity);
		mTopBar = findViewById(R.id.top_bar);
		setTopTitle(getResources().getString(R.string.tool_about));
		setBackClickListener();
		mWV=(WebView)findViewById(R.id.wv_content);
		mWV.getSettings().setBuiltInZoomControls(true);
		mWV.getSettings().setUseWideViewPort(true);
		mWV.setWebViewClient(new MyWebViewClient());
		mWV.loadUrl(url);
		mWV.reload();
	}

	void setTopTitle(String title) {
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
	
	public static class MyWebViewClient extends WebViewClient {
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
