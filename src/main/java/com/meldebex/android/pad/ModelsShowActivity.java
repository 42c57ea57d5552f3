/*
 * Shows the images of a list one at a time at full size, starting at the position given as CurImg.
 * onCreate takes the list from DataSingleton and sizes the flipper to it. Each move, by button or
 * swipe, updates iCurImg and starts an UpdateIconRunnable, which downloads that image on its own
 * thread and hands it to mVF through mHandler. The save button writes mCurDrawable, the loaded
 * image of the current position, to external storage. Single taps hide or show the top and bottom
 * bars.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.ExhibitionSet;
import com.meldebex.android.pad.ui.interfaces.OnMyEventListener;
import com.meldebex.android.pad.ui.views.CacheViewFlipper;

import java.util.ArrayList;

public class ModelsShowActivity extends MeldeBexActivity implements
		OnMyEventListener {
	CacheViewFlipper mVF;
	GestureDetector gestureDetector;
	View mBottomBar, mTopBar;
	
	Button bnLast,bnNext,bnSave;
	
	boolean showBar = true;

	ArrayList<ExhibitionSet.SingleExhibition.SingleAlbum.SingleImage> mPics;

	int iCurImg = 0;

	private static final int DIALOG_LOADING = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slides_show_activity);

		mVF = (CacheViewFlipper) findViewById(R.id.vf_pic);
		mBottomBar = findViewById(R.id.bottom_bar);
		
		bnLast=(Button)findViewById(R.id.bn_last);
		bnNext=(Button)findViewById(R.id.bn_next);
		bnSave=(Button)findViewById(R.id.bn_save);
		
		mTopBar = findViewById(R.id.top_bar);

		gestureDetector = new GestureDetector(new MyGestureListener(mVF, this));

		// Any exception while fetching the list closes the viewer before the flipper is sized from
		// it.
		try {
			mPics = DataSingleton.getInstance().getCurrentModelImages();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		mVF.Initialize(mPics.size());

		// A missing CurImg extra starts at the first image.
		iCurImg = getIntent().getIntExtra("CurImg", 0);

		bnLast.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPrevious();
			}
		});
		bnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showNext();
			}
		});
		bnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					String imgURL=mPics.get(iCurImg).mFullImgUrl;
					// lastIndexOf keeps the slash, so ".../x/b.jpg" gives "/b.jpg". The file
					// written is mCurDrawable, the current page's image; while it loads, or after
					// it failed, there is none and the error is shown.
					String filename=imgURL.substring(imgURL.lastIndexOf("/"));
					// For "/b.jpg" the path becomes the external storage root followed by
					// /MeldeBex//b.jpg.
					String path=Environment.getExternalStorageDirectory()+"/MeldeBex/"+filename;
					LocalToolkit.StoreDrawable(mCurDrawable, path);
					
					Toast.makeText(ModelsShowActivity.this, getResources().getString(R.string.save_success) + "\n" + path, Toast.LENGTH_LONG).show();
				}
				catch(Exception e)
				{
					Toast.makeText(ModelsShowActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		
		setBackClickListener();

		startComm();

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

	public void startComm() {
		try {
			// The first load follows the same steps as a move: dialog first, then a thread for the
			// image at iCurImg.
			showDialog(DIALOG_LOADING);
			new Thread(new UpdateIconRunnable()).start();
		} catch (Exception e) {
		}
	}

	public void refreshContent() {

	}

	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		private OnMyEventListener mOSTL;

		/**
		 * vg is not kept; the listener passed in, here the activity, only receives double taps.
		 */
		public MyGestureListener(ViewFlipper vg, OnMyEventListener listener) {
			mOSTL = listener;
		}

		/*
		 * 用户按下触摸屏、快速移动后松开即快速滑动，由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE,
		 * 1个ACTION_UP触发 e1：第1个ACTION_DOWN MotionEvent e2：最后一个ACTION_MOVE
		 * MotionEvent velocityX：X轴上的移动速度，像素/秒 velocityY：Y轴上的移动速度，像素/秒
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A swipe from x 400 to x 250 spans 150 px, over 100; with vertical drift under 200
			// and an x speed above 100 px/s, this leftward swipe shows the next image and a
			// rightward one the previous. Both branches return false.
			if (Math.abs(e1.getX() - e2.getX()) > 100
					&& // 第一次的点击初始坐标与move最后的一次的坐标实际差大于100
					Math.abs(e1.getY() - e2.getY()) < 200
					&& Math.abs(velocityX) > 100) { // x轴的移动速度要大于100
				if (e1.getX() > e2.getX()) {
					showNext();
				} else {
					showPrevious();
				}
				return false;
			}
			return false;
		}

		/*
		 * 用户单击确认，即单击并且不是双击才执行
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Shares showBar with onSingleTapClick, so both toggles keep the bars and the flag in
			// step.
			if (showBar) {
				mTopBar.setVisibility(View.GONE);
				mBottomBar.setVisibility(View.GONE);
			} else {
				mTopBar.setVisibility(View.VISIBLE);
				mBottomBar.setVisibility(View.VISIBLE);
			}
			showBar = !showBar;
			return false;
		}

		/*
		 * 用户双击，由2次onSingleTapUp触发
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The activity's onDoubleClick is empty, so a double tap has no effect.
			if (mOSTL != null)
				mOSTL.onDoubleClick();
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed reach the activity and all go to the detector, which calls
		// MyGestureListener.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onDoubleClick() {
	}

	@Override
	public void onSingleTapClick() {
		if (showBar) {
			mTopBar.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
		} else {
			mTopBar.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
		}
		showBar = !showBar;
	}

	public void showNext() {
		// Stops at the last index, e.g. index 4 of 5 images; clearing mCurDrawable keeps save from
		// writing the image just left.
		if (iCurImg < mPics.size() - 1) {
			iCurImg++;
			mCurDrawable = null;
			try {
				// Every move starts its own thread, and the latest move's runnable removes the dialog.
				showDialog(DIALOG_LOADING);
				new Thread(new UpdateIconRunnable()).start();
			} catch (Exception e) {
			}
		}
	}

	public void showPrevious() {
		// Index 0 is the lower bound; like showNext, it clears the drawable that save would use
		// before loading.
		if (iCurImg > 0) {
			iCurImg--;
			mCurDrawable = null;
			try {
				showDialog(DIALOG_LOADING);
				new Thread(new UpdateIconRunnable()).start();
			} catch (Exception e) {
			}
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
			break;
		}
		return dialog;
	}

	private Drawable mCurDrawable = null;

	// loads the full image of the page current when it starts in the background and shows it on
	// the UI thread
	private class UpdateIconRunnable implements Runnable {
		/**
		 * Set when the runnable is built on the UI thread, so a later move cannot change which
		 * image this thread loads.
		 */
		private final int idx = iCurImg;
		private Drawable drawable;

		public void run() {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// A load overtaken by a later move changes nothing; a failed one shows an
					// error.
					if (idx != iCurImg)
						return;
					if (drawable == null)
						Toast.makeText(ModelsShowActivity.this, R.string.error_occured, Toast.LENGTH_LONG).show();
					mCurDrawable = drawable;
					mVF.setPageNo(idx, drawable);
					removeDialog(DIALOG_LOADING);
				}
			};

			try {
				String iconURL = mPics.get(idx).mFullImgUrl;
				// A download exception leaves drawable null; the result is posted either way, so
				// the UI side can report the failure.
				drawable = LocalToolkit.GetDrawableFromURL(iconURL);
			} catch (Exception e) {
			}
			mHandler.post(r);
		}
	}

	@Override
	public void onLoginSuccess() {

	}

	/**
	 * Built with the activity on the UI thread, so posted runnables update the flipper and dialogs
	 * there.
	 */
	private final Handler mHandler = new Handler();

}
