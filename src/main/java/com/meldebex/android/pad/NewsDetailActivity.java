/*
 * Shows a news page in a WebView and lets a user with an account add it to or remove it from their
 * favorites. On start, commFav asks the server whether the item is already a favorite, and
 * CommTask records the answer as FAVORITED or NOT_FAVORITED in the favorite button's tag. A click
 * reads that tag, and commChgFav sends a delete or an add request; CommChgTask flips the label and
 * tag when the server reports success. Without an account the click asks for login, and
 * onLoginSuccess repeats the state query.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

import java.util.Hashtable;

import org.json.JSONObject;

public class NewsDetailActivity extends MeldeBexActivity {
	private View mTopBar;
	private Button bnFav;
	private static final int DIALOG_LOADING = 1;
	private WebView mWV;

	private SingleAccount mSA;
	/**
	 * Set from the nid extra; when it is missing, -1 is sent as is in every favorite request.
	 */
	private int mNewsID = -1;
	
	private static final int FAVORITED=1;
	private static final int NOT_FAVORITED=2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail_activity_25);

		String urlstr = getIntent().getStringExtra("url");

		mWV = (WebView) findViewById(R.id.wv_news_detail);
		mNewsID = getIntent().getIntExtra("nid", -1);

		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		setTopTitle(getResources().getString(R.string.news_detail));

		// Overview mode is only set from API level 7 up; zoom controls and the wide viewport are
		// set on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			mWV.getSettings().setLoadWithOverviewMode(true);
		mWV.getSettings().setBuiltInZoomControls(true);
		mWV.getSettings().setUseWideViewPort(true);
		mWV.setWebViewClient(new AboutUsActivity.MyWebViewClient());

		mWV.loadUrl(urlstr);
		mWV.reload();

		commFav();
	}

	void fillWebView() {

	}

	void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bnFav = (Button) mTopBar.findViewById(R.id.bn_right);
		bnFav.setText(R.string.favorite);
		bnFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSA = DataSingleton.getInstance().getAccount(getApplication());
				if (mSA == null)
					requestLogin();
				else {
					// the tag holds the current favorite state once it is known
					int tag = -1;
					// An untagged button yields null, unboxing it throws, and the catch leaves -1,
					// so the click is ignored until the state query has answered.
					try {
						tag = (Integer) v.getTag();
					} catch (Exception e) {
					}
					if (tag != -1)
						commChgFav(tag);
				}
			}
		});

	}

	private class CommChgTask extends CommToolkit {
		private boolean isDel = false;

		public CommChgTask(boolean t) {
			// True when the item is a favorite before the click, that is, when this task handles a
			// delete.
			isDel = t;
		}

		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING_CS);
			if (msg.what == 1) {
				try {
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					int code = obj.getInt("code");
					String message = obj.getString("message");
					Toast.makeText(getApplication(), message,
							Toast.LENGTH_LONG).show();
					// Only a positive code changes the button, though the server's message is
					// shown for any code; e.g. a delete answered with code 1 restores the favorite
					// label and NOT_FAVORITED.
					if (code > 0) {
						if (isDel) {
							bnFav.setText(R.string.favorite);
							bnFav.setTag(NOT_FAVORITED);
						} else {
							bnFav.setText(R.string.fav_cancel);
							bnFav.setTag(FAVORITED);
						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}

	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING_CS);
			if (msg.what == 1) {
				try {
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					int code = obj.getInt("code");
					// Codes other than -1 and 1 leave the button untagged, so clicks stay ignored.
					if (code == -1) {
						bnFav.setText(R.string.favorite);
						bnFav.setTag(NOT_FAVORITED);
					} else if (code == 1) {
						bnFav.setText(R.string.fav_cancel);
						bnFav.setTag(FAVORITED);
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}

	/**
	 * cur is the state before the click: a favorite is removed with the news id sent as "id",
	 * otherwise added with it as "newsid"; both requests carry userkey and uid.
	 */
	private void commChgFav(int cur) {
		mSA = DataSingleton.getInstance().getAccount(getApplication());
		if (mSA != null) {
			showDialog(DIALOG_LOADING_CS);
			CommChgTask task = new CommChgTask(cur == FAVORITED);
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("userkey", String.valueOf(mSA.userkey));
			params.put("uid",
					String.valueOf(mSA.uid));
			if (cur == FAVORITED) {
				params.put("id",
						String.valueOf(mNewsID));
				task.commAsyncPostParams(getApplication(),
						CommToolkit.ActNewsDel, params);
			} else {
				params.put("newsid",
						String.valueOf(mNewsID));
				task.commAsyncPostParams(getApplication(),
						CommToolkit.ActNewsFav, params);
			}
		}
	}

	/**
	 * Without an account nothing is sent and the button stays untagged.
	 */
	private void commFav() {
		mSA = DataSingleton.getInstance().getAccount(getApplication());
		if (mSA != null) {
			showDialog(DIALOG_LOADING_CS);
			CommTask task = new CommTask();
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("newsid",
					String.valueOf(mNewsID));
			params.put("uid",
					String.valueOf(mSA.uid));
			task.commAsyncGet(getApplication(), CommToolkit.ActNewsFaved,
					params, CommToolkit.LOCATION_TYPE_NONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			LayoutInflater li = LayoutInflater.from(this);
			View loadingView = li.inflate(R.layout.loading_dialog, null);
			dialog = new AlertDialog.Builder(this).setView(loadingView).create();
			break;
		default:
			// 10000, the loading dialog of the favourite requests, comes from MeldeBexActivity.
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onLoginSuccess() {
		// Rerunning the state query after login gives the button its tag.
		commFav();
	}
}
