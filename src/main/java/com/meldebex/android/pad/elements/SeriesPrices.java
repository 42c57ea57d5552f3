/*
 * Parses a series' price listing into groups of car models, each rendered as a RoundListView. Each
 * value of the "product" object becomes a SinglePriceSet, and its "product" array becomes
 * SinglePrice rows; groups or rows that fail to parse are dropped. A missing or non-object
 * "product" surfaces as SeriesShops.NoSellerException rather than a JSON error. fillLyView appends
 * the group views to a layout.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesPrices implements IJSONData {

	 
	public int seriesID=-1;
	public String seriesName="";
	public ArrayList<SinglePriceSet> mPriceSet=new ArrayList<SinglePriceSet>();

	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		seriesID=obj.getInt("catesubclassid");
		seriesName=obj.getString("catesubclassname");
		JSONObject objs=null;
		// Converting the error lets callers handle both this class and SeriesShops with one catch
		// for NoSellerException. The message is empty and the JSON cause is not kept.
		try{objs=obj.getJSONObject("product");}catch(Exception e){
			throw new SeriesShops.NoSellerException("");
		}
		// mPriceSet is not cleared, so repeated calls append to earlier groups.
		Iterator<String> iter=objs.keys();
		while(iter.hasNext())
		{
			String ky=iter.next();
			SinglePriceSet sp = new SinglePriceSet();
			try{
				sp.fillDataFromJSON(objs.getJSONObject(ky));
				mPriceSet.add(sp);
			}catch(Exception e){}
		}
	}
	
	public void fillLyView(LinearLayout ly,View.OnClickListener l)
	{
		int sz=mPriceSet.size();
		for(int i=0;i<sz;i++)
		{
			ly.addView(mPriceSet.get(i).getView(ly.getContext(), l));
		}
	}
	
	public class SinglePriceSet implements IJSONData,IElement
	{
		public String mName="";//系列名字
		public ArrayList<IElement> mPrice=new ArrayList<IElement>();
		
		public void fillDataFromJSON(JSONObject obj)throws Exception
		{
			mName=obj.getString("seriesname");
			JSONArray arr = obj.getJSONArray("product");
			int cnt= arr.length();
			for(int i=0;i<cnt;i++)
			{
				SinglePrice sp = new SinglePrice();
				try{ 
					sp.fillDataFromJSON(arr.getJSONObject(i));
					mPrice.add(sp);
				}catch(Exception e){}
			}
		}
		@Override
		public View getView(Context ctx, View.OnClickListener l) {
			
			RoundListView rlv = new RoundListView(ctx);

			// FILL_PARENT width with WRAP_CONTENT height makes each group span its parent's width
			// while growing only as tall as its rows.
			rlv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			
			rlv.fillView(mPrice, mName,l);
			return rlv;
		}

		public class SinglePrice implements IJSONData,IElement
		{
			public int carID=-1;
			public String carName="";
			public String officialPrice="";
			public String mPrice="";			
			
			public void fillDataFromJSON(JSONObject obj)throws Exception
			{
				carID = obj.getInt("prdid");				
				carName = obj.getString("prdname");
				officialPrice=obj.getString("msrp");
				mPrice=obj.getString("price");
			}
			@Override
			public View getView(Context ctx, View.OnClickListener l) {
				View adView=LayoutInflater.from(ctx).inflate(R.layout.radapter_tv2,null);
				TextView tv_car_name = (TextView)adView.findViewById(R.id.tv_car_name);
				tv_car_name.setText(carName);
				
				TextView tv_car_price = (TextView)adView.findViewById(R.id.tv_car_price);
				tv_car_price.setText
				(LocalToolkit.getPricesStr(mPrice, officialPrice,ctx));
				adView.setOnClickListener(l);
				// The tag is carID as an Integer, not this object, so the click listener learns
				// only the car id.
				adView.setTag(carID);
				return adView;
			}
		}
	}
}
