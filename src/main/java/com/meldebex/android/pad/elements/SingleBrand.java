/*
 * Holds one brand parsed from JSON and builds its icon-and-name tile. mIcon is not set by parsing,
 * so the tile shows a placeholder until it is assigned.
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

/*
 * 车型品牌，
 */
public class SingleBrand implements IJSONData,IElement {
	public int myid=-1;
	public String mName="";
	public String imgUrl="";
	public char mAlpha='\0';
	public int mSellerCount=-1;
	public Drawable mIcon=null;
	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		myid=obj.getInt("logoid");
		mName=obj.getString("logoname");
		imgUrl=obj.getString("imgurl");
		// Only the first character of "alfa" is kept. An empty string there makes charAt throw and
		// fails the whole parse.
		mAlpha=obj.getString("alfa").charAt(0);
		// mSellerCount stays -1 when the key is absent or not an int.
		try{mSellerCount=obj.getInt("sellercount");}catch(Exception e){}//sellercount is optional
	}
	
	@Override
	public View getView(Context ctx, View.OnClickListener l) {
		View v=LayoutInflater.from(ctx).inflate(R.layout.adapter_image_tv,null);
		TextView name=(TextView)v.findViewById(R.id.tv_brand);
		name.setText(mName);
		ImageView icon=(ImageView)v.findViewById(R.id.iv_brand);
		if(mIcon!=null)
		{	
			icon.setImageDrawable(mIcon);
		}
		else
		{
			icon.setImageResource(R.drawable.noimg);
		}
		// With a null listener no click handler is attached. No tag is set on this view.
		if(l!=null)
		v.setOnClickListener(l);
		return v;
	}
}
