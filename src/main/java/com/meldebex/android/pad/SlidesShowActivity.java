/*
 * Shows the pictures of the current picture category one at a time and fetches each full-size
 * picture on a background thread. onCreate reads the picture list from DataSingleton (finishing if
 * that throws), sizes the CacheViewFlipper, takes the start index from the "CurImg" extra, wires
 * the buttons and starts the first load. The buttons and horizontal flings move iCurImg by one and
 * start a new load behind a loading dialog. Each load posts its result back through mHandler and
 * applies it only if the index has not moved meanwhile. Single taps toggle both bars, and the save
 * button writes mCurDrawable to external storage.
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
import com.meldebex.android.pad.elements.SinglePicCateDetail;
import com.meldebex.android.pad.ui.interfaces.OnMyEventListener;
import com.meldebex.android.pad.ui.views.CacheViewFlipper;

import java.util.ArrayList;

public class SlidesShowActivity extends MeldeBexActivity implements OnMyEventListener
{
	/**
	 * Sized to the picture count in onCreate; each page is filled later through setPageNo once its
	 * load finishes.
	 */
	CacheViewFlipper mVF;
	
	View mBottomBar;
	Button bnLast;
	Button bnNext;
	Button bnSave;
	
	View mTopBar;
	GestureDetector gestureDetector;
	/**
	 * True while the top and bottom bars are visible; each single tap flips it together with their
	 * visibility.
	 */
	boolean showBar = true;
	
	/**
	 * Picture list of the current category, read once in onCreate; its size bounds the index
	 * moves.
	 */
	ArrayList<SinglePicCateDetail.SinglePicture> mPics;
	/**
	 * Index of the shown picture; showNext and showPrevious only move it within 0..mPics.size()-1.
	 */
	int iCurImg = 0;
	
	private static final int DIALOG_LOADING = 1;
	
	/**
	 * Built when the activity is constructed on the UI thread, so runnables posted to it run there
	 * and may touch views.
	 */
	private final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.slides_show_activity);
		
		mVF = (CacheViewFlipper) findViewById(R.id.vf_pic);
		mBottomBar = findViewById(R.id.bottom_bar);
		bnLast = (Button) findViewById(R.id.bn_last);
		bnNext = (Button) findViewById(R.id.bn_next);
		bnSave = (Button) findViewById(R.id.bn_save);
		
		mTopBar = findViewById(R.id.top_bar);
		
		// onTouchEvent forwards every touch to this detector, which turns them into fling, tap and
		// double-tap callbacks.
		gestureDetector = new GestureDetector(new MyGestureListener(mVF, this));
		
		try
		{
			// If any step of this chain throws, the activity finishes, and the return keeps the
			// code below from using a null mPics.
			mPics = DataSingleton.getInstance(this).seriesMgr
					.getCurrentDetail().getCurrentPicCate().mItems;
		} catch (Exception e)
		{
			e.printStackTrace();
			this.finish();
			return;
		}
		
		// Must run before any load completes, since setPageNo addresses pages by index.
		mVF.Initialize(mPics.size());
		
		// Defaults to 0; it is read before startComm so that the first load fetches this picture.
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
					String imgURL = mPics.get(iCurImg).bigImg;
					// The name keeps its leading slash, so ".../a/b.jpg" gives "/b.jpg" and the
					// path ends in "/MeldeBex//b.jpg".
					String filename = imgURL.substring(imgURL
							.lastIndexOf("/"));
					String path = Environment.getExternalStorageDirectory()
							+ "/MeldeBex/" + filename;
					// Saves the current page's picture; while it loads, or after it failed, there is
					// none and the error is shown.
					LocalToolkit.StoreDrawable(mCurDrawable, path);
					
					// The toast names the full path the file was written to.
					Toast.makeText(
							SlidesShowActivity.this,
							getResources().getString(R.string.save_success)
									+ "\n" + path, Toast.LENGTH_LONG)
							.show();
				} catch (Exception e)
				{
					// Any failure, from building the path or from StoreDrawable, is shown as the
					// exception text.
					Toast.makeText(SlidesShowActivity.this, e.toString(),
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		
		setBackClickListener();
		// Runs last, after iCurImg is set, because the load captures the index when it is created.
		startComm();
	}
	
	void setBackClickListener()
	{
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SlidesShowActivity.this.finish();
			}
		});
	}
	
	public void startComm()
	{
		try
		{
			// The loading dialog is removed by the runnable the load posts back, whether or not
			// the fetch succeeded.
			showDialog(DIALOG_LOADING);
			new Thread(new UpdateIconRunnable()).start();
		} catch (Exception e)
		{}
	}
	
	public void refreshContent()
	{}
	
	private Drawable mCurDrawable = null;
	
	/**
	 * Fetches the picture at idx, the index current when the load started, off the UI thread. The
	 * view update and dialog removal are posted to mHandler, which was created on the UI thread. A
	 * load overtaken by a later move changes nothing; a failed one shows an error.
	 */
	private class UpdateIconRunnable implements Runnable
	{
		/**
		 * Captured when the runnable is constructed, that is right after showNext, showPrevious or
		 * onCreate has set iCurImg.
		 */
		private final int idx = iCurImg;
		/**
		 * Stays null when the fetch throws, which the posted code reports as an error.
		 */
		private Drawable drawable;
		
		@Override
		public void run()
		{
			// Initialize a new Runnable
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					// Example: the user moves from 2 to 3 to 4 quickly; the load for 3 ends while
					// iCurImg is 4, so it returns here and the dialog stays until the load for 4
					// posts.
					if (idx != iCurImg)
						return;
					if (drawable == null)
						Toast.makeText(SlidesShowActivity.this, R.string.error_occured,
								Toast.LENGTH_LONG).show();
					// Stored here, so the save button sees the picture this page shows.
					mCurDrawable = drawable;
					mVF.setPageNo(idx, drawable);
					removeDialog(DIALOG_LOADING);
				}
			};
			
			try
			{
				// Exceptions are swallowed so that the result is still posted and the dialog is
				// still removed.
				drawable = LocalToolkit
						.GetDrawableFromURL(mPics.get(idx).bigImg);
			} catch (Exception e)
			{}
			// Use the post(Runnable) method to execute the first
			// Runnable
			// on the message queue of the UI thread
			mHandler.post(r);
		}
	}
	
	@Override
	public void onLoginSuccess()
	{}
	
	@Override
	public void onDoubleClick()
	{
	}
	
	@Override
	public void onSingleTapClick()
	{
		// Does the same bar toggle as the gesture listener's single-tap handler.
		if (showBar)
		{
			mTopBar.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
		} else
		{
			mTopBar.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
		}
		showBar = !showBar;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}
	
	public void showNext()
	{
		// At the last picture nothing happens and no dialog is shown.
		if (iCurImg < mPics.size() - 1)
		{
			iCurImg++;
			// Cleared so that saving right after a move cannot store the previous picture; until
			// the new load arrives, saving fails.
			mCurDrawable = null;
			
			try
			{
				showDialog(DIALOG_LOADING);
				new Thread(new UpdateIconRunnable()).start();
			} catch (Exception e)
			{}
		}
	}
	
	public void showPrevious()
	{
		// At the first picture nothing happens.
		if (iCurImg > 0)
		{
			iCurImg--;
			mCurDrawable = null;
			
			try
			{
				showDialog(DIALOG_LOADING);
				new Thread(new UpdateIconRunnable()).start();
			} catch (Exception e)
			{}
		}
	}
	
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private OnMyEventListener mOSTL;
		
		/**
		 * vg is not kept; only the listener is stored.
		 */
		public MyGestureListener(ViewFlipper vg, OnMyEventListener l)
		{
			mOSTL = l;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			// A fling counts when the horizontal travel exceeds 100 px, the vertical travel stays
			// under 200 px and the horizontal speed exceeds 100 px/s. Example: a swipe from x=500
			// to x=300 travels 200 px leftward, so showNext runs.
			if (Math.abs(e1.getX() - e2.getX()) > 100
					&& Math.abs(e1.getY() - e2.getY()) < 200
					&& Math.abs(velocityX) > 100)
			{
				if (e1.getX() > e2.getX())
				{
					showNext();
				} else
				{
					showPrevious();
				}
			}
			
			// Returns false in every case, including after a page move.
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (showBar)
			{
				mTopBar.setVisibility(View.GONE);
				mBottomBar.setVisibility(View.GONE);
			} else
			{
				mTopBar.setVisibility(View.VISIBLE);
				mBottomBar.setVisibility(View.VISIBLE);
			}
			showBar = !showBar;
			return false;
		}
		
		/**
		 * Overrides SimpleOnGestureListener.onDoubleTap even without the annotation, and forwards
		 * to the listener given in onCreate, the activity itself.
		 */
		public boolean onDoubleTap(MotionEvent e)
		{
			if (mOSTL != null)
				mOSTL.onDoubleClick();
			return false;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Only DIALOG_LOADING builds a dialog; any other id returns null.
		switch (id)
		{
			case DIALOG_LOADING:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				final View loadingView = factory.inflate(
						R.layout.loading_dialog, null);
				dialog = new AlertDialog.Builder(this).setView(loadingView)
						.create();
				return dialog;
			}
		}
		return null;
		
	}
}
