/*
 * Contract for items that build their own row view, given a click listener.
 */
package com.meldebex.android.pad.elements.interfaces;

import android.content.Context;
import android.view.View;

public interface IElement {
	
	public View getView(Context ctx,View.OnClickListener l);
}
