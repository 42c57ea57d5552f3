/*
 * Wraps one named private SharedPreferences file for typed reads and writes of boolean, String,
 * long and float values. Each call looks the file up again by the name given at construction, and
 * each setter commits before returning.
 */
package com.meldebex.android.pad.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
	private Context mCtx = null;
	private String prefName = null;
	
	public ConfigManager(Context ctx, String pName){
		// The assert only runs when assertions are enabled, so otherwise a null context shows up
		// at the first read or write.
		assert ctx != null;
		prefName = pName;
		mCtx = ctx;
	}
	public void setFieldValue(String fieldname, boolean bval) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// commit() writes on the calling thread and its success flag is discarded.
		sp.edit().putBoolean(fieldname, bval).commit();
	}
	public boolean getBoolean(String fieldname,boolean def) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getBoolean(fieldname, def);
	}
	public void setFieldValue(String fieldname, String sval) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		sp.edit().putString(fieldname, sval).commit();
	}
	public String getString(String fieldname,String def) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getString(fieldname, def);
	}
	public void setFieldValue(String fieldname, long lval) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		sp.edit().putLong(fieldname, lval).commit();
	}
	public long getLong(String fieldname, long def) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getLong(fieldname, def);
	}
	/**
	 * The double is narrowed to float before storing, so it must be read back with getFloat; for
	 * example 0.1 comes back as 0.1f, not the original double.
	 */
	public void setFieldValue(String fieldname, double dval) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		sp.edit().putFloat(fieldname, (float) dval).commit();
	}
	public float getFloat(String fieldname, float def) {
		SharedPreferences sp = mCtx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getFloat(fieldname, def);
	}
}
