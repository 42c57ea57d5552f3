/*
 * Parses a car's list of sellers. A seller that fails to parse is skipped, but a missing "sellers"
 * array turns into NoSellerException.
 */
package com.meldebex.android.pad.elements;

import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesShops implements IJSONData
{
	 
	public int carID=-1;
	public String carName="";
	public String officialPrice="";
	public ArrayList<SingleShop> mShops = new ArrayList<SingleShop>();

	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		mShops.clear();
		carID=obj.getInt("catesubclassid");
		carName=obj.getString("catesubclassname");
		officialPrice=obj.getString("msrp");
		// Any exception in this block becomes NoSellerException. That includes a non-object
		// element at getJSONObject, which sits outside the inner try; mShops then keeps the
		// sellers read before it.
		try{
			JSONArray arr=obj.getJSONArray("sellers");
			int cnt = arr.length();
			for(int i=0;i<cnt;i++)
			{
				JSONObject shop = arr.getJSONObject(i);
				
				SingleShop sgs = new SingleShop();
				try{
				sgs.fillDataFromJSON(shop);
				mShops.add(sgs);
				}catch(Exception e){}
			}
		}catch(Exception e){
			throw new NoSellerException("");//找不到经销商
		}
	}
	public static class NoSellerException extends Exception
	{
		private static final long serialVersionUID = 3689555413267504471L;

		public NoSellerException(String msg)
		{
			super(msg);
		}
	}
}
