/*
 * Parses a three-level hierarchy of exhibitions, their albums and the album images, each level
 * from a separate JSON array string through the static fillContent at that level.
 * ExhibitionSet.fillContent yields exhibitions, SingleExhibition.fillContent yields albums and
 * SingleAlbum.fillContent yields images. Nothing links the levels except the IDs the caller uses
 * to fetch the next array. At each level an entry whose required keys fail is dropped instead of
 * failing the whole list. A string that is not a JSON array, or an element that is not an object,
 * throws.
 */
package com.meldebex.android.pad.elements;

import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExhibitionSet {
	public static class SingleExhibition implements IJSONData {
		public static class SingleAlbum implements IJSONData {
			public static class SingleImage implements IJSONData {
				public int mID = -1;
				public String mName = "";
				public String mUrl = "";
				public String mFullImgUrl = "";

				@Override
				public void fillDataFromJSON(JSONObject obj) throws Exception {
					mID = obj.getInt("id");
					try {
						mName = obj.getString("name");
					} catch (Exception ex) {
						// 可能为空
					}
					String svr = obj.getString("serverurl");
					String img = obj.getString("imgfile");
					// Both URLs share the server and file and differ only in the size segment:
					// server S and file F give S/0_120/F here and S/0_240/F for the full image.
					mUrl = svr + "/0_120/" + img;
					mFullImgUrl = svr + "/0_240/" + img;
				}
			}

			public int mID = -1;
			public String mName = "";
			public String mAddDate = "";
			public String mModDate = "";
			public int mPicNum = -1;// 图片张数

			@Override
			public void fillDataFromJSON(JSONObject obj) throws Exception {
				mID = obj.getInt("id");
				mName = obj.getString("name");
				try {
					mAddDate = obj.getString("add_date");
				} catch (Exception ex) {
					// 可能为空的
				}
				try {
					mModDate = obj.getString("modi_date");
				} catch (Exception ex) {
					// 可能为空的
				}
				try {
					mPicNum = obj.getInt("pic_num");
				} catch (Exception ex) {
					// 可能为空的
				}
			}

			public static ArrayList<SingleImage> fillContent(String json)
					throws Exception {
				ArrayList<SingleImage> res = new ArrayList<SingleImage>();
				JSONArray arr = new JSONArray(json);
				int cnt = arr.length();
				for (int i = 0; i < cnt; i++) {
					JSONObject obj = arr.getJSONObject(i);
					try {
						SingleImage sga = new SingleImage();
						sga.fillDataFromJSON(obj);
						res.add(sga);
					} catch (Exception ex) {
						// 不处理
					}
				}
				return res;
			}
		}

		public int mID = -1;
		public String mName = "";
		public String mAddDate = "";
		public String mModDate = "";
		public int mPicNum = -1;// 图片张数

		@Override
		public void fillDataFromJSON(JSONObject obj) throws Exception {
			mID = obj.getInt("id");
			mName = obj.getString("name");
			try {
				mAddDate = obj.getString("add_date");
			} catch (Exception ex) {
				// 可能为空的
			}
			try {
				mModDate = obj.getString("modi_date");
			} catch (Exception ex) {
				// 可能为空的
			}
			try {
				mPicNum = obj.getInt("pic_num");
			} catch (Exception ex) {
				// 可能为空的
			}
		}

		public static ArrayList<SingleAlbum> fillContent(String json)
				throws Exception {
			ArrayList<SingleAlbum> result = new ArrayList<SingleAlbum>();
			JSONArray arr = new JSONArray(json);
			int cnt = arr.length();
			for (int i = 0; i < cnt; i++) {
				JSONObject obj = arr.getJSONObject(i);
				try {
					SingleAlbum sga = new SingleAlbum();
					sga.fillDataFromJSON(obj);
					result.add(sga);
				} catch (Exception ex) {
					// 不处理
				}
			}
			return result;
		}
	}

	public static ArrayList<SingleExhibition> fillContent(String json)
			throws Exception {
		ArrayList<SingleExhibition> result = new ArrayList<SingleExhibition>();
		JSONArray arr = new JSONArray(json);
		int cnt = arr.length();
		for (int i = 0; i < cnt; i++) {
			JSONObject obj = arr.getJSONObject(i);
			try {
				SingleExhibition sge = new SingleExhibition();
				sge.fillDataFromJSON(obj);
				result.add(sge);
			} catch (Exception ex) {
				// 不处理
			}
		}
		return result;
	}
}
