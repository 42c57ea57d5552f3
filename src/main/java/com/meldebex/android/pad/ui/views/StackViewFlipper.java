/*
 * A ViewFlipper used as a stack: pushView adds a view on top and shows it; popView shows the view
 * below, removes the top, and always keeps the last remaining view.
 */
package com.meldebex.android.pad.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

public class StackViewFlipper extends ViewFlipper {

	public StackViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StackViewFlipper(Context context) {
		super(context);
	}
	
	public void pushView(View v)
	{
		addView(v);
		setDisplayedChild(getChildCount()-1);
	}
	
	public void popView()
	{
		if(getChildCount()>1)
		{
			setDisplayedChild(getChildCount()-2);
			removeViewAt(getChildCount()-1);
		}
	}
}
