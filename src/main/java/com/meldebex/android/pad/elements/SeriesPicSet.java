/*
 * Parses a series' picture categories and builds a tile view for each. fillDataFromJSON reads the
 * series id and name, then turns each object in "list" into a SinglePicCate and skips any that
 * fail. iconD is never set by parsing, so a tile shows the placeholder until other code assigns
 * the drawable.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesPicSet implements IJSONData {

	public int serieID=-1;
	public String serieName = "";
	public ArrayList<SinglePicCate> mPicCate=new ArrayList<SeriesPicSet.SinglePicCate>();
	
	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		serieID = obj.getInt("catesubclassid");
		serieName = obj.getString("catesubclassname");
		JSONArray arr = obj.getJSONArray("list");
		int cnt = arr.length();
		for(int i=0;i<cnt;i++)
		{
			SinglePicCate spc = new SinglePicCate();
			try{
				spc.fillDataFromJSON(arr.getJSONObject(i));
				mPicCate.add(spc);
			}catch(Exception e){}
		}
	}
	public class SinglePicCate implements IJSONData,IElement
	{
		public int mID=-1;
		public String mName="";
		public int mCount=-1;
		public String mImg="";
		public Drawable iconD = null;//非json属性
		@Override
		public void fillDataFromJSON(JSONObject obj) throws Exception {

			mID=obj.getInt("id");
			mName=obj.getString("name");
			mCount=obj.getInt("count");
			mImg=obj.getString("pic");
		}
		@Override
		public View getView(Context ctx, View.OnClickListener l) {
			View v=LayoutInflater.from(ctx).inflate(R.layout.adapter_image_tv,null);
			
			TextView tv_des=(TextView)v.findViewById(R.id.tv_brand);
			// Shows the name followed by the count in brackets; for example, name "Interior" with
			// count 12 reads "Interior(12)".
			tv_des.setText(mName+"("+mCount+")");
			
			 
			ImageView iv=(ImageView)v.findViewById(R.id.iv_brand);
			if(iconD==null)
			{
				iv.setImageResource(R.drawable.noimg);
			}
			else
			{
				iv.setImageDrawable(iconD);
			}
			// The tag is the category id boxed as an Integer, which click handling on this view
			// can read back.
			v.setTag(mID);
			return v;
		
		} 
		
	}
	
}
