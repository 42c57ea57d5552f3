/*
 * Holds a car series' summary parsed from one JSON object, and offers static parsers for related
 * responses: parameters, prices, dealers, news, sellers and shop details. The instance parsers
 * parseCarDetail and parsePicCate also remember their result, so getCurrentPicCate returns the
 * last category parsed, or null before any. Header fields are required, while news, models and
 * other series are optional, and each failing part is skipped on its own. The getters prefix price
 * and grade with localised labels and format the score to one decimal place.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesDetail implements IJSONData {
	// 车系ID
	public int mSerieItemID = -1;
	public int mBrandID = -1;
	public String mName = "";
	public String mPrice = "";
	public String imgUrl = "";
	public String mGrade = "";
	public double mScore = -1.0;
	public SingleNews mNews = new SingleNews();
	public ArrayList<SingleCar> mCars = new ArrayList<SingleCar>();
	public ArrayList<IElement> mOtherSeries = new ArrayList<IElement>();
	// 当前浏览的车型
	private CarDetail mCurrCar = null;
	// 当前的图片分类详情
	private SinglePicCateDetail mPicCateDetail = null;

	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		// Lists are cleared first so that a re-parse replaces rather than appends. If a required
		// key below throws, the lists stay empty and the scalar fields set before it are already
		// overwritten.
		mCars.clear();
		mOtherSeries.clear();

		// 车系ID
		mSerieItemID = obj.getInt("catesubclassid");
		// 车系名称
		mName = obj.getString("catesubclassname");
		// 车系顶部图
		imgUrl = obj.getString("img");
		// 车系评级
		mGrade = obj.getString("grade");
		// 评分
		String scoreStr = obj.getString("score");
		// The score arrives as a string; text that is not a number falls back to -1.0, which
		// getScoreString shows as a dash.
		try {
			mScore = Double.parseDouble(scoreStr);
		} catch (Exception ex) {
			mScore = -1.0;
		}
		mBrandID = obj.getInt("logoid");
		// 车系指导价
		mPrice = obj.getString("price");
		// 最新新闻
		try {
			// mNews is reused, not replaced, so when the news object is absent it keeps whatever
			// an earlier parse put there.
			mNews.fillDataFromJSON(obj.getJSONObject("news"));
		} catch (Exception ex) {
		}
		// 车系的所有车型
		try {
			JSONObject prods = obj.getJSONObject("product");
			// Keys are ignored and only each value object is parsed. A model that fails to parse
			// is skipped, but a value that is not an object reaches the outer catch and ends the
			// loop, dropping the remaining models.
			Iterator<String> iter = prods.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject prod = prods.getJSONObject(key);
				SingleCar sc = new SingleCar();
				try {
					sc.fillDataFromJSON(prod);
					mCars.add(sc);
				} catch (Exception ex) {
					// 不处理
				}
			}
		} catch (Exception ex) {
		}
		// 其他车系的简略信息
		try {
			// A single entry failing fillDataFromOthersJSON is skipped. An element that is not an
			// object ends the loop through the outer catch, keeping the entries added so far.
			JSONArray others = obj.getJSONArray("otherseries");
			int cnt = others.length();
			for (int i = 0; i < cnt; i++) {
				JSONObject other = others.getJSONObject(i);
				SingleSeriesItem sc = new SingleSeriesItem();
				try {
					sc.fillDataFromOthersJSON(other);
					mOtherSeries.add(sc);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	// 参数配置的单独解析
	public static SeriesParameters parseParameters(String json)
			throws Exception {
		JSONObject obj = new JSONObject(json);
		SeriesParameters sps = new SeriesParameters();
		sps.fillDataFromJSON(obj);
		return sps;
	}

	// 售价表的单独解析
	public static SeriesPrices parsePrices(String json) throws Exception {
		JSONObject obj = new JSONObject(json);
		SeriesPrices sps = new SeriesPrices();
		sps.fillDataFromJSON(obj);
		return sps;
	}

	// 销售商列表的单独解析
	public static SeriesShops parseShops(String json) throws Exception {
		JSONObject obj = new JSONObject(json);
		SeriesShops sps = new SeriesShops();
		sps.fillDataFromJSON(obj);
		return sps;
	}

	// 车系下全部新闻列表的单独解析
	public static SeriesNews parseNews(String json) throws Exception {
		JSONArray arr = new JSONArray(json);
		SeriesNews sps = new SeriesNews();
		sps.fillDataFromJSONArray(arr);
		return sps;
	}

	// 新闻页签的新闻列表解析
	public static SeriesNews parseNewsForNewsTab(String json) throws Exception {
		JSONArray arr = new JSONArray(json);
		SeriesNews sps = new SeriesNews();
		sps.fillDataFromNewsTabJSONArray(arr);
		return sps;
	}

	public static SingleShop parseShopDetail(String json) throws Exception {
		SingleShop sgs = new SingleShop();
		JSONObject obj = new JSONObject(json);
		sgs.fillDataFromPureShopDetailJSON(obj);
		return sgs;
	}

	// 经销商详细报价
	public static SingleShop parseShopPriceDetail(String json) throws Exception {
		SingleShop sgs = new SingleShop();
		JSONObject obj = new JSONObject(json);
		sgs.fillDataFromPriceDetailedJSON(obj);
		return sgs;
	}

	/**
	 * mCurrCar is replaced before parsing, so after a failure it holds an empty CarDetail rather
	 * than the previous car.
	 */
	public CarDetail parseCarDetail(String json) throws Exception {
		mCurrCar = new CarDetail();
		JSONObject obj = new JSONObject(json);
		mCurrCar.fillDataFromJSON(obj);
		return mCurrCar;
	}

	public static CarSellers parseCarSellers(String json) throws Exception {
		JSONObject obj = new JSONObject(json);
		CarSellers sps = new CarSellers();
		sps.fillDataFromJSON(obj);
		return sps;
	}

	public SeriesPicSet parsePicSet(String json) throws Exception {
		JSONObject obj = new JSONObject(json);
		SeriesPicSet sps = new SeriesPicSet();
		sps.fillDataFromJSON(obj);
		return sps;
	}

	/**
	 * mPicCateDetail is assigned only after a successful parse, so a failure keeps the previous
	 * category.
	 */
	public SinglePicCateDetail parsePicCate(String json) throws Exception {
		JSONObject obj = new JSONObject(json);
		SinglePicCateDetail spc = new SinglePicCateDetail();
		spc.fillDataFromJSON(obj);
		mPicCateDetail = spc;
		return spc;
	}

	public SinglePicCateDetail getCurrentPicCate() throws Exception {
		return mPicCateDetail;
	}

	public String getPriceStr(Context ctx) {
		StringBuffer sb = new StringBuffer(ctx.getResources().getString(
				R.string.price_text));
		sb.append(mPrice);
		return sb.toString();
	}
	public String getGradeStr(Context ctx) {
		StringBuffer sb = new StringBuffer(ctx.getResources().getString(
				R.string.grade_text));
		sb.append(mGrade);
		return sb.toString();
	}
	public String getScoreStr(Context ctx) {
		return getScoreString(ctx,mScore);
	}
	/**
	 * Any negative score, including the -1.0 default, gives "-". Otherwise the score gets one
	 * decimal, so 4.26 becomes "4.3". The default locale is used, so the separator may be a comma.
	 */
	public static String getScoreString(Context ctx,double score) {
		StringBuffer sb = new StringBuffer("");
		if(score<0){
			sb.append("-");
		}
		else{
			sb.append(String.format("%.1f", score));
		}
		return sb.toString();
	}
}
