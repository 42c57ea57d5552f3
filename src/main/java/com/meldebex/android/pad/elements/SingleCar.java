/*
 * Parses one group of car models with prices and renders it as a RoundListView of rows.
 * fillDataFromJSON clears the rows, reads the group name from "seriesname", and turns each object
 * of the "product" array into a SingleCarItem, skipping any that fail. getView then hands the
 * rows, name and listener to RoundListView, which asks each row for its own view.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleCar implements IJSONData,IElement {

	public String mName="";
	public ArrayList<IElement> mItems = new ArrayList<IElement>();
	
	public void fillDataFromJSON(JSONObject obj)throws Exception
	{
		mItems.clear();
		mName=obj.getString("seriesname");
		JSONArray arr = obj.getJSONArray("product");
		int cnt=arr.length();
		for(int i=0;i<cnt;i++)
		{
			// This read is outside the try, so a non-object element aborts the parse and keeps the
			// rows read so far.
			JSONObject car =arr.getJSONObject(i);
			SingleCarItem itm = new SingleCarItem();
			try{
				itm.fillDataFromJSON(car);
				mItems.add(itm);
			}catch(Exception e){}
		}
	}
	@Override
	public View getView(Context ctx, View.OnClickListener l) {
		RoundListView rlv = new RoundListView(ctx);
		
		// FILL_PARENT width and WRAP_CONTENT height let the list span its parent's width while
		// sizing its height to the rows.
		rlv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		rlv.fillView(mItems,mName,l);
		return rlv;
	}
	public class SingleCarItem implements IJSONData,IElement
	{
		public int mID=-1;
		public String mName="";
		public String officialPrice="";
		public String mPrice="";
		public String imgUrl="";
		
		
		public void fillDataFromJSON(JSONObject obj) throws Exception 
		{
			// imgUrl is not read here and stays empty.
			mID=obj.getInt("prdid");
			mName=obj.getString("prdname");
			officialPrice=obj.getString("msrp");
			mPrice=obj.getString("price");
		}
		@Override
		public View getView(Context ctx, View.OnClickListener l) {
			View adView=LayoutInflater.from(ctx).inflate(R.layout.radapter_tv2,null);
			TextView tv_car_name = (TextView)adView.findViewById(R.id.tv_car_name);
			tv_car_name.setText(mName);
			
			TextView tv_car_price = (TextView)adView.findViewById(R.id.tv_car_price);
			tv_car_price.setText
			(LocalToolkit.getPricesStr(mPrice, officialPrice,ctx));
			adView.setOnClickListener(l);
			// The tag is mID as an Integer, which the shared click listener reads to tell rows
			// apart.
			adView.setTag(mID);
			return adView;
		}
		
	}
}
