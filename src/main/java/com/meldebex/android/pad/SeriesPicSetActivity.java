/*
 * Lists the picture categories of one series. It uses the same launch check and loading-dialog
 * request as its sibling screens. The response is parsed through the series detail currently held
 * by DataSingleton's series manager, then copied into the ArrayAdapter. Tapping a category opens
 * PicsGridActivity with the series and category ids. Category icons are fetched by a background
 * thread that getView starts while isIconThreadStarted is false. That thread downloads each
 * missing drawable, stores it on its item and posts notifyDataSetChanged through mHandler so the
 * list redraws on the UI thread. The isIconThreadStarted flag is shared between getView and that
 * thread.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.SeriesPicSet;

import java.util.Hashtable;

public class SeriesPicSetActivity extends MeldeBexActivity {
	private static final int DIALOG_LOADING = 1;
	private int mSeriesID;
	private SeriesPicSet mSPS;
	private View mTopBar;
	ListView mLV;
	PicListAdapter mAdapter;
	/**
	 * Set by getView just before the icon thread starts and cleared by the thread when its pass
	 * ends, so getView does not start a second pass while one is running.
	 */
	private boolean isIconThreadStarted = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread where the adapter may be touched.
	 */
	private final Handler mHandler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_picset_activity);

		mSeriesID = getIntent().getIntExtra("SeriesID", -1);
		if (mSeriesID == -1) {
			finish();
			return;
		}

		mLV = (ListView) findViewById(R.id.lv_pic_cates);
		mAdapter = new PicListAdapter(this);
		mLV.setAdapter(mAdapter);
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Any exception thrown while building or starting the intent is ignored, and the
				// click then does nothing.
				try {
					Intent it = new Intent(SeriesPicSetActivity.this, PicsGridActivity.class);
					it.putExtra("SeriesID", mSPS.serieID);
					it.putExtra("CateID", mAdapter.getItem(arg2).mID);
					startActivity(it);
				} catch (Exception e) {
					;
				}
			}
		});
		
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		
		startComm();

	}
	
    private void refreshContent() {
    	fillPicList(mSPS);
    	setTopTitle(mSPS.serieName);
    }

    void fillPicList(SeriesPicSet sps) {
    	// Cleared first so the adapter holds exactly the categories just parsed, with no entries
    	// left from an earlier load.
    	mAdapter.clear();
        int sz = sps.mPicCate.size();
        for (int i=0; i<sz; i++) {
            mAdapter.add((SeriesPicSet.SinglePicCate) sps.mPicCate.get(i));
        }
        mAdapter.notifyDataSetChanged();
    }

    void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void startComm() {
		SeriesPicSetActivity.this.showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();

		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("id", mSeriesID+"");
		task.commAsyncGet(getApplicationContext(),CommToolkit.ActSeriesPicCate,params,
				CommToolkit.LOCATION_TYPE_NONE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_LOADING:
			View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
			dialog = new AlertDialog.Builder(this)
			.setView(loadingView)
			.create();
			return dialog;
		}
		return null;
	}

	@Override
	public void onLoginSuccess() {

	}

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 1) {
				String str;

				try {
					str = msg.getData().getString("result");
					// Parsing depends on the series manager already holding a current detail. A
					// null detail or a bad result string ends in the toast below, and the list
					// stays empty.
					mSPS = DataSingleton.getInstance().seriesMgr.getCurrentDetail().parsePicSet(str);
					refreshContent();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}

			}

			SeriesPicSetActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}

	}

	class PicListAdapter extends ArrayAdapter<SeriesPicSet.SinglePicCate> {
		private LayoutInflater mInflater = null;
		private Context mContext = null;

		public PicListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SeriesPicSet.SinglePicCate item = getItem(position);
			// Passes null instead of convertView, so each row is built anew and shows the item's
			// iconD as it is at that moment.
			View view = item.getView(mContext, null);
			// Icons are loaded lazily by a single background thread
			if (!isIconThreadStarted) {
				// Set before the thread starts so further getView calls in the same layout pass
				// see it and skip starting another thread.
				isIconThreadStarted = true;
				try {
					// If starting the thread throws, the flag stays true and getView starts no
					// further icon thread.
					new Thread(new UpdateIconRunnable()).start();
				} catch (Exception e) {
					;
				}
			}
			return view;
		}
	}

	/**
	 * Makes one pass over the adapter and downloads icons only for items whose iconD is still
	 * null. Each download that returns a drawable posts the shared refresh runnable, so three new
	 * icons cause three redraws.
	 */
	private class UpdateIconRunnable implements Runnable {

		@Override
		public void run() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			};
			try {
				// The count is read once. If the adapter is cleared during the pass, getItem
				// throws, the catch below ends the pass, and items added after the read wait for a
				// later pass.
				int tar = mAdapter.getCount();
				for (int pos = 0; pos < tar; pos++) {
					if (((SeriesPicSet.SinglePicCate) mAdapter.getItem(pos)).iconD == null) {
						String iconURL = ((SeriesPicSet.SinglePicCate) mAdapter.getItem(pos)).mImg;
						Drawable drawable = LocalToolkit.GetDrawableFromURL(iconURL);
						if (drawable != null) {
							((SeriesPicSet.SinglePicCate) mAdapter.getItem(pos)).iconD = drawable;
							mHandler.post(r);
						}
					}
				}
			} catch (Exception e) {
				;
			}
			// Runs even after an exception, so the next getView starts a new pass that retries
			// every item still lacking an icon.
			isIconThreadStarted = false;
		}
	}

}
