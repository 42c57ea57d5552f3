/*
 * Lifecycle contract: Initialize with a Context, Destruct to release resources.
 */
package com.meldebex.android.pad.datamanagers;

import android.content.Context;

public interface IManager {
	public void Initialize(Context ctx);

	public void Destruct();
}
