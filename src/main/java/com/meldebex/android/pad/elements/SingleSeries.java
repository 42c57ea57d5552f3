/*
 * Holds a brand's group of series. The group is filled either in one pass from a brand object or
 * piece by piece from price data. In the piecewise path, fillDataFromPriceJSON sets the header and
 * each fillItemFromPriceJSON call appends one item.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.view.View;

import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 *  series可以表示Letter组织架构下的车系，也可以表示一个品牌下的车系。分别有两种json-object
 */
public class SingleSeries implements IJSONData,IElement {
	public int mID = -1;
	public String mName="";
	public int brandID=-1;
	public char mAlpha='\0';
	public ArrayList<SingleSeriesItem> mItems = new ArrayList<SingleSeriesItem>();
	
	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		// mID holds "brandid" while brandID holds "logoid".
		mID=obj.getInt("brandid");
		mName=obj.getString("brandname");
		brandID=obj.getInt("logoid");
		mItems.clear();
		JSONArray arr=obj.getJSONArray("catesubclass");
		int cnt = arr.length();
		for(int i=0;i<cnt;i++)
		{
			SingleSeriesItem ssi = new SingleSeriesItem();
			try{
				ssi.fillDataFromJSON(arr.getJSONObject(i));
				mItems.add(ssi);
			}catch(Exception e){}
		}
	}
	public void fillDataFromPriceJSON(JSONObject obj)throws Exception
	{
		mName=obj.getString("text");
		brandID=obj.getInt("logoid");
		// Only the first character of "alpha" is kept. An empty value makes charAt throw.
		mAlpha=obj.getString("alpha").charAt(0);
	}
	/**
	 * Unlike the loop in fillDataFromJSON, a parse failure here goes to the caller and nothing is
	 * appended. This method does not clear mItems, so items accumulate across calls.
	 */
	public void fillItemFromPriceJSON(JSONObject obj)throws Exception
	{
		SingleSeriesItem ssi = new SingleSeriesItem();
		ssi.fillDataFromPriceJSON(obj);
		mItems.add(ssi);
	}
	
	//以下为View控件
	@Override
	public View getView(Context ctx, View.OnClickListener l) {
		return null;
	
	}
}
