/*
 * Models one seller and builds the views that show it, filled from one of three JSON layouts. All
 * three fill methods set the ID, name, nick, address, phones and 4S flag. Only the two detail
 * layouts parse the coordinates and url, and only the price-detail layout sets the car and
 * official-price fields. getPriceView and getSellerView bind price, name, address and phone into
 * two different row layouts. fillShopView instead hands an address row and a phone row to a
 * RoundListView.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.interfaces.IJSONData;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SingleShop implements IJSONData{

	// ID
	public int mID = -1;
	// name
	public String mName = "";
	// nick
	public String mNick = "";
	// address
	public String mAddr = "";
	// phones
	public String mPhones = "";
	// url
	public String mUrl = "";
	// latitude, longitude
	public double mLat = 0;
	/**
	 * Both coordinates stay 0 until one of the detail fill methods parses them.
	 */
	public double mLng = 0;
	// price
	public String mPrice = "";

	
	// car ID
	public int carID = -1;
	// car name
	public String carName = "";

	// image url
	public String imgUrl = "";
	// official price
	public String officialPrice = "";
	
	// is 4S or not
	public boolean is4S = false;

	@Override
	public void fillDataFromJSON(JSONObject json) throws Exception {
		// isbrand is read as an int, and only 1 sets is4S, so 0 or 2 both give false.
		mID = json.getInt("sellerid");
		mAddr = json.getString("address");
		int i4s = json.getInt("isbrand");
		is4S = (i4s==1);
		mName = json.getString("sellername");
		mNick = json.getString("sellernick");
		mPhones = json.getString("telephone");
		mPrice = json.getString("price");
	}

	/**
	 * The 4S flag comes from brandshop instead of isbrand, and price is not read, so mPrice keeps
	 * its previous value.
	 */
	public void fillDataFromPureShopDetailJSON(JSONObject json) throws Exception {
		mAddr = json.getString("address");
		int i4s = json.getInt("brandshop");
		is4S = (i4s==1);
		// Coordinates arrive as strings, with jingdu going to mLng and weidu to mLat.
		// Double.parseDouble throws NumberFormatException on text that is not a number, and the
		// throws clause lets that out of the method.
		String lngStr = json.getString("jingdu");
		mLng = Double.parseDouble(lngStr);
		mID = json.getInt("id");
		mName = json.getString("sellername");
		mNick = json.getString("sellernick");
		mPhones = json.getString("telephone");
		mUrl = json.getString("url");
		mLat = Double.parseDouble(json.getString("weidu"));
	}
	
	
	/**
	 * Reads every key the shop-detail parse reads, plus the car fields (productid, prdname, pic,
	 * msrp) and price, so one object describes a car offer at this seller.
	 */
	public void fillDataFromPriceDetailedJSON(JSONObject json) throws Exception {
		mAddr = json.getString("address");
		int i4s = json.getInt("brandshop");
		is4S = (i4s==1);
		String lngStr = json.getString("jingdu");
		mLng = Double.parseDouble(lngStr);
		officialPrice = json.getString("msrp");
		imgUrl = json.getString("pic");
		carName = json.getString("prdname");
		mPrice = json.getString("price");
		carID = json.getInt("productid");
		mID = json.getInt("sellerid");
		mName = json.getString("sellername");
		mNick = json.getString("sellernick");
		mPhones = json.getString("telephone");
		mUrl = json.getString("url");
		mLat = Double.parseDouble(json.getString("weidu"));
	}

	/**
	 * For example, with mAddr "North Rd 5" this returns the localized address label followed by ":
	 * North Rd 5".
	 */
	public String getAddrStr(Context context) {
		return context.getResources().getString(R.string.address)+": "+mAddr;
	}

	public String getTelStr(Context context) {
		return context.getResources().getString(R.string.phone)+": "+mPhones;
	}

	/**
	 * Each call inflates a new detached view. The 4S badge is only ever made visible here, never
	 * hidden, so when is4S is false the layout's own default visibility applies.
	 */
	public View getPriceView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View subview = inflater.inflate(R.layout.adapter_tv_tv3, null);
		TextView tvPrice = (TextView)subview.findViewById(R.id.tv_price);
		tvPrice.setText(mPrice);
		TextView tvName = (TextView)subview.findViewById(R.id.tv_shop_name);
		tvName.setText(mName);
		TextView tvAddr = (TextView)subview.findViewById(R.id.tv_shop_addr);
		tvAddr.setText(getAddrStr(context));
		TextView tvTel = (TextView)subview.findViewById(R.id.tv_shop_tel);
		tvTel.setText(getTelStr(context));
		ImageView iv4S = (ImageView)subview.findViewById(R.id.s4);
		if(is4S) iv4S.setVisibility(View.VISIBLE);
		return subview;
	}

	/**
	 * Binds the same fields as getPriceView and differs only in inflating adapter_tv3_tv.
	 */
	public View getSellerView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View subview = inflater.inflate(R.layout.adapter_tv3_tv, null);
		TextView tvPrice = (TextView)subview.findViewById(R.id.tv_price);
		tvPrice.setText(mPrice);
		TextView tvName = (TextView)subview.findViewById(R.id.tv_shop_name);
		tvName.setText(mName);
		TextView tvAddr = (TextView)subview.findViewById(R.id.tv_shop_addr);
		tvAddr.setText(getAddrStr(context));
		TextView tvTel = (TextView)subview.findViewById(R.id.tv_shop_tel);
		tvTel.setText(getTelStr(context));
		ImageView iv4S = (ImageView)subview.findViewById(R.id.s4);
		if(is4S) iv4S.setVisibility(View.VISIBLE);
		return subview;
	}

	/**
	 * Fills the list with an address row and a phone row.
	 */
	public View fillShopView(RoundListView clReview,View.OnClickListener mapl,View.OnClickListener phonel) {
		// Both rows reuse the radapter_image_tv layout, taking the inflater and resources from the
		// list's own context.
		LayoutInflater inflater = LayoutInflater.from(clReview.getContext());
		Resources res = clReview.getContext().getResources();
		ArrayList<View> av = new ArrayList<>();
		// address row
		View subview = inflater.inflate(R.layout.radapter_image_tv, null);
		TextView tvAddr = (TextView)subview.findViewById(R.id.tv_addr);
		tvAddr.setText(mAddr);
		// The address row is tagged with this whole SingleShop, while the phone row below is
		// tagged with just the phone string, so each listener must cast its tag to a different
		// type.
		subview.setTag(this);
		subview.setOnClickListener(mapl);
		av.add(subview);	
		// phone row
		subview = inflater.inflate(R.layout.radapter_image_tv, null);
		// The phone row looks up the same view ids as the address row and swaps its icon for the
		// tel drawable.
		TextView tvPhone = (TextView)subview.findViewById(R.id.tv_addr);
		ImageView ivPhone = (ImageView)subview.findViewById(R.id.iv_map);
		ivPhone.setImageResource(R.drawable.tel);
		// Separates label and number with a space, not the ": " that getTelStr uses.
		tvPhone.setText(res.getString(R.string.phone)+" "+mPhones);
		subview.setTag(mPhones);
		subview.setOnClickListener(phonel);
		av.add(subview);		
		// The rows are passed in order, address then phone, with null as the second argument, and
		// the same list instance is returned.
		clReview.fillArrayViews(av, null);
		return clReview;
	}
	
}
