package com.meldebex.android.pad.ui.interfaces;

/**
 * Callback for double-click and single-tap-click events on a view.
 */
public interface OnMyEventListener {

	public void onDoubleClick();
	public void onSingleTapClick();
	
}
