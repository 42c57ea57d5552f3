/*
 * Holds one process-wide set of data managers plus shared session state: the logged-in account,
 * two province lookup maps, the device id, the two cars picked for comparison and the current
 * model's image list. The first getInstance(Context) call builds the instance and initializes
 * every manager. Account data lives in a preference store opened lazily on the first account call,
 * while everything else is kept in memory only. Destruct tears the managers down and clears the
 * instance so the next getInstance(Context) builds a fresh one.
 */
package com.meldebex.android.pad.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.meldebex.android.pad.datamanagers.ConfigManager;
import com.meldebex.android.pad.datamanagers.FBMLocationManager;
import com.meldebex.android.pad.datamanagers.MBrandManager;
import com.meldebex.android.pad.datamanagers.MCarManager;
import com.meldebex.android.pad.datamanagers.MNewsManager;
import com.meldebex.android.pad.datamanagers.MSeriesManager;
import com.meldebex.android.pad.datamanagers.MShopManager;
import com.meldebex.android.pad.elements.ExhibitionSet;
import com.meldebex.android.pad.elements.SingleAccount;
import com.meldebex.android.pad.elements.SingleCar;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSingleton {

	private static final String mPrefName = "CSPref";

	private static DataSingleton instance = null;

	private ConfigManager cfgManager;

	/**
	 * The instance is assigned only after the constructor returns, so if any manager's Initialize
	 * throws, the exception reaches the caller and the next call starts again from scratch; the
	 * singleton keeps the application context, not the caller's.
	 */
	public static DataSingleton getInstance(Context ctx) throws Exception {
		if (instance == null) {
			instance = new DataSingleton(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has succeeded, and again after Destruct.
	 */
	public static DataSingleton getInstance() {
		return instance;
	}

	private SingleAccount mAccount;

	public TreeMap<Integer, String> mProvinces = new TreeMap<Integer, String>();
	public TreeMap<Integer, String> mProvincesNewsTab = new TreeMap<Integer, String>();

	private String deviceID = "";

	/**
	 * brandMgr is already built by its field initializer, which runs before this body, so only its
	 * Initialize is called here; the other managers are created and initialized in this order.
	 */
	private DataSingleton(Context ctx) throws Exception {
		brandMgr.Initialize(ctx);

		carMgr = new MCarManager();
		carMgr.Initialize(ctx);

		seriesMgr = new MSeriesManager();
		seriesMgr.Initialize(ctx);

		shopMgr = new MShopManager();
		shopMgr.Initialize(ctx);

		newsMgr = new MNewsManager();
		newsMgr.Initialize(ctx);

		locMgr = new FBMLocationManager();
		locMgr.Initialize(ctx);
	}

	/**
	 * Afterwards this object's manager fields and province maps are null, so an old reference must
	 * not be used again; getInstance(Context) makes a new instance.
	 */
	public void Destruct() {
		brandMgr.Destruct();
		brandMgr = null;
		carMgr.Destruct();
		carMgr = null;
		seriesMgr.Destruct();
		seriesMgr = null;
		shopMgr.Destruct();
		shopMgr = null;
		newsMgr.Destruct();
		newsMgr = null;
		locMgr.Destruct();
		locMgr = null;
		mProvinces = null;
		mProvincesNewsTab = null;
		instance = null;
	}

	/**
	 * The logged flag is read on every call: when false the cached account is dropped and null
	 * returned; when true the same SingleAccount object is reused and refreshed from the store, so
	 * earlier references see the update. After any setAccount the password read back is empty.
	 */
	public SingleAccount getAccount(Context ctx) {
		if (cfgManager == null) {
			cfgManager = new ConfigManager(ctx, mPrefName);
		}
		boolean logged = cfgManager.getBoolean("logged", false);
		if (!logged) {
			mAccount = null;
		} else {
			if (mAccount == null) {
				mAccount = new SingleAccount();
			}
			mAccount.username = cfgManager.getString("username", "");
			mAccount.password = cfgManager.getString("password", "");
			mAccount.uid = cfgManager.getString("uid", "");
			mAccount.userkey = cfgManager.getString("userkey", "");
		}
		return mAccount;
	}

	/**
	 * A null account means logout: the flag is cleared and every stored field is set to empty.
	 */
	public void setAccount(Context ctx, SingleAccount acc) {
		if (cfgManager == null) {
			cfgManager = new ConfigManager(ctx, mPrefName);
		}
		if (acc != null) {
			cfgManager.setFieldValue("logged", true);
			cfgManager.setFieldValue("username", acc.username);
			// The password is not kept: later requests carry uid and userkey.
			cfgManager.setFieldValue("password", "");
			cfgManager.setFieldValue("uid", acc.uid);
			cfgManager.setFieldValue("userkey", acc.userkey);
		} else {
			cfgManager.setFieldValue("logged", false);
			cfgManager.setFieldValue("username", "");
			cfgManager.setFieldValue("password", "");
			cfgManager.setFieldValue("uid", "");
			cfgManager.setFieldValue("userkey", "");
		}
	}

	/**
	 * The map is cleared first, so a malformed array leaves it empty or holding only the items
	 * before the bad one. Keys sort by id and a repeated id keeps its last name;
	 * [{"id":2,"province":"B"},{"id":1,"province":"A"}] iterates 1→A then 2→B.
	 */
	public void parseProvinces(String json) throws Exception {
		mProvinces.clear();
		JSONArray arr = new JSONArray(json);
		int cnt = arr.length();
		for (int i = 0; i < cnt; i++) {
			JSONObject obj = arr.getJSONObject(i);
			int id = obj.getInt("id");
			String nm = obj.getString("province");
			mProvinces.put(id, nm);
		}
	}

	/**
	 * Same as parseProvinces, but each name comes from the columnname key.
	 */
	public void parseProvincesNewsTab(String json) throws Exception {
		mProvincesNewsTab.clear();
		JSONArray arr = new JSONArray(json);
		int cnt = arr.length();
		for (int i = 0; i < cnt; i++) {
			JSONObject obj = arr.getJSONObject(i);
			int id = obj.getInt("id");
			String nm = obj.getString("columnname");
			mProvincesNewsTab.put(id, nm);
		}
	}

	/**
	 * The id is fetched once and cached; if the system returns null, the next call queries again.
	 */
	public String getIMEI(Context ctx) {
		if (deviceID == null || deviceID == "") {
			TelephonyManager telephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = telephonyManager.getDeviceId();
		}
		return deviceID;
	}

	/**********************************************************************************
	 * list cars Start
	 **********************************************************************************/
	public ArrayList<ExhibitionSet.SingleExhibition.SingleAlbum.SingleImage> mImgList = null;
	private SingleCar.SingleCarItem leftCar;
	private SingleCar.SingleCarItem rightCar;

	public MBrandManager brandMgr = new MBrandManager();
	public MCarManager carMgr;
	public MSeriesManager seriesMgr;
	public MShopManager shopMgr;
	public MNewsManager newsMgr;
	public FBMLocationManager locMgr;

	public SingleCar.SingleCarItem getLeftCar() {
		return leftCar;
	}

	public void setLeftCar(SingleCar.SingleCarItem car) {
		leftCar = car;
	}

	public SingleCar.SingleCarItem getRightCar() {
		return rightCar;
	}

	public void setRightCar(SingleCar.SingleCarItem car) {
		rightCar = car;
	}

	/**
	 * Creates the list on first use and then returns that same list, so callers fill and read it
	 * in place; setting mImgList to null makes the next call start a new empty list.
	 */
	public ArrayList<ExhibitionSet.SingleExhibition.SingleAlbum.SingleImage> getCurrentModelImages() {
		if (mImgList == null) {
			mImgList = new ArrayList<ExhibitionSet.SingleExhibition.SingleAlbum.SingleImage>();
		}
		return mImgList;
	}

	/**********************************************************************************
	 * list cars End
	 **********************************************************************************/
}
