/*
 * Parses car-series JSON into public lists that callers read directly: brandOrderSeries and
 * searchSeries from JSON arrays, priceOrderSeries and classOrderSeries from objects keyed by
 * letter, and one SeriesDetail kept as the current detail. Each parse method clears its own list
 * first, so a list holds only the most recently parsed page. Letter-keyed pages walk
 * MBrandManager.alphabeta, trying the uppercase key and then the lowercase one.
 */
package com.meldebex.android.pad.datamanagers;

import android.content.Context;

import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SingleSeries;
import com.meldebex.android.pad.elements.SingleSeriesItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSeriesManager implements IManager {

	public ArrayList<SingleSeries> brandOrderSeries = new ArrayList<SingleSeries>();
	public ArrayList<SingleSeries> priceOrderSeries = new ArrayList<SingleSeries>();
	public ArrayList<SingleSeries> classOrderSeries = new ArrayList<SingleSeries>();
	public ArrayList<SingleSeriesItem> searchSeries = new ArrayList<SingleSeriesItem>();
	private Context mContext = null;
	/**
	 * Null until the first parseSeriesDetail, then replaced on each call.
	 */
	private SeriesDetail mCurrDetail = null;
	
	@Override
	public void Initialize(Context ctx) {
		mContext = ctx;
	}

	@Override
	public void Destruct() {
		mContext = null;
	}
	
	public SeriesDetail getCurrentDetail()
	{
		return mCurrDetail;
	}
	
	/**
	 * The new detail is assigned before parsing, so if the text or fill throws, getCurrentDetail
	 * returns the new unfilled detail, not the previous one.
	 */
	public SeriesDetail parseSeriesDetail(String jsonText) throws Exception
	{
		mCurrDetail = new SeriesDetail();
		
		final JSONObject obj = new JSONObject(jsonText);
		
		mCurrDetail.fillDataFromJSON(obj);
		
		return mCurrDetail;
	}
	
	/**
	 * The text must be a top-level array. A non-object element throws a ClassCastException outside
	 * the try and leaves the list partly filled, while an element that fails to fill is just
	 * dropped.
	 */
	public void parseBrandPage(String jsonText) throws Exception
	{
		brandOrderSeries.clear();
		
		final JSONArray arr = new JSONArray(jsonText);
		final int cnt = arr.length();
		JSONObject obj;
		
		for(int i = 0;i < cnt;i++)
		{
			obj = (JSONObject)arr.get(i);
			SingleSeries sgs = new SingleSeries();
			try
			{
				sgs.fillDataFromJSON(obj);
				brandOrderSeries.add(sgs);
			}catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Within each letter array, a type 0 entry starts a new series and a type 1 entry adds an item
	 * to the latest type 0 series of that letter; other types are ignored. Example:
	 * [{type:0},{type:1},{type:1},{type:0}] gives two series, the first holding two items. An
	 * element that throws, such as one without "type", skips only that element.
	 */
	public void parsePricePage(String jsonText) throws Exception
	{
		priceOrderSeries.clear();
		
		final JSONObject obj = new JSONObject(jsonText);
		String letter;
		JSONArray arr;
		JSONObject itemobj;
		final int cnt = MBrandManager.alphabeta.length;
		int type;
		SingleSeries ss;
		SingleSeries prevSeries = null;
		for(int index = 0;index < cnt;index++)
		{
			letter = MBrandManager.alphabeta[index];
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
				// Reset per letter so items never attach to a series from a previous letter, and
				// items before a letter's first header are dropped.
				prevSeries = null;
				final int alen = arr.length();
				for(int i = 0;i < alen;i++)
				{
					try
					{
						itemobj = (JSONObject)arr.get(i);
						type = itemobj.getInt("type");
						if(type == 0)
						{
							ss = new SingleSeries();
							ss.fillDataFromPriceJSON(itemobj);
							priceOrderSeries.add(ss);
							prevSeries = ss;
						}else if(type == 1)
						{
							if(prevSeries != null)
							{
								prevSeries.fillItemFromPriceJSON(itemobj);
							}
						}
					}catch(Exception e)
					{}
				}
			}
		}
	}
	
	/**
	 * Same grouping as parsePricePage, and it uses the same price-format fill methods, but fills
	 * classOrderSeries.
	 */
	public void parseClassPage(String jsonText) throws Exception
	{
		classOrderSeries.clear();
		
		final JSONObject obj = new JSONObject(jsonText);
		String letter;
		JSONArray arr;
		JSONObject itemobj;
		final int cnt = MBrandManager.alphabeta.length;
		int type;
		SingleSeries ss;
		SingleSeries prevSeries = null;
		for(int index = 0;index < cnt;index++)
		{
			letter = MBrandManager.alphabeta[index];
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
				prevSeries = null;
				final int alen = arr.length();
				for(int i = 0;i < alen;i++)
				{
					try
					{
						itemobj = (JSONObject)arr.get(i);
						type = itemobj.getInt("type");
						if(type == 0)
						{
							ss = new SingleSeries();
							ss.fillDataFromPriceJSON(itemobj);
							classOrderSeries.add(ss);
							prevSeries = ss;
						}else if(type == 1)
						{
							if(prevSeries != null)
							{
								prevSeries.fillItemFromPriceJSON(itemobj);
							}
						}
					}catch(Exception e)
					{}
				}
			}
		}
	}
	
	/**
	 * Top-level array of single series items; the same element rules as parseBrandPage apply.
	 */
	public void parseSearchPage(String jsonText) throws Exception
	{
		searchSeries.clear();
		
		final JSONArray arr = new JSONArray(jsonText);
		final int cnt = arr.length();
		JSONObject obj;
		
		for(int i = 0;i < cnt;i++)
		{
			obj = (JSONObject)arr.get(i);
			SingleSeriesItem ssi = new SingleSeriesItem();
			try
			{
				ssi.fillDataFromJSON(obj);
				searchSeries.add(ssi);
			}catch(Exception e)
			{
				
			}
		}
	}
}
