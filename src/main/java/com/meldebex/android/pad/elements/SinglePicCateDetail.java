/*
 * Parses one picture category of a series: its id, name, count and series, plus the pictures in
 * "piclist", each with a thumbnail url and a full-size url. Pictures that fail to parse are
 * skipped.
 */
package com.meldebex.android.pad.elements;

import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinglePicCateDetail implements IJSONData {

	public int mID=-1;
	public String mName="";
	public int mCnt=-1;
	public int seriesID=-1;
	public String seriesName="";
	public ArrayList<SinglePicture> mItems = new ArrayList<SinglePicCateDetail.SinglePicture>();
	
	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		
		mID=obj.getInt("picclassid");
		mName=obj.getString("picclassname");
		// mCnt is the count given in the JSON and can differ from mItems.size() once bad entries
		// are skipped.
		mCnt=obj.getInt("piccount");
		seriesID=obj.getInt("catesubclassid");
		seriesName=obj.getString("catesubclassname");
		JSONArray arr=obj.getJSONArray("piclist");
		int cnt=arr.length();
		for(int i=0;i<cnt;i++)
		{
			 SinglePicture sp = new SinglePicture();
			 try{
				sp.fillDataFromJSON(arr.getJSONObject(i)); 
				mItems.add(sp);
			 }catch(Exception e){}
		}
	}
	
	public class SinglePicture implements IJSONData
	{
		public int mID = -1;
		public String smallImg="";
		public String bigImg="";
		public int mCnt=-1;
		@Override
		public void fillDataFromJSON(JSONObject obj) throws Exception {
			mID=obj.getInt("picid");
			smallImg=obj.getString("urlthumb");
			bigImg=obj.getString("url");
			// A missing "counter" fails this picture, and the outer loop then drops it.
			mCnt=obj.getInt("counter");
		}
	}
}
