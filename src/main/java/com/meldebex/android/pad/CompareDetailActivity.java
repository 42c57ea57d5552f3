/*
 * Shows the comparison page whose URL arrives in the "url" intent extra, in a WebView whose client
 * keeps link clicks inside the same view. If the URL is missing or empty, the activity finishes
 * before setting up the title, the back button or the WebView.
 */
package com.meldebex.android.pad;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class CompareDetailActivity extends MeldeBexActivity {
	WebView mWV;
	
	View mTopBar;
	
	@Override
	public void onLoginSuccess() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_detail_activity);

		mTopBar = findViewById(R.id.top_bar);
		
		String url = getIntent().getStringExtra("url");
		if(url==null||url.length()==0){
			finish();
			return;
		}
		
		setTopTitle(getResources().getString(R.string.compare_title));
		setBackClickListener();
		
		mWV = (WebView)findViewById(R.id.wv_content);
		mWV.setWebViewClient(new MyWebViewClient());
		mWV.loadUrl(url);
		mWV.reload();
	}
	
	void setTopTitle(String title){
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	void setBackClickListener(){
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CompareDetailActivity.this.finish();
			}
		});
	}
	
	public static class MyWebViewClient extends WebViewClient{

		/**
		 * Loading the URL in this view and returning true keeps navigation inside the WebView
		 * instead of handing the link to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
