/*
 * Holds one series entry that can be filled from three JSON layouts and shown as a clickable row.
 * Each fill method reads a different key set into the same ID, name, image URL and price fields,
 * so getView builds the same row whatever the source. No method here sets mIcon or mBrandID, so
 * the row shows the noimg placeholder unless a caller assigns mIcon before calling getView.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import org.json.JSONObject;

public class SingleSeriesItem implements IJSONData,IElement{

	// ID
	public int mID = -1;
	// Series Name
	public String mName = "";
	// series image url
	public String imgUrl = "";
	// price
	public String mPriceStr = "";
	// seller count
	public int mSellerCount = -1;
	
	// brand ID
	public int mBrandID = -1;
	// icon
	public Drawable mIcon = null;

	
	// data types
	public static final int DATA_TYPE_SERIES = 0;
	public static final int DATA_TYPE_SERIES_ITEMS = 1;
	
	// 9 types of car styles
	public static final int GRADE_MINI = 1;
	public static final int GRADE_SMALL = 2;
	public static final int GRADE_COMPACT = 3;
	public static final int GRADE_MIDDLE = 4;
	public static final int GRADE_HIGH = 5;
	public static final int GRADE_LUX = 6;
	public static final int GRADE_SPORT = 7;
	public static final int GRADE_SUV = 8;
	public static final int GRADE_MPV = 9;
	
	// price grades
	public static final int PRICE_RANGE_BELOW_5 = 5;
	public static final int PRICE_RANGE_5_8 = 8;
	public static final int PRICE_RANGE_8_12 = 12;
	public static final int PRICE_RANGE_12_18 = 18;
	public static final int PRICE_RANGE_18_25 = 25;
	public static final int PRICE_RANGE_25_40 = 40;
	public static final int PRICE_RANGE_40_60 = 60;
	public static final int PRICE_RANGE_ABOVE_60 = 1000;
	
	@Override
	public void fillDataFromJSON(JSONObject json) throws Exception {
		// Required keys are read in order, and a missing one throws out of the method with the
		// fields read before it already overwritten.
		mID = json.getInt("catesubclassid");
		mName = json.getString("catesubclassname");
		imgUrl = json.getString("imgurl");
		mPriceStr = json.getString("price");
		// A missing or non-numeric sellercount leaves mSellerCount as it was, which is -1 on a
		// fresh object.
		try{
		mSellerCount  = json.getInt("sellercount");
		}catch(Exception e){
			// seller count is optional
		}
	}	
	/**
	 * Reads the alternate keys cateid, name, img and price, and leaves mSellerCount untouched.
	 */
	public void fillDataFromOthersJSON(JSONObject json) throws Exception {
		mID = json.getInt("cateid");
		mName = json.getString("name");
		imgUrl = json.getString("img");
		mPriceStr = json.getString("price");
	}
	/**
	 * Uses the same ID and image keys as fillDataFromJSON, but the name comes from text and no
	 * seller count is read.
	 */
	public void fillDataFromPriceJSON(JSONObject json) throws Exception {
		mID = json.getInt("catesubclassid");
		mName = json.getString("text");
		imgUrl = json.getString("imgurl");
		mPriceStr = json.getString("price");
	}

	/**
	 * Inflates a new row with no parent on every call and tags it with mID as an Integer, so a
	 * listener that receives the view can read the series ID back with getTag.
	 */
	public View getView(Context context, View.OnClickListener l) {
		View view = LayoutInflater.from(context).inflate(R.layout.radapter_image_tv2, null);
		TextView tvSeries = (TextView)view.findViewById(R.id.tv_series);
		tvSeries.setText(mName);
		TextView tvSeriesDes = (TextView)view.findViewById(R.id.tv_series_des);
		tvSeriesDes.setText(mPriceStr);
		ImageView ivSeries = (ImageView)view.findViewById(R.id.iv_series);
		if(mIcon!=null)
			ivSeries.setImageDrawable(mIcon);
		else
			ivSeries.setImageResource(R.drawable.noimg);
		view.setTag(mID);
		// With a null listener no click handler is attached here.
		if(l!=null)
			view.setOnClickListener(l);
		return view;
	}
	
	/**
	 * Both getScaleStr and getScoreStr always return an empty string.
	 */
	public String getScaleStr(){
		return "";
	}
	
	public String getScoreStr(){
		return "";
	}
	
}
