/*
 * Contract for views filled from IElement items, a tips string and a shared listener.
 */
package com.meldebex.android.pad.ui.interfaces;

import android.view.View;

import com.meldebex.android.pad.elements.interfaces.IElement;

import java.util.ArrayList;

public interface IRoundView {

	public void fillView(ArrayList<IElement> se,String tips,View.OnClickListener l);
	
}
