/*
 * A vertical LinearLayout that stacks an optional title and then rows, giving each row a
 * background by its position: a lone row, first, middle or last. The fill methods take IElement
 * items, one View, or ready-made Views; each appends to existing children instead of replacing
 * them.
 */
package com.meldebex.android.pad.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.ui.interfaces.IRoundView;

import java.util.ArrayList;

public class RoundListView extends LinearLayout implements IRoundView {

	public RoundListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(VERTICAL);
		setPadding(10, 10, 10, 10);
	}

	public RoundListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(10, 10, 10, 10);
	}
	
	@Override
	public void fillView(ArrayList<IElement> items, String topbar_title, OnClickListener lsn)
	{
		// The title row is added only for a non-null, non-empty string, so callers pass null or ""
		// to omit it.
		if( topbar_title != null && !topbar_title.equals("") )
		{
			TextView tv_title = getTitleTV();
			
			tv_title.setText(topbar_title);
			addView(tv_title);
		}
		
		// Positions count only the rows, not the title, so the title never changes which row is
		// first.
		int sz = items.size();
		
		for(int i=0; i<sz; i++)
		{
			IElement si = items.get(i);
			// Each element builds its own view and wires the listener itself.
			View si_view = si.getView(getContext(), lsn);
			
			addView(si_view);
			
			setChildBackground(sz, i, si_view);
		}
	}
	
	public void fillSingleView(View v, String topbar_title, OnClickListener lsn)
	{
		if( topbar_title != null && !topbar_title.equals("") )
		{
			TextView tv_title = getTitleTV();
			
			tv_title.setText(topbar_title);
			addView(tv_title);
		}
		
		addView(v);
		// Here the listener goes on the view directly, since a plain View has no element to pass
		// it to.
		v.setOnClickListener(lsn);
		setChildBackground(1, 0, v);
	}
	
	/**
	 * No listener is attached in this variant.
	 */
	public void fillArrayViews(ArrayList<View> items, String topbar_title)
	{
		if( topbar_title != null && !topbar_title.equals("") )
		{
			TextView tv_title = getTitleTV();
			
			tv_title.setText(topbar_title);
			addView(tv_title);
		}
		
		int sz = items.size();
		
		for(int i=0; i<sz; i++)
		{
			View v = items.get(i);
			
			addView(v);
			
			setChildBackground(sz, i, v);
		}
	}
	
	private TextView getTitleTV()
	{
		// Inflated with no parent, giving a fresh TextView per call.
		return (TextView)View.inflate(getContext(), R.layout.tv_title, null);
	}
	
	private void setChildBackground(int total, int pos, View v)
	{
		// Out-of-range positions leave the background unchanged. Example with total 3: pos 0 gets
		// first, 1 mid, 2 last.
		if( total > 0 && pos < total && pos >= 0 )
		{
			if( total == 1 )
			{
				v.setBackgroundResource(R.drawable.ly_bg_selector);
			}
			else
			{
				if( pos == 0 )
					v.setBackgroundResource(R.drawable.ly_first_bg_selector);
				else if( pos == total-1 )
					v.setBackgroundResource(R.drawable.ly_last_bg_selector);
				else
					v.setBackgroundResource(R.drawable.ly_mid_bg_selector);
			}
		}
	}
}
