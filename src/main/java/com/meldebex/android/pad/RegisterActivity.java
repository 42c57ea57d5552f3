/*
 * Registration screen that loads an end-user agreement text on creation and submits a username,
 * password and email when the register button is pressed. The click handler stores the three field
 * values in shared fields, and the reply handler later reads them again to build the result. A
 * reply beginning with "1" sends the credentials back to the caller under RESULT_RE_LOGIN. Any
 * other reply is parsed as JSON: a negative code is an error message, and a non-negative code
 * becomes a stored account before the screen finishes with RESULT_OK.
 */
package com.meldebex.android.pad;

import android.app.Activity;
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

public class RegisterActivity extends MeldeBexActivity {
	private View mTopBar;
	private Button bnReg;
	private TextView tvEULA;
	private String username,password,email;
	/**
	 * Result code telling the caller to log in again, using the username and password extras put
	 * into the returned Intent.
	 */
	public static final int RESULT_RE_LOGIN = 10000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		tvEULA = (TextView)findViewById(R.id.tv_eula);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		setTopTitle(getString(R.string.register));
		bnReg = (Button)findViewById(R.id.bn_do_reg);
		bnReg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				username = ((EditText)findViewById(R.id.et_user)).getEditableText().toString();
				password = ((EditText)findViewById(R.id.et_pass)).getEditableText().toString();
				email = ((EditText)findViewById(R.id.et_email)).getEditableText().toString();
				// Any empty field stops the request with a toast. Lengths are not trimmed, so a
				// field holding only spaces still passes.
				if(username == null || username.length() == 0 || password == null || password.length() == 0
						|| email == null || email.length() == 0){
					Toast.makeText(getApplication(), R.string.error_login_empty, Toast.LENGTH_LONG).show();					
				}else{
						startComm();
				}
			}
		});
		// The agreement request starts as soon as the screen is built and does not depend on any
		// registration attempt.
		this.getEULA();
	}
	private void getEULA(){
		// DIALOG_LOADING_CS is shown before each request and removed first thing in that task's
		// handleMessage, on both the success and failure paths.
		this.showDialog(DIALOG_LOADING_CS);
		CommEULATask task = new CommEULATask();
		task.commAsyncGet(this.getApplicationContext(), CommToolkit.ActEULA, null, CommToolkit.LOCATION_TYPE_NONE);
	}
	private class CommEULATask extends CommToolkit{
		@Override
		public boolean handleMessage(Message msg) {
			RegisterActivity.this.removeDialog(DIALOG_LOADING_CS);
			// Only what == 1 is handled. Any other value just closes the loading dialog and leaves
			// the agreement view as laid out.
			if(msg.what == 1){
				try {
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					String cont = obj.getString("content");
					tvEULA.setText(cont);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}
	/**
	 * Posts the values captured by the most recent click. A second click before the reply arrives
	 * overwrites the shared fields the handler will read.
	 */
	private void startComm(){
		this.showDialog(DIALOG_LOADING_CS);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String,String>();
		params.put("username", username);
		params.put("password", password);
		params.put("email", email);
		task.commAsyncPostParams(getApplicationContext(), CommToolkit.ActReg, params);
	}
	private class CommTask extends CommToolkit{
		@Override
		public boolean handleMessage(Message msg) {
			RegisterActivity.this.removeDialog(DIALOG_LOADING_CS);
			if(msg.what == 1){
				try {
					String res = msg.getData().getString("result");
					// A success reply such as "1" is recognised by its first character and is not
					// parsed as JSON.
					if(res.startsWith("1")){
						Toast.makeText(RegisterActivity.this.getApplication(), R.string.reg_success, Toast.LENGTH_LONG).show();
						Intent it = new Intent();
						it.putExtra("username", username);
						it.putExtra("password", password);
						// The result is set before finish() so the caller receives the
						// credentials.
						RegisterActivity.this.setResult(RESULT_RE_LOGIN, it);
						RegisterActivity.this.finish();
						// finish() only schedules closing the screen, so this logging call still
						// runs.
						RegisterActivity.this.sendLogInfo(48);
						return true;
					}else{
						JSONObject obj = new JSONObject(res);
						long code = obj.getLong("code");
						// A negative code carries an error text in "message". A non-negative code
						// is the new uid, for example code 1234 gives uid "1234", and "message"
						// then holds the userkey.
						if(code<0){
							String error = obj.getString("message");
							Toast.makeText(RegisterActivity.this.getApplication(), error, Toast.LENGTH_LONG).show();
						}else{
							SingleAccount sa = new SingleAccount();
							sa.username = username;
							sa.password = password;
							sa.uid = String.valueOf(code);
							sa.userkey=obj.getString("message");
							// The account is stored before finishing, so the caller can read it
							// once RESULT_OK arrives.
							DataSingleton.getInstance().setAccount(RegisterActivity.this.getApplication(),sa);
							Toast.makeText(RegisterActivity.this.getApplication(), R.string.reg_success, Toast.LENGTH_LONG).show();
							RegisterActivity.this.setResult(Activity.RESULT_OK);
							RegisterActivity.this.finish();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			// Returns true only on the "1" path. Every other outcome returns false.
			return false;
		}
	}
	void setBackClickListener(){
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				RegisterActivity.this.finish();
			}
		});
	}
	void setTopTitle(String title){
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	/**
	 * Left empty. This screen passes login data back through its activity result instead.
	 */
	@Override
	public void onLoginSuccess() {
		
	}
}
