/*
 * Holds one car model's pricing and spec fields parsed from a JSON object, and turns the spec
 * fields into a labelled multi-line text block for display. fillDataFromJSON must run before
 * formatParamInfo, or the fields keep their empty-string and -1 defaults. parseShopDetail builds a
 * separate SingleShop from its own JSON text and leaves this object's fields untouched.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.content.res.Resources;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import org.json.JSONObject;

public class CarDetail implements IJSONData {
	public int mID = -1;
	public int seriesID = -1;
	public String mName = "";
	public String officialPrice = "";// 官方报价
	public String mPrice = "";// 指导价
	public String faDongji = "";
	public String paiLiang = "";
	public String chiCun = "";
	public String zhouJu = "";
	public String bianSuqi = "";
	public String mUrl = "";

	/**
	 * Every key is read with the throwing getters, so a missing or mistyped key aborts with an
	 * exception. Fields assigned before that key are already overwritten, while the rest keep
	 * their old values.
	 */
	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		//产品ID
		mID = obj.getInt("prdid");
		//车系ID
		seriesID = obj.getInt("catesubclassid");
		//车型名称
		mName = obj.getString("prdname");
		//官方报价
		officialPrice = obj.getString("msrp");
		//指导价
		mPrice = obj.getString("price");
		//发动机
		faDongji = obj.getString("fadongji");
		//排量
		paiLiang = obj.getString("pailiang");
		//长（mm）*宽（mm）*高（mm）
		chiCun = obj.getString("chicun");
		//轴距（mm）
		zhouJu = obj.getString("zhouju");
		//变速器
		bianSuqi = obj.getString("biansuqi");
		//车型参数URL
		mUrl = obj.getString("paramurl");
	}

	public SingleShop parseShopDetail(String json) throws Exception {
		SingleShop sgs = new SingleShop();
		JSONObject obj = new JSONObject(json);
		sgs.fillDataFromPriceDetailedJSON(obj);
		return sgs;
	}

	/**
	 * Produces "label: value" lines joined by newlines, with no trailing newline after the
	 * transmission line. Labels come from string resources, so they follow the device locale.
	 */
	public String formatParamInfo(Context ctx) {
		Resources res = ctx.getResources();
		StringBuffer sb = new StringBuffer(res.getString(R.string.fadongji));
		sb.append(": " + faDongji).append("\n");
		sb.append(res.getString(R.string.pailiang));
		sb.append(": " + paiLiang).append("\n");
		sb.append(res.getString(R.string.chichun));
		sb.append(": " + chiCun + "\n");
		sb.append(res.getString(R.string.zhouju));
		sb.append(": " + zhouJu + "\n");
		sb.append(res.getString(R.string.bianshuqi));
		sb.append(": " + bianSuqi);
		return sb.toString();
	}
}
