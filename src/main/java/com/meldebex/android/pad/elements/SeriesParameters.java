/*
 * Parses a series' parameter listing into groups of car rows and renders them. Each value under
 * "product" becomes a SingleParaSet, and each object in its own "product" array becomes a
 * SinglePara; a group or row that fails to parse is dropped. fillLyView then adds one
 * RoundListView per group to a layout, and each row view carries its SinglePara as tag along with
 * the caller's listener.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesParameters implements IJSONData {

	public int seriesID = -1;
	public String seriesName="";
    
	public ArrayList<SingleParaSet> mParaSet=new ArrayList<SingleParaSet>();

	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		seriesID=obj.getInt("catesubclassid");
		seriesName=obj.getString("catesubclassname");
		
		JSONObject objs=obj.getJSONObject("product");
		// mParaSet is not cleared here, so a second call on the same instance appends its groups
		// after the first set.
		Iterator<String> iter=objs.keys();
		while(iter.hasNext())
		{
			String ky=iter.next();
			SingleParaSet sp = new SingleParaSet();
			try{
				sp.fillDataFromJSON(objs.getJSONObject(ky));
				mParaSet.add(sp);
			}catch(Exception e){}
		}
	}
	
	public void fillLyView(LinearLayout ly,View.OnClickListener l)
	{
		int sz=mParaSet.size();
		for(int i=0;i<sz;i++)
		{
			// Each group view is appended after whatever children ly already holds, and nothing is
			// removed first.
			ly.addView(mParaSet.get(i).getView(ly.getContext(), l));
		}
	}
	
	public class SingleParaSet implements IJSONData,IElement
	{
		public String mName="";//系列名字
		public ArrayList<IElement> mPara=new ArrayList<IElement>();
		
		public void fillDataFromJSON(JSONObject obj)throws Exception
		{
			mName=obj.getString("seriesname");
			JSONArray arr = obj.getJSONArray("product");
			int cnt= arr.length();
			for(int i=0;i<cnt;i++)
			{
				SinglePara sp = new SinglePara();
				try{ 
					sp.fillDataFromJSON(arr.getJSONObject(i));
					mPara.add(sp);
				}catch(Exception e){}
			}
		}
		@Override
		public View getView(Context ctx, View.OnClickListener l) {
			RoundListView rlv = new RoundListView(ctx);
			// RoundListView receives the rows as IElement, so it can ask each row for its own
			// view, together with the group name and the listener.
			rlv.fillView(mPara, mName,l);
			return rlv;
		}

		public class SinglePara implements IJSONData,IElement
		{
			public int carID=-1;
			public String carName="";
			public String faDongji="";
			public String bianSuqi="";
			public String mUrl="";
			
			public void fillDataFromJSON(JSONObject obj)throws Exception
			{
				// If any of these five keys is missing, getInt or getString throws, and the
				// enclosing loop then drops this row.
				carID=obj.getInt("prdid");
				carName=obj.getString("prdname");
				faDongji=obj.getString("fadongji");
				bianSuqi=obj.getString("biansuqi");
				mUrl=obj.getString("url");
			}
			@Override
			public View getView(Context ctx, View.OnClickListener l) {
				View v=LayoutInflater.from(ctx).inflate(R.layout.radapter_param,null);
				
				
				TextView tv_car_name = (TextView)v.findViewById(R.id.tv_car_name);
				tv_car_name.setText(carName);
				
				TextView tv_param = (TextView)v.findViewById(R.id.tv_param);
				Resources res = ctx.getResources();
				// Joins two labelled values: the R.string.fadongji label with faDongji, five
				// spaces, then the R.string.bianshuqi label with bianSuqi, each in the form
				// "label: value".
				tv_param.setText
				(
					res.getString(R.string.fadongji)+": "+faDongji
					+
					"     "+res.getString(R.string.bianshuqi)+": "+bianSuqi
				);
				// The tag is this SinglePara, so the shared click listener can recover the full
				// row through getTag.
				v.setTag(this);
				v.setOnClickListener(l);
				return v;
			}
			
		}
	}
}
