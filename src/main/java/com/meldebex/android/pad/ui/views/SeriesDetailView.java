/*
 * Shows one inflated detail layout for a series, with setters that find children by id and fill
 * text, the image, a news row, car and follow lists, or attach listeners to its buttons. Neither
 * constructor calls Initialize, so it must run before any setter, as all of them read mView. Info
 * texts join a string resource label with a value from the series item.
 */
package com.meldebex.android.pad.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldebex.android.pad.R;
import com.meldebex.android.pad.elements.SingleCar;
import com.meldebex.android.pad.elements.SingleNews;
import com.meldebex.android.pad.elements.SingleSeriesItem;
import com.meldebex.android.pad.elements.interfaces.IElement;

import java.util.ArrayList;

public class SeriesDetailView extends LinearLayout {

	LayoutInflater mInflater;
	View mView;
	public SeriesDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SeriesDetailView(Context context) {
		super(context);
	}
	
	/**
	 * Sets full-size layout params, inflates the detail layout and keeps it in mView for the
	 * lookups below.
	 */
	void Initialize()
	{
		setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mInflater = LayoutInflater.from(getContext());
		mView = mInflater.inflate(R.layout.series_detail_view_10, null);
		addView(mView);
	}

	public void setTopBarText(String str)
	{
		// tv_top is searched only inside the top_bar container.
		View topbar = mView.findViewById(R.id.top_bar);
		TextView tv = (TextView)topbar.findViewById(R.id.tv_top);
		
		tv.setText(str);
	}
	
	public void setSeriesImage(Drawable drawable)
	{
		ImageView iv = (ImageView)mView.findViewById(R.id.iv_series);
		// Set as the background, so the drawable is stretched to the view's bounds.
		iv.setBackgroundDrawable(drawable);
	}
	
	public void setSeriesInfo(SingleSeriesItem ssi)
	{
		Resources r = getContext().getResources();
		final TextView tv_price = (TextView)mView.findViewById(R.id.tv_price);
		// Label and value are joined with no separator, e.g. the price label followed directly by
		// mPriceStr.
		tv_price.setText(r.getString(R.string.price_text) + ssi.mPriceStr);
		
		final TextView tv_scale = (TextView)mView.findViewById(R.id.tv_scale);
		tv_scale.setText(r.getString(R.string.grade_text) + ssi.getScaleStr());
		
		final TextView tv_score = (TextView)mView.findViewById(R.id.tv_score);
		tv_score.setText(r.getString(R.string.score_text) + ssi.getScoreStr());
	}
	
	public void setNews(SingleNews news, OnClickListener lsn)
	{
		// Wrapped in a one-element list so RoundListView gives the news the lone-row background
		// and no title.
		RoundListView rlv_news = (RoundListView)mView.findViewById(R.id.rlv_news);
		ArrayList<IElement> news_list = new ArrayList<IElement>();
		news_list.add(news);
		rlv_news.fillView(news_list, null, lsn);
	}
	
	public void fillCarList(ArrayList<SingleCar> cars, OnClickListener lsn)
	{
		// Car views go into a plain LinearLayout without position backgrounds, and repeated calls
		// append more.
		LinearLayout ly_cars_list = (LinearLayout)mView.findViewById(R.id.ly_cars_list);
		int sz = cars.size();
		for(int i=0; i<sz; i++)
		{
			SingleCar sc = cars.get(i);
			
			ly_cars_list.addView(sc.getView(getContext(), lsn));
		}
	}
	
	public void fillFollowList(ArrayList<IElement> follow, OnClickListener lsn)
	{
		RoundListView rlv_follow = (RoundListView)mView.findViewById(R.id.rlv_follow);
		// An empty title means no title row is added.
		rlv_follow.fillView(follow, "", lsn);
	}
	
	public void setParamClickListener(OnClickListener lsn)
	{
		Button bn = (Button)mView.findViewById(R.id.bn_param);
		bn.setOnClickListener(lsn);
	}
	
	public void setPicClickListener(OnClickListener lsn)
	{
		Button bn = (Button)mView.findViewById(R.id.bn_pic);
		bn.setOnClickListener(lsn);
	}
	
	public void setPriceClickListener(OnClickListener lsn)
	{
		Button bn = (Button)mView.findViewById(R.id.bn_price);
		bn.setOnClickListener(lsn);
	}

	public void setShopClickListener(OnClickListener lsn)
	{
		Button bn = (Button)mView.findViewById(R.id.bn_shop);
		bn.setOnClickListener(lsn);
	}
	
	public void setBackClickListener(OnClickListener lsn)
	{
		// Searched anywhere in mView, not only inside the top bar.
		final Button bn_ret = (Button)mView.findViewById(R.id.bn_ret);
		bn_ret.setOnClickListener(lsn);
	}
}
