/*
 * Lifecycle stubs only: Initialize and Destruct do nothing.
 */
package com.meldebex.android.pad.datamanagers;

import android.content.Context;

public class MNewsManager implements IManager {

	@Override
	public void Initialize(Context ctx) {
		
	}

	@Override
	public void Destruct() {
		
	}
}
