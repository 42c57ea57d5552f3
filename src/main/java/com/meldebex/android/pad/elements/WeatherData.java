/*
 * Parses weather JSON text in two ways. An area list goes into an ID-to-name map kept sorted by
 * ID, and a flat record goes into a string map through the inner SingleWeatherData.
 * parseWeatherArea replaces wAreas on each call, while parseWeatherData returns a new record each
 * time.
 */
package com.meldebex.android.pad.elements;

import com.meldebex.android.pad.datamanagers.MBrandManager;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherData {
	// area id => area name
	public TreeMap<Integer,String> wAreas = new TreeMap<>();

	public void parseWeatherArea(String text)
			throws Exception{
		// The map is cleared first, so a parse that throws partway leaves only the areas read so
		// far.
		wAreas.clear();
		JSONObject jo = new JSONObject(text);
		// areas are grouped by initial letter, upper or lower case
		String al; JSONObject sjo;
		int i,c = MBrandManager.alphabeta.length;
		for(i = 0;i < c;i++){
			al = MBrandManager.alphabeta[i];
			sjo = null;
			// Each key from MBrandManager.alphabeta is tried as given, then lower-cased, and a
			// group found under neither form is skipped.
			try{
				sjo = jo.getJSONObject(al);
			}catch(JSONException e){
			}
			if(sjo==null){
				try{
					sjo = jo.getJSONObject(al.toLowerCase());
				}catch(JSONException e){
				}
			}
			if(sjo!=null){
				Iterator<String> iter = sjo.keys();
				while(iter.hasNext()){
					// Group keys must be numeric strings, since Integer.parseInt throws on any
					// other key and ends the parse. An ID found in two groups keeps the later
					// name.
					int id = Integer.parseInt(iter.next());
					String nm = sjo.getString(""+id);
					wAreas.put(id, nm);
				}
			}
		}
		
	}
	
	public SingleWeatherData 
	parseWeatherData(String text) throws Exception{
		SingleWeatherData swd = new SingleWeatherData();
		JSONObject jo = new JSONObject(text);
		swd.fillDataFromJSON(jo);
		return swd;
	}
	
	/*********************************************
	 * SingleWeatherData
	 *********************************************/
	public class SingleWeatherData implements IJSONData{
		// prop => val
		public Hashtable<String, String> mValues = new Hashtable<>();

		@Override
		public void fillDataFromJSON(JSONObject json) throws Exception {
			// Clearing first keeps values from an earlier fill from lingering.
			mValues.clear();
			Iterator<String> iter = json.keys();
			while(iter.hasNext()){
				String id = iter.next();
				String val = json.getString(id);
				mValues.put(id, val);
			}
			
		}
	}
}
