/*
 * Form for reporting a fuel consumption value for the series named in the "sid" extra. The screen
 * finishes at once if that extra or a stored account is missing. The user picks a product in
 * CarSelectionActivity, which sets pID and the button text through the activity result. The user
 * also picks a road status from a list dialog, where the first entry is the default, and types a
 * value. The top-right commit button checks these inputs and posts them with the account's userkey
 * and uid. CommTask then maps the reply code to one of three outcomes: a local invalid-value
 * dialog, a server error toast, or success followed by finish.
 */
package com.meldebex.android.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

import java.util.Hashtable;

import org.json.JSONObject;

public class ReportFuelConsumptionActivity extends MeldeBexActivity {
	/**
	 * Id handled by onCreateDialog. All other ids fall through to the superclass, which includes
	 * the loading and message dialogs.
	 */
	private static final int DIALOG_ROAD_STATUS = 1;
	private View mTopBar;
	/**
	 * Series id from the intent. -1 means the extra was absent.
	 */
	private int mID;
	private String mName;
	private Button bnProduct;
	private Button bnRoad;
	/**
	 * Stays -1 until a product is chosen, and the commit check refuses to send while it is -1.
	 */
	private int pID;
	private String rType;
	private String conStr;
	private static final int REQUEST_CAR_SELECTION = 1;
	private SingleAccount mSA;
	/**
	 * Defaults only. onCreate, the product result and the road dialog replace them.
	 */
	public ReportFuelConsumptionActivity() {
		super();
		mID = -1;
		mName = "";
		pID = -1;
		rType = "";
		conStr="";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.report_fuel_activity);		
		mID = getIntent().getIntExtra("sid", -1);
		// -1 is the default for a missing extra. The return stops setup so no views are touched on
		// a finishing screen.
		if(mID==-1){
			this.finish();
			return;
		}
		mName = getIntent().getStringExtra("name");
		// Read once here. startComm later takes the userkey and uid from this object.
		mSA = DataSingleton.getInstance().getAccount(this);
		if(mSA == null){
			this.finish();
			return;
		}
		mTopBar = findViewById(R.id.top_bar);		
		setClickListeners();
		String title=getString(R.string.fuel_title) + mName;
		setTopTitle(title);
	}
	private void setTopTitle(String title){
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	private void setClickListeners(){
		bnProduct = (Button)findViewById(R.id.bn_product);
		bnProduct.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ReportFuelConsumptionActivity.this, CarSelectionActivity.class);
				it.putExtra("SeriesID", mID);
				it.putExtra("direct", true);
				startActivityForResult(it,REQUEST_CAR_SELECTION);
			}
		});
		String[] items = getResources().getStringArray(R.array.road_status_array);
		// The first road status is preselected, so the commit check passes without the dialog ever
		// being opened.
		this.rType=items[0];
		bnRoad = (Button)findViewById(R.id.bn_road);
		bnRoad.setText(rType);
		bnRoad.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ReportFuelConsumptionActivity.this.showDialog(DIALOG_ROAD_STATUS);
			}
		});
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ReportFuelConsumptionActivity.this.finish();
			}
		});
		Button fav = (Button)mTopBar.findViewById(R.id.bn_right);
		fav.setText(R.string.commit);	
		fav.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				conStr = ((EditText)findViewById(R.id.et_value)).getEditableText().toString();
				// Submission needs a chosen product, a road status and a non-empty value. The
				// value is sent as typed, and the server judges whether it is valid.
				if(pID==-1 || rType == null || rType.length() == 0 || conStr == null || conStr.length() == 0){
					Toast.makeText(getApplication(), R.string.error_fuel_content, Toast.LENGTH_LONG).show();
				}else{
					startComm();
				}
			}
		});		
	}
	private void startComm(){
		showDialog(DIALOG_LOADING_CS);
		CommTask task = new CommTask();
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("prdid", String.valueOf(pID));
		params.put("oilconsume", String.valueOf(conStr));
		params.put("roadstatus", String.valueOf(rType));
		params.put("userkey", String.valueOf(mSA.userkey));
		params.put("uid", String.valueOf(mSA.uid));
		task.commAsyncPostParams(getApplicationContext(), CommToolkit.ActFuelCommit, params);
	}
	private class CommTask extends CommToolkit{
		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING_CS);
			int what = msg.what;
			try{
				// Replies with what other than 1 only close the loading dialog.
				if(what==1){
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					int code = obj.getInt("code");
					String message = obj.getString("message");
					// Code -3 shows the local fuel_value_invalid text in DIALOG_MESSAGE_CS in place of
					// the server message.
					if(code == -3){
						msgText = getString(R.string.fuel_value_invalid);
						// msgText is assigned before the dialog is shown because the message
						// dialog displays that field.
						showDialog(DIALOG_MESSAGE_CS);
					}else if (code<0){
						Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(getApplication(), R.string.fuel_success, Toast.LENGTH_LONG).show();
						finish();
						// The only path that returns true, reached when the code is zero or above.
						return true;
					}
				}
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			return false;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;		
		switch(id) {
		// Built once through the managed-dialog mechanism and reused. Choosing index which, for
		// example 2, puts the third array entry into both the button label and rType.
		case DIALOG_ROAD_STATUS:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select_road_status)
				.setItems(R.array.road_status_array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String[] items = getResources()
								.getStringArray(R.array.road_status_array);
							bnRoad.setText(items[which]);
							rType=items[which];
					}
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selection leaves the previous product in place. A result without "cid" sets
		// pID back to -1, which blocks commit again.
		if(REQUEST_CAR_SELECTION == requestCode && Activity.RESULT_OK == resultCode){
			String nm = data.getStringExtra("name");
			pID=data.getIntExtra("cid", -1);
			bnProduct.setText(nm);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * No login step is triggered from this screen, so the callback does nothing.
	 */
	@Override
	public void onLoginSuccess() {
		
	}
}
