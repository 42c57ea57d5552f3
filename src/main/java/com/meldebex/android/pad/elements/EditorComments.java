/*
 * Wraps an editor's positive and negative remarks from JSON as two list elements, each inflating a
 * titled, colour-coded row. fillDataFromJSON creates both elements every time, even when a text is
 * absent. hasContent then decides whether anything is worth showing, and fillElements replaces a
 * list's contents with the good element followed by the bad one.
 */
package com.meldebex.android.pad.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.elements.interfaces.IJSONData;

import java.util.ArrayList;

import org.json.JSONObject;

public class EditorComments implements IJSONData {
	public static class SingleEditorComment implements IElement {
		public static final int TYPE_GOOD = 1;
		public static final int TYPE_BAD = 2;
		public String mStr = "";
		public int mType = -1;

		public SingleEditorComment(int type) {
			mType = type;
		}

		@Override
		public View getView(Context ctx, View.OnClickListener listener) {
			View v = LayoutInflater.from(ctx).inflate(
					R.layout.radapter_editor, null);
			TextView name = (TextView) v.findViewById(R.id.tv_title);
			// Any type other than TYPE_GOOD, including the -1 default, gets the negative label.
			if (mType == TYPE_GOOD) {
				name.setText(R.string.good_comment_colon);
				// 深红
				name.setTextColor(Color.rgb(128, 0, 0));
			} else {
				name.setText(R.string.bad_comment_colon);
				// 深绿
				name.setTextColor(Color.rgb(0, 128, 0));
			}
			TextView fac = (TextView) v.findViewById(R.id.tv_detail);
			fac.setText(mStr);
			if (listener != null) {
				v.setOnClickListener(listener);
			}
			return v;
		}
	}

	public SingleEditorComment mGood = null;
	public SingleEditorComment mBad = null;

	@Override
	public void fillDataFromJSON(JSONObject obj) throws Exception {
		String mGoodStr = LocalToolkit.getStringFromJSON(obj, "goodcomment", "");
		String mBadStr = LocalToolkit.getStringFromJSON(obj, "badcomment", "");
		
		mGood = new SingleEditorComment(SingleEditorComment.TYPE_GOOD);
		mGood.mStr = mGoodStr;
		
		mBad = new SingleEditorComment(SingleEditorComment.TYPE_BAD);
		mBad.mStr = mBadStr;
	}

	/**
	 * A text counts as content only at two or more characters, so an empty or one-character remark
	 * is ignored; for example, good "" and bad "ok" gives true.
	 */
	public boolean hasContent(){
		return (mGood!=null&&mGood.mStr != null&&mGood.mStr.length()>=2)||(mBad!=null&&mBad.mStr != null&&mBad.mStr.length()>=2);
	}
	/**
	 * Before fillDataFromJSON has run, both fields are null, and this adds two null entries to the
	 * list.
	 */
	public void fillElements(ArrayList<IElement> mItems) {
		mItems.clear();
		mItems.add(mGood);
		mItems.add(mBad);
	}
}
