/*
 * Shows one page of news for a series, with the series id and page number taken from the intent.
 * onCreate wires the page buttons and calls startComm. CommTask.handleMessage then parses the
 * reply into mSN, and fillNewsList puts its entries in the ListView; if that fails, a no-content
 * dialog closes the screen. Paging replaces this activity with a new instance for the neighbouring
 * page. As in the series list, a background runnable downloads icons for rows near the furthest
 * one drawn and posts adapter refreshes to the main thread.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SeriesNews;
import com.meldebex.android.pad.elements.SingleNews;

import java.util.Hashtable;

public class SeriesNewsActivity extends MeldeBexActivity {

	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_NO_INFO = 3;

	ListView mLV;
	NewsListAdapter mAdapter;
	private SeriesNews mSN;
	private View mTopBar, mBottomBar;
	private int mSeriesID;
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_news_activity_24);
		
		// check intent
		mSeriesID = getIntent().getIntExtra("SeriesID", -1);
		// Without a series id there is nothing to request, so the screen closes at once.
		if (mSeriesID == -1) {
			finish();
		} else {
			// initialize
			page = getIntent().getIntExtra("page", 1);
			mLV = (ListView) findViewById(R.id.lv_news);
			mTopBar = findViewById(R.id.top_bar);
			mBottomBar = findViewById(R.id.bottom_page_bar);

			// page buttons
			Button ppg = (Button) mBottomBar.findViewById(R.id.bn_last);
			ppg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An earlier page opens as a new instance with page - 1 and this one finishes,
					// so paging doesn't pile up screens; on page 1 the button does nothing.
					if (page > 1) {
						Intent it = new Intent(SeriesNewsActivity.this,
								SeriesNewsActivity.class);
						it.putExtra("SeriesID", mSeriesID);
						it.putExtra("page", page - 1);
						startActivity(it);
						finish();
					}
				}
			});
			Button npg = (Button) mBottomBar.findViewById(R.id.bn_next);
			npg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A page with at least 10 entries counts as full, so a next page is assumed. A
					// shorter page, or none loaded, leaves the button inert.
					if (mSN != null && mSN.mNews.size() >= 10) {
						Intent it = new Intent(SeriesNewsActivity.this,
								SeriesNewsActivity.class);
						it.putExtra("SeriesID", mSeriesID);
						it.putExtra("page", page+1);
						startActivity(it);
						finish();
					}
				}
			});
			TextView tvpg = (TextView) mBottomBar.findViewById(R.id.tv_page);
			tvpg.setText(""+page);

			
			setBackClickListener();

			// start comm
			startComm();
		}
	}

	private void startComm() {
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The page is sent as given by the intent, 1 if the extra is absent.
		params.put("id", "" + mSeriesID);
		params.put("page", "" + page);
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActSeriesNews,
				params, CommToolkit.LOCATION_TYPE_NONE);
	}

	/**
	 * handles information gotten
	 */
	private class CommTask extends CommToolkit {
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING);
			int what = msg.what;
			// Only what == 1 carries a result; a parse failure or an error while filling the list
			// shows the no-content dialog.
			if (what == 1) {
				try {
					String res = msg.getData().getString("result");
					mSN = SeriesDetail.parseNews(res);
					fillNewsList(mSN);
				} catch (Exception e) {
					showDialog(DIALOG_NO_INFO);
				}
			}
			return false;
		}
	}

	void fillNewsList(SeriesNews sn) {
		mAdapter = new NewsListAdapter(this);
		int sz = sn.mNews.size();
		for (int i = 0; i < sz; i++) {
			mAdapter.add(sn.mNews.get(i));
		}
		mLV.setAdapter(mAdapter);
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row view's tag is read as the article URL and passed on together with the
				// item's id as nid.
				String url = (String) view.getTag();

				String className;
				// The detail class is picked by SDK level and loaded by name; if loading fails, or
				// the class isn't a MeldeBexActivity, the error toast is shown instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
					className = "com.meldebex.android.pad.NewsDetailActivity";
				} else {
					className = "com.meldebex.android.pad.NewsDetailActivity_SDK4";
				}

				try {
					Class<? extends MeldeBexActivity> clazz = Class
							.forName(className).asSubclass(MeldeBexActivity.class);
					Intent it = new Intent(SeriesNewsActivity.this, clazz);
					it.putExtra("url", url);
					it.putExtra("nid",
							mAdapter.getItem(position).mID);
					startActivity(it);
				} catch (Exception e) {
					Toast.makeText(SeriesNewsActivity.this,
							R.string.error_occured, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * UI works
	 */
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
	}

	/**
	 * Dialog process
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
		case DIALOG_LOADING:
			inflater = LayoutInflater.from(this);
			View loadingView = inflater
					.inflate(R.layout.loading_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(loadingView);
			dialog = builder.create();
			break;
		// Both confirming and cancelling close the activity, since there is no content to show.
		case DIALOG_NO_INFO:
			dialog = new AlertDialog.Builder(SeriesNewsActivity.this)
					.setTitle(R.string.hint_string)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.error_no_content)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	@Override
	public void onLoginSuccess() {}

	/**
	 * The adapter class
	 */
	class NewsListAdapter extends ArrayAdapter<SingleNews> {
		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public NewsListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Tracks the furthest drawn row for the icon runnable; only one runnable runs at a
			// time, and it clears the flag when done so a later call can start another.
			maxReachedList = Math.max(maxReachedList, position);

			SingleNews item = getItem(position);
			View view = item.getView(mContext, null);
			// publish thread for updating icons
			if (!isIconThreadStarted) {
				isIconThreadStarted = true;
				try {
					new Thread(new UpdateIconRunnable()).start();
				} catch (Exception e) {
				}
			}
			return view;
		}
	}

	/**
	 * Icon update thread
	 */
	private boolean isIconThreadStarted = false;
	private int maxReachedList = -1;
	/**
	 * Made on the main thread with the activity, so refreshes posted from the icon thread run
	 * there.
	 */
	private final Handler mHandler = new Handler();

	private class UpdateIconRunnable implements Runnable {
		Runnable r;

		public void run() {
			r = new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			};
			int tar;
			try {
				// With row 4 the furthest drawn and 20 rows, tar is 7; if row 6 already has an
				// icon, the pass stops through the catch. An empty adapter makes getItem(-1)
				// throw, which ends the pass the same way.
				tar = Math.min(maxReachedList + 3, mAdapter.getCount());
				SingleNews sn = (SingleNews) (mAdapter.getItem(tar - 1));
				if (sn.mIcon != null) {
					throw new Exception("Finished");
				}

				for (int pos = 0; pos < tar; pos++) {
					if (mAdapter.getItem(pos).mIcon != null) {
						continue;
					}
					String iconURL = mAdapter.getItem(pos).imgUrl;
					Drawable drawable = LocalToolkit
							.GetDrawableFromURL(iconURL);
					if (drawable != null) {
						mAdapter.getItem(pos).mIcon = drawable;
						// A refresh is posted after every downloaded icon, and there is no final
						// post after the loop.
						mHandler.post(r);
					}
				}
			} catch (Exception e) {
			}
			isIconThreadStarted = false;
		}

	}

}
