package com.meldebex.android.pad.ui.interfaces;

/**
 * Callback for double-click and single-tab-click events on a view.
 */
public interface OnMyEventListener {

	public void onDoubleClick();
	public void onSingleTabClick();
	
}
