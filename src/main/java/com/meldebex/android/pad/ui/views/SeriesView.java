/*
 * Shows car series items grouped under header rows, in an inflated layout whose ListView is found
 * once in Initialize, which both constructors call. fillList flattens each series into a header
 * item with mID -1 followed by its items; fillSearchList lists items without headers. The adapter
 * turns headers into gray separator views tagged -1 and other items into their own views tagged
 * with mID, so click handlers can tell rows apart by tag.
 */
package com.meldebex.android.pad.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.android.pad.CarsTabActivity;
import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.SingleSeries;
import com.meldebex.android.pad.elements.SingleSeriesItem;

import java.util.ArrayList;

public class SeriesView extends LinearLayout {

	ListView mSeriesLV;
	LayoutInflater mInflater;
	View mSeriesView;
	
	public SeriesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Initialize();
	}

	public SeriesView(Context context) {
		super(context);
		
		Initialize();
	}

	void Initialize()
	{
		setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mInflater = LayoutInflater.from(getContext());
		mSeriesView = mInflater.inflate(R.layout.series_list_view_7, null);
		addView(mSeriesView);
		mSeriesLV = (ListView)mSeriesView.findViewById(R.id.lv_series_list);
	}
	
	public void setTopBarText(String str)
	{
		View topbar = mSeriesView.findViewById(R.id.top_bar);
		TextView tv = (TextView)topbar.findViewById(R.id.tv_top);
		
		tv.setText(str);
	}
	
	/*
	 *  ListAdapter is obligatory in mSeriesLV::setAdapter()
	 */
	class SeriesListAdapter extends ArrayAdapter<SingleSeriesItem>
	{
        private LayoutInflater mInflater=null;
        private Context mContext=null;
		
        public SeriesListAdapter(Context context) {  
        	// getView below builds every row itself, so this layout is not inflated for list rows.
        	super(context, android.R.layout.simple_list_item_1);  //아무거나 넣어 보장
        	
        	mContext = context;
            mInflater=LayoutInflater.from(mContext);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// mID -1 marks a header made by fillList rather than a real item.
        	SingleSeriesItem item = getItem(position);
        	
			View view;
			
			if(item.mID == -1)
			{
				// Header text is the series name copied into the header item.
				view = CarsTabActivity.getSepView(getSeriesSepStr(item), mInflater);
				view.setBackgroundColor(Color.GRAY);
				view.setTag(-1);
			}
			else
			{
				// convertView is not reused; each call builds a fresh row view.
				view = item.getView(mContext, null);
				view.setTag(item.mID);
			}
        	
            return view;
        }
	}
	
	public void fillList(ArrayList<SingleSeries> slist, AdapterView.OnItemClickListener lsn)
	{
		SeriesListAdapter adapter = new SeriesListAdapter(getContext());
		
		// A null list leaves the previous adapter and listener in place.
		if( slist != null )
		{
			int sz = slist.size();
			
			for(int i=0; i<sz; i++)
			{
				SingleSeries ss = slist.get(i);
				// Example: series with 3 and 2 items give 7 rows, headers at positions 0 and 4,
				// items at 1 to 3 and 5 to 6.
				SingleSeriesItem ssi = new SingleSeriesItem();
				ssi.mID = -1;
				ssi.mName = ss.mName;
				adapter.add(ssi);
				
				int icnt = ss.mItems.size();
				for(int j=0; j<icnt; j++)
				{
					SingleSeriesItem ssitem = ss.mItems.get(j);
					adapter.add(ssitem);
				}
			}

			mSeriesLV.setAdapter(adapter);
		
			mSeriesLV.setOnItemClickListener(lsn);
		}
	}
	
	public void fillSearchList(ArrayList<SingleSeriesItem> slist, AdapterView.OnItemClickListener lsn)
	{
		// Unlike fillList, slist must not be null here.
		int sz = slist.size();
		SeriesListAdapter adapter = new SeriesListAdapter(getContext());
		for(int i=0; i<sz; i++)
		{
			slist.get(i).getView(getContext(), null);
			adapter.add(slist.get(i));
		}
		mSeriesLV.setAdapter(adapter);
	
		mSeriesLV.setOnItemClickListener(lsn);
	}

	String getSeriesSepStr(SingleSeriesItem ssitem)
	{
		return ssitem.mName;
	}

	public void setBackClickListener(OnClickListener lsn)
	{
		// bn_ret is searched only inside the top bar.
		View topbar = mSeriesView.findViewById(R.id.top_bar);
		final Button bn_ret = (Button)topbar.findViewById(R.id.bn_ret);
		bn_ret.setOnClickListener(lsn);
	}
}
