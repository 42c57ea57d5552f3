/*
 * Parses a JSON array of saved favourites, all of one kind (car or article) chosen at
 * construction, into list elements that show a name and a description. The collection passes its
 * type to every SingleFav it creates, and that type decides which JSON keys fill which fields. The
 * TYPE_ constants live on the outer class and are read by the nested class.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteCollection {
	public static class SingleFav implements IJSONData, IElement {
		public int mType = -1;
		public String myID = "";
		public String itemID = "";
		public String mName = "";
		public String mDes = "";
		public String mUrl = "";
		public String imgUrl = "";

		public SingleFav(int type) {
			mType = type;
		}

		@Override
		public void fillDataFromJSON(JSONObject obj) throws Exception {
			// For articles, itemID holds the article id and myID stays empty. For cars, myID holds
			// the favourite's own id and itemID holds the catesubclass value. Any other type
			// leaves every field at "".
			if (mType == TYPE_ARTICLE) {
				itemID = LocalToolkit.getStringFromJSON(obj, "id", "");
				mName = LocalToolkit.getStringFromJSON(obj, "title", "");
				mDes = LocalToolkit.getStringFromJSON(obj, "shortsummary", "");
				mUrl = LocalToolkit.getStringFromJSON(obj, "url", "");
			} else if (mType == TYPE_CAR) {
				myID = LocalToolkit.getStringFromJSON(obj, "id", "");
				mName = LocalToolkit.getStringFromJSON(obj, "cname", "");
				mDes = LocalToolkit.getStringFromJSON(obj, "brandname", "");
				imgUrl = LocalToolkit.getStringFromJSON(obj, "pic", "");
				itemID = LocalToolkit.getStringFromJSON(obj, "catesubclass", "");
			}
		}

		@Override
		public View getView(Context ctx, View.OnClickListener listener) {
			View v = LayoutInflater.from(ctx).inflate(R.layout.radapter_fav,
					null);
			TextView name = (TextView) v.findViewById(R.id.tv_title);
			name.setText(mName);
			TextView fac = (TextView) v.findViewById(R.id.tv_des);
			fac.setText(mDes);
			if (listener != null) {
				v.setOnClickListener(listener);
			}
			return v;
		}
	}

	public static final int TYPE_CAR = 1;
	public static final int TYPE_ARTICLE = 2;
	public int mType = -1;
	public ArrayList<SingleFav> mFavs = new ArrayList<SingleFav>();

	public FavoriteCollection(int type) {
		mType = type;
	}

	/**
	 * The list is cleared only after the text parses as an array, so invalid JSON leaves earlier
	 * favourites intact. An element that is not an object throws midway, keeping the entries added
	 * so far.
	 */
	public void fillDataFromJSON(String json) throws Exception {
		JSONArray arr = new JSONArray(json);
		mFavs.clear();
		int cnt = arr.length();
		for (int i = 0; i < cnt; i++) {
			SingleFav sc = new SingleFav(mType);
			sc.fillDataFromJSON(arr.getJSONObject(i));
			mFavs.add(sc);
		}
	}
}
