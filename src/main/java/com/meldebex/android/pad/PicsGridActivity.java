/*
 * Shows a grid of thumbnails for the series and category ids passed in the launching intent.
 * onCreate checks both ids, shows a loading dialog and sends an asynchronous request. CommTask
 * then parses the reply through the shared singleton's current series detail and builds the grid
 * from each item's small-image URL. On the first rendered cell, the adapter starts one background
 * thread. That thread downloads thumbnails into the adapter's drawable array and posts
 * notifyDataSetChanged through the handler, so the grid redraws on the handler's thread. Tapping a
 * cell opens the slideshow at that position.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.SinglePicCateDetail;

import java.util.Hashtable;

public class PicsGridActivity extends MeldeBexActivity implements
		AdapterView.OnItemClickListener {

	private static final int DIALOG_LOADING = 1;

	private GridView mGV;
	private View mTopBar;
	private SinglePicCateDetail mSPC;
	MainGridViewAdapter mAdapter;

	private int seriesID = -1;
	private int cateID = -1;
	private boolean isIconThreadStarted = false;
	/**
	 * Created with the activity; the loader thread posts its refresh runnables through this
	 * handler instead of touching the adapter's views directly.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pics_grid_activity);
		mGV = (GridView) findViewById(R.id.gv_pics);
		mGV.setOnItemClickListener(this);

		mTopBar = findViewById(R.id.top_bar);
		seriesID = getIntent().getIntExtra("SeriesID", -1);
		cateID = getIntent().getIntExtra("CateID", -1);

		// -1 is the default for a missing extra, so an intent lacking either id closes the screen
		// before any request is sent.
		if (seriesID == -1 || cateID == -1) {
			finish();
		} else {
			setBackClickListener();
			startComm();
		}
	}

	/**
	 * Requires mSPC to have been set by CommTask; URLs are copied in order, so grid position i
	 * matches mItems index i.
	 */
	private void refreshContent() {
		int len = mSPC.mItems.size();
		String[] imgs = new String[len];

		for (int i = 0; i < len; i++) {
			imgs[i] = mSPC.mItems.get(i).smallImg;
		}

		setTopTitle(mSPC.mName);
		fillGridView(imgs);
	}

	/**
	 * Only the first call creates an adapter; on later calls the existing adapter is kept and the
	 * new array is ignored.
	 */
	void fillGridView(String[] imageRes) {
		mAdapter = (MainGridViewAdapter) mGV.getAdapter();
		if (mAdapter == null) {
			mAdapter = new MainGridViewAdapter(this, imageRes);
			mGV.setAdapter(mAdapter);
		}
	}

	void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);

		ib.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PicsGridActivity.this.finish();
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent it = new Intent(this, SlidesShowActivity.class);
		// Only the tapped position is passed, under the key CurImg.
		it.putExtra("CurImg", position);

		startActivity(it);
	}

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			// A what of 1 is treated as a reply to parse; a parse failure is shown as a long toast
			// with the exception message.
			if (msg.what == 1) {
				try {
					String str = msg.getData().getString("result");

					mSPC = DataSingleton.getInstance().seriesMgr
							.getCurrentDetail().parsePicCate(str);
					refreshContent();
				} catch (Exception e) {
					Toast.makeText(PicsGridActivity.this.getApplicationContext(),
							e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			// Reached on success, on failure and for any other what, so the dialog opened in
			// startComm is dismissed in each case.
			PicsGridActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}

	}

	private void startComm() {

		showDialog(DIALOG_LOADING);

		CommTask task = new CommTask();

		Hashtable<String, String> params = new Hashtable<String, String>();

		// Ids travel as decimal strings, e.g. series 12 and category 3 become "12" and "3".
		params.put("id", seriesID + "");
		params.put("picclassid", cateID + "");

		task.commAsyncGet(getApplicationContext(),
				CommToolkit.ActPictureGrid, params, CommToolkit.LOCATION_TYPE_NONE);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_LOADING:
			LayoutInflater factory = LayoutInflater.from(this);
			final View loadingView = factory.inflate(R.layout.loading_dialog,
					null);

			dialog = new AlertDialog.Builder(this).setView(loadingView).create();

			break;
		}

		return dialog;
	}

	public class MainGridViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private Context mCtx = null;
		private String[] imageResourceArray;

		/**
		 * Parallel to imageResourceArray; a null entry draws the noimg placeholder until the
		 * loader fills it.
		 */
		private Drawable[] DrawableArray;

		int colNum;

		public MainGridViewAdapter(Context ctx, String[] pics) {
			mCtx = ctx;
			imageResourceArray = pics;
			DrawableArray = new Drawable[imageResourceArray.length];

			mInflater = LayoutInflater.from(mCtx);

			// The column count is fixed when the adapter is built: 8 in landscape, 5 otherwise.
			if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				colNum = 8;
			} else {
				colNum = 5;
			}

			mGV.setNumColumns(colNum);
		}

		public int getCount() {
			return imageResourceArray.length;
		}

		public Object getItem(int position) {
			return imageResourceArray[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused; each call inflates a new cell.
			View view = mInflater.inflate(R.layout.single_iv, null);

			ImageView iv = (ImageView) view.findViewById(R.id.iv_car);

			if (DrawableArray[position] != null) {
				iv.setImageDrawable(DrawableArray[position]);

			} else {
				iv.setImageResource(R.drawable.noimg);
			}

			// Start loading the thumbnails once, on the first rendered cell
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
	 * The flag is never reset, so one pass over all positions runs per activity. Positions that
	 * already have a drawable are skipped.
	 */
	private class UpdateIconRunnable implements Runnable {

		public void run() {

				Runnable r = new Runnable() {

					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				};

				try {
					int pos;
					// The count is read once, before the loop.
					int tar = mAdapter.getCount();
					String iconURL;
					Drawable drawable;

					for (pos = 0; pos < tar; pos++) {

						if (mAdapter.DrawableArray[pos] == null) {

							iconURL = (String) mAdapter.imageResourceArray[pos];

							drawable = LocalToolkit.GetDrawableFromURL(iconURL);

							if (drawable != null) {
								mAdapter.DrawableArray[pos] = drawable;

								// Refresh the grid every ten loaded images
								if (pos % 10 == 0)
									mHandler.post(r);
							}
						}
					}

					mHandler.post(r);

				} catch (Exception e) {
				}
		}

	}

	/**
	 * Nothing to do here after login.
	 */
	@Override
	public void onLoginSuccess() {
	}
}
