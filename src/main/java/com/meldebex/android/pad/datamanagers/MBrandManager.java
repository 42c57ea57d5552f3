/*
 * Parses a brand list JSON object keyed by initial letter into brandOrderPage, with brands grouped
 * in A to Z order. Initialize only stores the context; Destruct does nothing.
 */
package com.meldebex.android.pad.datamanagers;

import android.content.Context;

import com.meldebex.android.pad.elements.SingleBrand;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBrandManager implements IManager {
	
	/**
	 * Key order for parsing; MSeriesManager reads it too.
	 */
	public static String[] alphabeta = new String[] { "A", "B", "C", "D", "E",
		"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
		"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	
	public ArrayList<SingleBrand> brandOrderPage = new ArrayList<SingleBrand>();
	private Context mContext = null;
	

	@Override
	public void Initialize(Context ctx) {
		mContext = ctx;
	}

	@Override
	public void Destruct() {
		
	}
	
	/**
	 * Each letter is looked up as an uppercase key, then lowercase; missing letters are skipped.
	 * For example, {"b":[...],"A":[...]} yields the A brands, then the b brands. Invalid top-level
	 * JSON throws, and a non-object element throws a ClassCastException outside the inner try,
	 * leaving the list partly filled.
	 */
	public void parseMainPage(String jsonText) throws Exception
	{
		brandOrderPage.clear();
		JSONObject obj = new JSONObject(jsonText);
		String letter;
		JSONArray arr;
		JSONObject itemobj;
		final int cnt = alphabeta.length;
		for(int index = 0;index < cnt;index++)
		{
			letter = alphabeta[index];
			arr = null;
			try
			{
				arr = obj.getJSONArray(letter);
			}catch(JSONException e)
			{}
			
			if(arr == null)
			{
				try
				{
					arr = obj.getJSONArray(letter.toLowerCase());
				}catch(JSONException e)
				{}
			}
			
			if(arr != null)
			{
				final int alen = arr.length();
				for(int i = 0;i < alen;i++)
				{
					itemobj = (JSONObject)arr.get(i);
					SingleBrand sgb = new SingleBrand();
					try
					{
						sgb.fillDataFromJSON(itemobj);
						brandOrderPage.add(sgb);
					}catch(Exception e)
					{}
				}
			}
		}
	}
}
