/*
 * Holds one news entry and builds a row with image, title and short title. The entry is filled by
 * one of three parsers, each reading a different JSON shape. Each parser sets only its own fields,
 * so the rest keep their defaults: the plain parser leaves imgUrl, summary and short title empty,
 * and the news-tab parser leaves the short title empty.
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

public class SingleNews implements IJSONData,IElement {

	public int mID=-1;
	public String mTitle="";
	public String mShortTitle="";
	public String mSummary="";
	public String mUrl="";
	/**
	 * The story parser fills this from "titlepic" and the news-tab parser from "titlepic1".
	 */
	public String imgUrl="";//titlepic 或 titlepic1
	public String mDate = "";
	public Drawable mIcon=null;
	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		mID=obj.getInt("newsid");
		mTitle=obj.getString("title");
		mUrl=obj.getString("url");
		mDate=obj.getString("date");
	}
	public void fillDataFromStoryJSON(JSONObject obj)throws Exception
	{
		mID=obj.getInt("storyid");
		mTitle=obj.getString("title");
		mUrl=obj.getString("url");
		imgUrl=obj.getString("titlepic");
		mSummary=obj.getString("shortsummary");
		mShortTitle=obj.getString("shorttitle");
	}
	public void fillDataFromNewsTabJSON(JSONObject obj)throws Exception
	{
		mID=obj.getInt("storyid");
		mTitle=obj.getString("title");
		mUrl=obj.getString("url");
		imgUrl=obj.getString("titlepic1");
		mSummary=obj.getString("shortsummary");
		mDate=obj.getString("storydate");
	}
	@Override
	public View getView(Context ctx, View.OnClickListener l) {
		View v=LayoutInflater.from(ctx).inflate(R.layout.adapter_image_tv2,null);
		TextView name=(TextView)v.findViewById(R.id.tv_series);
		name.setText(mTitle);
		TextView des=(TextView)v.findViewById(R.id.tv_series_des);
		des.setText(mShortTitle);
		// A null or empty short title hides the second line entirely, so entries from the plain or
		// news-tab parsers show only the title.
		if(mShortTitle==null||mShortTitle.length()==0)
		{
			des.setVisibility(View.GONE);
		}
		ImageView iv=(ImageView)v.findViewById(R.id.iv_series);
		// None of the parsers sets mIcon, so the placeholder shows until other code assigns a
		// drawable.
		if(mIcon!=null)
		{	
			iv.setImageDrawable(mIcon);
		}
		else
		{
			iv.setImageResource(R.drawable.noimg);
		}
		// The tag is the entry's url string, for the click listener to read back.
		v.setTag(mUrl);
		if(l!=null)
		v.setOnClickListener(l);
		return v;
	}

	
}
