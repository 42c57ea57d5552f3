/*
 * Turns a JSON array of user comments on a car series into list elements, each showing the user
 * name, the text and a star image. The string overload of fillDataFromJSON is the entry point that
 * fills mComments; the JSONObject overload required by the interface does nothing.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.SeriesDetailActivity;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesComments implements IJSONData {
	public static class SingleComment implements IJSONData, IElement {
		public int mID = -1;// 评论ID
		public String mContent = "";
		public double mScore = -1.0; // 用户评分
		public String mUser = "";

		@Override
		public void fillDataFromJSON(JSONObject obj) throws Exception {
			mID = obj.getInt("tid"); // 评论ID
			mContent = obj.getString("messagecn");
			mScore = obj.getDouble("score");
			mUser = obj.getString("username");
		}

		@Override
		public View getView(Context ctx, View.OnClickListener listener) {
			View v = LayoutInflater.from(ctx).inflate(
					R.layout.radapter_comment, null);
			TextView name = (TextView) v.findViewById(R.id.tv_user);
			name.setText(mUser);
			TextView des = (TextView) v.findViewById(R.id.tv_comment);
			des.setText(mContent);
			ImageView iv = (ImageView) v.findViewById(R.id.iv_star);
			// The score is rounded to the nearest whole number before lookup, so 3.5 becomes 4 and
			// 3.4 becomes 3. A result of -1 sets no image, and the view keeps its layout default.
			int rid = SeriesDetailActivity
					.getStarResID((int) Math.round(mScore));
			if (rid != -1) {
				iv.setImageResource(rid);
			}
			// The comment ID goes into the view tag, which lets a shared click listener read which
			// comment was tapped.
			v.setTag(mID);
			if (listener != null) {
				v.setOnClickListener(listener);
			}
			return v;
		}
	}

	public ArrayList<SingleComment> mComments = new ArrayList<SingleComment>();

	/**
	 * Clearing happens after the array parses, so bad JSON keeps the old comments. A failure
	 * partway leaves the comments added up to that point.
	 */
	public void fillDataFromJSON(String json) throws Exception {
		JSONArray arr = new JSONArray(json);
		mComments.clear();
		int cnt = arr.length();
		for (int i = 0; i < cnt; i++) {
			SingleComment sc = new SingleComment();
			sc.fillDataFromJSON(arr.getJSONObject(i));
			mComments.add(sc);
		}
	}

	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
	}
}
