/*
 * Parses a car's identity and official price, plus its dealer list, from one JSON object into
 * SingleShop entries.
 */
package com.meldebex.android.pad.elements;

import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarSellers implements IJSONData {
	public int carID = -1;
	public String carName = "";
	public String officialPrice = "";
	public ArrayList<SingleShop> mShop = new ArrayList<SingleShop>();
	 
	/**
	 * The three header keys must exist or this throws. mShop is not cleared here, so calling again
	 * appends to the earlier entries.
	 */
	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		carID = obj.getInt("productid");
		carName = obj.getString("prdname");
		officialPrice = obj.getString("msrp");
		
		// The sellers array is optional, and an absent array leaves mShop as it was. A seller that
		// fails to parse is skipped, so mShop may hold fewer entries than the array.
		try{
			JSONArray arr = obj.getJSONArray("sellers");
			int cnt = arr.length();
			for(int i=0;i<cnt;i++){
				SingleShop sgs = new SingleShop();
				try{
					sgs.fillDataFromJSON(arr.getJSONObject(i));
					mShop.add(sgs);
				}
				catch(Exception ex){
					//不处理
				}
			}
		}
		catch(Exception ex){
			//数据为空
		}
	}
}
