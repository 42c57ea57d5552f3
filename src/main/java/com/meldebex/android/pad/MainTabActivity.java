/*
 * Hosts five tabs, each backed by its own activity, and switches between them with five image
 * buttons along the bottom. Each button click resets the previously pressed button's image,
 * presses its own and selects the matching tab. mCurTab records which button currently shows the
 * pressed image. On destroy, the shared DataSingleton is torn down.
 */
package com.meldebex.android.pad;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.meldebex.android.pad.common.DataSingleton;

public class MainTabActivity extends TabActivity {
	
	TabHost.TabSpec CarsTab;	
	TabHost.TabSpec NewsTab;	
	TabHost.TabSpec PriceTab;	
	TabHost.TabSpec ShopsTab;	
	TabHost.TabSpec ToolsTab;
	TabHost tabHost;
	/**
	 * Index i in bnBottom matches tab i and the entries at index i in both image arrays.
	 */
	ImageButton[] bnBottom = new ImageButton[5];
	private int[] pressResources = 
		{R.drawable.tab_1_press,R.drawable.tab_2_press,R.drawable.tab_3_press,R.drawable.tab_4_press,R.drawable.tab_5_press};
	private int[] normalResources = 
		{R.drawable.tab_1_normal,R.drawable.tab_2_normal,R.drawable.tab_3_normal,R.drawable.tab_4_normal,R.drawable.tab_5_normal};
	
	/**
	 * mCurTab starts at 0 and is the index of the button that shows the pressed image.
	 */
	private int mCurTab;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab_activity);
		// 取得TabHost对象
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		CarsTab = tabHost.newTabSpec("tab1");
		NewsTab = tabHost.newTabSpec("tab2");
		PriceTab = tabHost.newTabSpec("tab3");
		ShopsTab = tabHost.newTabSpec("tab4");
		ToolsTab = tabHost.newTabSpec("tab5");

		CarsTab.setIndicator("1").setContent(
				new Intent(this, CarsTabActivity.class));
		NewsTab.setIndicator("2").setContent(
				new Intent(this, NewsTabActivity.class));
		PriceTab.setIndicator("3").setContent(
				new Intent(this, PriceTabActivity.class));
		ShopsTab.setIndicator("4").setContent(
				new Intent(this, ShopsTabActivity.class));
		ToolsTab.setIndicator("5").setContent(
				new Intent(this, ToolsTabActivity.class));
		
		tabHost.addTab(CarsTab);
		tabHost.addTab(NewsTab);
		tabHost.addTab(PriceTab);
		tabHost.addTab(ShopsTab);
		tabHost.addTab(ToolsTab);		

		bnBottom[0] = (ImageButton)findViewById(R.id.main_tab_button_0);
		bnBottom[1] = (ImageButton)findViewById(R.id.main_tab_button_1);
		bnBottom[2] = (ImageButton)findViewById(R.id.main_tab_button_2);
		bnBottom[3] = (ImageButton)findViewById(R.id.main_tab_button_3);
		bnBottom[4] = (ImageButton)findViewById(R.id.main_tab_button_4);
		
		for(int i = 0;i < pressResources.length; i++){
			// j is a final copy of i so each listener keeps its own index.
			final int j = i;
			bnBottom[i].setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View arg0) {
					// The old button is reset before the new one is pressed. For example, with tab
					// 0 showing, a tap on button 3 sets button 0 to normal and button 3 to
					// pressed, shows tab 3 and sets mCurTab to 3. Tapping the current button
					// resets and then presses it again.
					bnBottom[mCurTab].setImageResource(normalResources[mCurTab]);
					bnBottom[j].setImageResource(pressResources[j]);
					tabHost.setCurrentTab(j);	
					mCurTab = j;
				}
			});
		}
		// mCurTab is still 0 here, so this gives button 0 its pressed image and selects the first
		// tab.
		bnBottom[0].performClick();

	}
	@Override
	protected void onDestroy() {
		// Errors from Destruct are only logged, so super.onDestroy still runs.
		try {
			DataSingleton.getInstance().Destruct();
		} catch (Exception e) {
			Log.e("MeldeBex-Data", "Destruct", e);
		}
		super.onDestroy();
	}
	
}
