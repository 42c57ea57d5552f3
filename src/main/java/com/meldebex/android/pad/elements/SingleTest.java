/*
 * Element whose view is a fresh inflation of the single_test layout, ignoring the click listener.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.view.View;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.interfaces.IElement;

public class SingleTest implements IElement{

	@Override
	public View getView(Context ctx,View.OnClickListener l) {
		View rootView = View.inflate(ctx, R.layout.single_test, null);
		return rootView;
	}


}
