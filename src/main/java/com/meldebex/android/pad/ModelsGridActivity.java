/*
 * Shows one page of an album's images as a thumbnail grid and opens the tapped image full size.
 * onCreate reads the album and page from the intent and wires the paging buttons, then startComm
 * requests that page. CommTask parses the reply into mSIList, and refreshContent passes its URLs
 * to a MainGridViewAdapter. The adapter's first getView starts one UpdateIconRunnable thread,
 * which downloads thumbnails into the adapter's Drawable array and posts a redraw through mHandler
 * after each thumbnail it gets. Paging never reloads in place: it starts a fresh instance for the
 * neighbouring page and finishes this one.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.ExhibitionSet;

import java.util.ArrayList;
import java.util.Hashtable;

public class ModelsGridActivity extends MeldeBexActivity implements
		AdapterView.OnItemClickListener {
	private View mTopBar;
	private View mBottomBar;
	private GridView mGV;
	MainGridViewAdapter mAdapter;

	/**
	 * Images of the loaded page, null until CommTask parses a reply; its order matches the grid's
	 * positions, so a tap's position indexes it directly.
	 */
	private ArrayList<ExhibitionSet.SingleExhibition.SingleAlbum.SingleImage> mSIList;

	private static final int DIALOG_LOADING = 1;

	private static final int DIALOG_NO_INFO = 3;

	private int albumID = -1;
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.models_grid_activity);
		mGV = (GridView) findViewById(R.id.gv_pics);

		mGV.setOnItemClickListener(this);

		mTopBar = findViewById(R.id.top_bar);

		mBottomBar = findViewById(R.id.bottom_page_bar);

		albumID = getIntent().getIntExtra("AlbumID", -1);

		page = getIntent().getIntExtra("page", -1);

		// A missing AlbumID or page extra leaves -1, and the activity closes before any listener
		// is set or request is sent.
		if (albumID == -1 || page == -1) {
			finish();
			return;
		}

		setBackClickListener();

		Button ppg = (Button) mBottomBar.findViewById(R.id.bn_last);
		ppg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page 1 has no predecessor, so the button does nothing there; from page 3 it
				// opens a new instance for page 2 and finishes this one.
				if (page > 1) {
					Intent it = new Intent(ModelsGridActivity.this,
							ModelsGridActivity.class);
					it.putExtra("page", page - 1);
					it.putExtra("AlbumID", albumID);
					startActivity(it);
					finish();
				}
			}
		});

		Button npg = (Button) mBottomBar.findViewById(R.id.bn_next);
		npg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// a full page holds 10 images; fewer, or none loaded, means this is the last page
				if (mAdapter != null && mAdapter.getCount() >= 10) {
					Intent it = new Intent(ModelsGridActivity.this,
							ModelsGridActivity.class);
					it.putExtra("page", page + 1);
					it.putExtra("AlbumID", albumID);
					startActivity(it);
					finish();
				}
			}
		});

		TextView tvpg = (TextView) mBottomBar.findViewById(R.id.tv_page);
		tvpg.setText(String.valueOf(page));

		startComm();
	}

	@Override
	public void onLoginSuccess() {

	}

	private void refreshContent() {
		int len = mSIList.size();
		String[] imgs = new String[len];
		for (int i = 0; i < len; i++)
			imgs[i] = mSIList.get(i).mUrl;
		setTopTitle(getResources().getString(R.string.imagelist_title));
		fillGridView(imgs);
	}

	/**
	 * The adapter is created only when the grid has none; if one is already attached it is kept,
	 * and imageRes is not used.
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
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent it = new Intent(this, ModelsShowActivity.class);
		// The whole list reaches the viewer through DataSingleton; only the tapped position
		// travels in the intent.
		DataSingleton.getInstance().mImgList = mSIList;
		it.putExtra("CurImg", position);
		startActivity(it);
	}

	private void startComm() {
		// CommTask.handleMessage removes this dialog for every message it gets, whatever the reply
		// holds.
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("id", String.valueOf(albumID));
		params.put("page", String.valueOf(page));
		task.commAsyncGet(getApplicationContext(), CommToolkit.APIUrlPlus,
				CommToolkit.ActPhotoList, params, CommToolkit.LOCATION_TYPE_NONE);
	}

	private class CommTask extends CommToolkit {

		@Override
		public boolean handleMessage(Message msg) {
			// Only what 1 counts as a reply; any other value closes the loading dialog and leaves
			// the grid empty.
			if (msg.what == 1) {
				try {
					String str = msg.getData().getString("result");

					// A reply that fillContent cannot parse, or one that makes refreshContent
					// throw, shows the no-information dialog, whose button and cancel both close
					// the activity.
					mSIList = ExhibitionSet.SingleExhibition.SingleAlbum.fillContent(str);
					refreshContent();
				} catch (Exception e) {
					showDialog(DIALOG_NO_INFO);
				}
			}

			removeDialog(DIALOG_LOADING);
			return false;
		}

	}

	// downloads the missing thumbnails in the background and refreshes the grid after each one
	private class UpdateIconRunnable implements Runnable {
		public void run() {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
				
			};
			
			try {
				// Each position whose drawable is still null is fetched in turn; a null result
				// keeps the placeholder, as this thread runs once per activity.
				int tar = mAdapter.getCount();
				for (int pos = 0; pos < tar; pos++) {
					if (mAdapter.DrawableArray[pos] == null) {
						String iconURL = mAdapter.imageResourceArray[pos];
						Drawable drawable = LocalToolkit.GetDrawableFromURL(iconURL);
						if (drawable != null) {
							mAdapter.DrawableArray[pos] = drawable;
							// The drawable is stored before the post, so the redraw on the UI
							// thread sees it; an exception ends the remaining downloads without
							// notice.
							mHandler.post(r);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public class MainGridViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mCtx = null;

		private String[] imageResourceArray;
		/**
		 * Parallel to imageResourceArray: slot i holds the thumbnail of URL i, or null until it is
		 * downloaded.
		 */
		private Drawable[] DrawableArray;

		int colNum;

		public MainGridViewAdapter(Context ctx, String[] pics) {
			mCtx = ctx;
			imageResourceArray = pics;
			DrawableArray = new Drawable[imageResourceArray.length];
			mInflater = LayoutInflater.from(mCtx);
			// Five columns in landscape, three otherwise; the constructor sets this on mGV itself,
			// so the grid must already be found.
			if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				colNum = 5;
			} else {
				colNum = 3;
			}
			mGV.setNumColumns(colNum);
		}

		@Override
		public int getCount() {
			return imageResourceArray.length;
		}

		@Override
		public Object getItem(int position) {
			return imageResourceArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = mInflater.inflate(R.layout.single_large_iv, null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_car);

			if (DrawableArray[position] != null) {
				iv.setImageDrawable(DrawableArray[position]);
			} else {
				iv.setImageResource(R.drawable.noimg);
			}

			// The first call starts the download thread; the flag lives on the activity, so later
			// calls and redraws never start another.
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

	private boolean isIconThreadStarted = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case DIALOG_LOADING:
			LayoutInflater li = LayoutInflater.from(this);
			View loadingView = li.inflate(R.layout.loading_dialog, null);
			dialog = new AlertDialog.Builder(this).setView(loadingView).create();
			break;
		case DIALOG_NO_INFO:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.hint_string)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.error_no_content)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Created while the activity is built on the UI thread, so runnables posted from the download
	 * thread run there.
	 */
	private final Handler mHandler = new Handler();
}
