/*
 * Parses fuel figures grouped by engine displacement into sets, each holding optional manual and
 * automatic pairs of reference and average consumption. The top-level JSON object's keys are
 * displacements in millilitres, turned into a label such as "1.6L排量"; each value object supplies
 * the MT and AT figures. fillElements then flattens a set into list rows, manual before automatic.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SeriesFuelConsumption implements IJSONData {

	public static class SingleFuelSet implements IJSONData {
		public static class SingleFuelPair implements IElement {
			public String mType = ""; // AT或MT
			public String mFac = "";// 参考油耗
			public String mAvg = "";// 平均油耗

			public SingleFuelPair(String type) {
				mType = type;
			}

			@Override
			public View getView(Context ctx, View.OnClickListener listener) {
				View v = LayoutInflater.from(ctx).inflate(
						R.layout.radapter_fuel, null);
				TextView name = (TextView) v.findViewById(R.id.tv_type);
				// Only "MT", in any letter case, gets the manual label; every other type string
				// shows as automatic.
				if(mType.equalsIgnoreCase("MT")){
					name.setText(R.string.mt);
				}
				else{
					name.setText(R.string.at);
				}
				TextView fac = (TextView) v.findViewById(R.id.tv_fac);
				fac.setText(mFac);
				TextView avg = (TextView) v.findViewById(R.id.tv_avg);
				avg.setText(mAvg);
				if(listener!=null){
					v.setOnClickListener(listener);
				}
				return v;
			}
		}

		public SingleFuelPair mAT = null;
		public SingleFuelPair mMT = null;
		public String mVol = "";// 排量

		public SingleFuelSet(String vol) {
			try {
				// A key such as "1598" becomes 1.598 L and prints as "1.6L排量". A non-numeric key
				// leaves mVol empty instead of failing the set.
				int v = Integer.parseInt(vol);// ml
				float f = ((float) v) / 1000;// L
				mVol = String.format("%.1fL排量", f);
			} catch (Exception ex) {
				mVol = "";
			}
		}

		/**
		 * Appends without clearing, so calling this for several sets builds one combined list. A
		 * set with neither pair adds nothing.
		 */
		public void fillElements(ArrayList<IElement> mItems) {
			if (mMT != null) {
				mItems.add(mMT);
			}
			if (mAT != null) {
				mItems.add(mAT);
			}
		}

		@Override
		public void fillDataFromJSON(JSONObject obj) throws Exception {
			// The MT or AT key only decides whether a pair exists; its figures come from the
			// separate Mfacoil/MTavg and Afacoil/ATavg keys.
			if (obj.has("MT")) {
				mMT = new SingleFuelPair("MT");
				mMT.mFac = LocalToolkit.getStringFromJSON(obj, "Mfacoil", "");// 参考油耗
				mMT.mAvg = LocalToolkit.getStringFromJSON(obj, "MTavg", "");// 平均油耗
			}
			if (obj.has("AT")) {
				mAT = new SingleFuelPair("AT");
				mAT.mFac = LocalToolkit.getStringFromJSON(obj, "Afacoil", "");// 参考油耗
				mAT.mAvg = LocalToolkit.getStringFromJSON(obj, "ATavg", "");// 平均油耗
			}
		}
	}

	public ArrayList<SingleFuelSet> mFuels = new ArrayList<SingleFuelSet>();

	/**
	 * Clears only after the JSON parses. A value that is not an object throws and stops the parse,
	 * keeping the sets added so far.
	 */
	public void fillDataFromJSON(String json) throws Exception {
		JSONObject vols = new JSONObject(json);
		mFuels.clear();
		Iterator<String> iter = vols.keys();
		while (iter.hasNext()) {
			String vol = iter.next();
			JSONObject obj = vols.getJSONObject(vol);
			SingleFuelSet sc = new SingleFuelSet(vol);
			sc.fillDataFromJSON(obj);
			mFuels.add(sc);
		}
	}

	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
	}
}
