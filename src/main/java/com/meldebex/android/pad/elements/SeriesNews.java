/*
 * Holds news items parsed from a JSON array in one of two entry formats, story or news tab. An
 * entry whose fields fail to parse is skipped.
 */
package com.meldebex.android.pad.elements;

import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesNews implements IJSONData {

	public ArrayList<SingleNews> mNews=new ArrayList<SingleNews>();
	
	public void fillDataFromJSON(JSONObject obj)throws Exception
	{
	}
	public void fillDataFromJSONArray(JSONArray obj)throws Exception
	{
		mNews.clear();
		int cnt=obj.length();
		for(int i=0;i<cnt;i++)
		{
			// This read sits outside the try, so a non-object element throws out of the method and
			// leaves the list partly filled.
			JSONObject item=obj.getJSONObject(i);
			SingleNews sgn=new SingleNews();
			try{
				sgn.fillDataFromStoryJSON(item);
				mNews.add(sgn);
			}catch(Exception e){}
		}
	}
	public void fillDataFromNewsTabJSONArray(JSONArray obj)throws Exception
	{
		mNews.clear();
		int cnt=obj.length();
		for(int i=0;i<cnt;i++)
		{
			JSONObject item=obj.getJSONObject(i);
			SingleNews sgn=new SingleNews();
			try{
				sgn.fillDataFromNewsTabJSON(item);
				mNews.add(sgn);
			}catch(Exception e){}
		}
	}
}
