/*
 * Lets the user pick a left car and a right car through BrandListActivity, then opens a
 * side-by-side comparison page for them. The chosen cars are kept in DataSingleton, not in this
 * activity. onCreate and onActivityResult read them back and set each side's name, picture, change
 * button and has-flag. switchCompareBNState enables the compare button only when both flags are
 * true. Leaving through the top-bar back button or the hardware back key clears both singleton
 * slots, so the next visit starts empty.
 */
package com.meldebex.android.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.SingleCar;

public class CompareActivity extends MeldeBexActivity {
	/**
	 * The two %d placeholders take the left car's mID and then the right car's; IDs 12 and 34 give
	 * ...pid1=12&pid2=34.
	 */
	private static final String UrlBase = "http://product.autocompare.example/m/compare_param.php?pid1=%d&pid2=%d";
	
	/**
	 * Request code for startActivityForResult; onActivityResult checks the result code against
	 * RESULT_LEFT and RESULT_RIGHT to decide which side to refresh.
	 */
	public static final int COMPARE_REQUEST = 1;			//请求对比车辆车款
	public static final int RESULT_LEFT = 2;				//对比车辆返回左侧
	public static final int RESULT_RIGHT = 3;				//对比车辆返回右侧
	
	Button bnLeftCar,bnRightCar;							//选择左右侧车辆
	Button bnChgLeft,bnChgRight;							//变更左右侧车辆
	Button bnCompare;										//开始对比
	
	TextView tvLeftCar,tvRightCar;							//左右车辆名称
	
	private View mTopBar;
	
	/**
	 * Only these flags decide whether bnCompare is enabled; they mirror what the singleton held
	 * when the screen was last refreshed.
	 */
	private  boolean hasLeftCar = false;
	private boolean hasRightCar = false;
	
	@Override
	public void onLoginSuccess() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_activity);
			
		tvLeftCar = (TextView)findViewById(R.id.tv_leftcar);
		tvRightCar = (TextView)findViewById(R.id.tv_rightcar);
		
		bnLeftCar = (Button)findViewById(R.id.bn_leftcar);
		bnLeftCar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				startCarSelection(true);
			}
		});
		
		bnRightCar = (Button)findViewById(R.id.bn_rightcar);
		bnRightCar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				startCarSelection(false);
			}
		});
		
		bnCompare = (Button)findViewById(R.id.bn_compare);
		bnCompare.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Re-reads the singleton at click time, so if either slot has been cleared the
				// click does nothing even though the button is enabled.
				SingleCar.SingleCarItem lcar=DataSingleton.getInstance().getLeftCar(),rcar=DataSingleton.getInstance().getRightCar();
				if(lcar==null||rcar==null)	return;
				int id1 = lcar.mID,id2 = rcar.mID;
				
				String url = String.format(UrlBase, id1,id2);
				
				Intent it=new Intent(CompareActivity.this, CompareDetailActivity.class);
				it.putExtra("url",url);
				startActivity(it);
			}
		});
		
		bnChgLeft = (Button)findViewById(R.id.bn_left_change);
		bnChgLeft.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startCarSelection(true);
			}
		});
		bnChgRight = (Button)findViewById(R.id.bn_right_change);
		bnChgRight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startCarSelection(false);
			}
		});
		
		// Restores selections still held in the singleton. Any exception, for example while
		// loading an image, is swallowed and the remaining steps are skipped, so a flag can stay
		// false while that side's name is already shown.
		try{
			SingleCar.SingleCarItem lc = DataSingleton.getInstance().getLeftCar();
			if(lc!=null){
				tvLeftCar.setText(lc.mName);
				bnLeftCar.setBackgroundDrawable(LocalToolkit.GetDrawableFromURL(lc.imgUrl));
				bnChgLeft.setVisibility(View.VISIBLE);
				hasLeftCar=true;
			}
			else{
				hasLeftCar=false;
			}
			lc=DataSingleton.getInstance().getRightCar();
			if(lc!=null){
				tvRightCar.setText(lc.mName);
				bnRightCar.setBackgroundDrawable(LocalToolkit.GetDrawableFromURL(lc.imgUrl));
				bnChgRight.setVisibility(View.VISIBLE);
				hasRightCar=true;
			}
			else{
				hasRightCar=false;
			}
		}
		catch(Exception e){}
		
		// Must run after both flags are set from the singleton so the button state matches them.
		switchCompareBNState();
		
		//顶端条
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		setTopTitle(getResources().getString(R.string.compare_title));
		
		//访问日志
		sendLogInfo(49);
	}

	/**
	 * Both the pick button and the change button of a side come here; the "leftCar" extra tells
	 * BrandListActivity which side it is filling.
	 */
	private void startCarSelection(boolean leftCar){
		Intent it=new Intent(this, BrandListActivity.class);
		it.putExtra("leftCar", leftCar);
		startActivityForResult(it, COMPARE_REQUEST);
	}
	
	void setBackClickListener(){
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing both slots here and in onKeyDown stops the selections from carrying
				// over into the next comparison.
				try{
					DataSingleton.getInstance().setLeftCar(null);
					DataSingleton.getInstance().setRightCar(null);
				}
				catch(Exception e){}
				
				finish();
			}
		});
	}
	
	/**
	 * Only the back key clears the selections; the event still goes to the superclass, so the
	 * default back handling proceeds.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			try{
				DataSingleton.getInstance().setLeftCar(null);
				DataSingleton.getInstance().setRightCar(null);
			}
			catch(Exception e){}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	void setTopTitle(String title){
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	/**
	 * The selection screen stores the chosen car in the singleton, and this method reads it back.
	 * The image URL comes from the "imgURL" extra, not from the car's imgUrl. A null slot marks
	 * that side empty. Other request or result codes, such as a cancel, leave both flags unchanged
	 * before the button state is recomputed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode==COMPARE_REQUEST){
			switch(resultCode){
			case RESULT_LEFT:{
				SingleCar.SingleCarItem scil = DataSingleton.getInstance().getLeftCar();
				if(scil==null){
					hasLeftCar=false;
					break;
				}
				tvLeftCar.setText(scil.mName);
				String imgLeftURL = data.getStringExtra("imgURL");
				bnLeftCar.setBackgroundDrawable(LocalToolkit.GetDrawableFromURL(imgLeftURL));
				bnChgLeft.setVisibility(View.VISIBLE);
				hasLeftCar=true;
				break;
			}
			case RESULT_RIGHT:{
				SingleCar.SingleCarItem scir = DataSingleton.getInstance().getRightCar();
				if(scir==null){
					hasRightCar=false;
					break;
				}
				tvRightCar.setText(scir.mName);
				String imgRightURL = data.getStringExtra("imgURL");
				bnRightCar.setBackgroundDrawable(LocalToolkit.GetDrawableFromURL(imgRightURL));
				bnChgRight.setVisibility(View.VISIBLE);
				hasRightCar=true;
				break;
			}
			default:break;
			}
		}
		
		switchCompareBNState();
	}
	
	/**
	 * Called after every change to either flag, so the compare button tracks whether both sides
	 * are filled.
	 */
	void switchCompareBNState(){
		if(hasLeftCar&&hasRightCar){
			bnCompare.setEnabled(true);
		}
		else{
			
			bnCompare.setEnabled(false);
		}
	}
}
