/*
 * Contract for objects that fill their fields from a JSONObject, possibly throwing.
 */
package com.meldebex.android.pad.elements.interfaces;

import org.json.JSONObject;

public interface IJSONData {

	public void fillDataFromJSON(JSONObject json) throws Exception;
}
