/*
 * A ViewFlipper whose pages are empty ImageViews made up front; the caller supplies each page's
 * image as it moves there, and only the current and previously shown pages keep a drawable.
 * Initialize must run first, since setPageNo accepts only numbers below the child count.
 * showNext(Drawable) and showPrevious(Drawable) go through setPageNo, then tell the listener the
 * current page even when the move was refused.
 */
package com.meldebex.android.pad.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.meldebex.android.pad.R;

public class CacheViewFlipper extends ViewFlipper {
	private int TotalNum;
	Context mContext;
	MediaPlayer mediaPlayer;
	/**
	 * -1 means no page shown yet; the first setPageNo(0) slides left because -1 is not greater
	 * than 0.
	 */
	int mPageNo = -1;
	/**
	 * Page whose drawable is released on the next successful move.
	 */
	int mLastPageNo = -1;
	boolean bPlayMedia = false;
	
	public CacheViewFlipper(Context context) {
		super(context);
		mContext = context;
		
		setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_in)); 
		setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_out));
	}
	public CacheViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Adds one empty ImageView per page; each stays blank until setPageNo gives it a drawable.
	 */
	public void Initialize(int NTotal)
	{
		TotalNum = NTotal;
		
		for(int i=0; i<TotalNum; i++)
		{
			ImageView iv = new ImageView(mContext);
			addView(iv);
		}
	}
	
	public int getMaxPageNo()
	{
		// Returns -1 before Initialize has run.
		return TotalNum-1;
	}
	
	/**
	 * The inherited no-argument version is replaced with a no-op, so paging only happens with a
	 * drawable.
	 */
	public void showNext()
	{
	}
	
	public void showNext(Drawable drawable)
	{
		setPageNo(mPageNo+1, drawable);
		
		if( mOPCL != null )
			mOPCL.OnPageChanged(mPageNo);
	}
	
	public void showPrevious()
	{

	}
	
	public void showPrevious(Drawable drawable)
	{
		setPageNo(mPageNo-1, drawable);
		
		if( mOPCL != null )
			mOPCL.OnPageChanged(mPageNo);
	}
	
	public void setPageNo(int no, final Drawable drawable)
	{
		// Example: with 5 pages on page 4, showNext asks for 5, fails the bound, and nothing
		// changes.
		if( no != mPageNo && no >= 0 && no < getChildCount() )
		{
			if( mPageNo > no )
			{
				setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_in)); 
				setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_right_out));
			}
			else
			{
				setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_in)); 
				setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_left_out));
			}
			
			// Clears the page from two moves back, so at most two pages hold images.
			if(mLastPageNo>=0 && mLastPageNo <= getMaxPageNo())
			{((ImageView)getChildAt(mLastPageNo)).setImageDrawable(null);}
			mLastPageNo = mPageNo;
			mPageNo = no;

			((ImageView)getChildAt(mPageNo)).setImageDrawable(drawable);
			setDisplayedChild(mPageNo);
		}
	}
	
	OnPageChangedListener mOPCL;
	
	public abstract class OnPageChangedListener
	{
		public abstract void OnPageChanged(int NPage); 
	}

	public void setOnPageChangedListener(OnPageChangedListener OPCL)
	{
		mOPCL = OPCL;
	}
	
	public int getPageNo()
	{
		return mPageNo;
	}
}
