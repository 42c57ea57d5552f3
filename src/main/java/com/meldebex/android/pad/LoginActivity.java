/*
 * Collects a username and password, rejects empty input with a toast, and posts both
 * asynchronously to the login endpoint. In the reply, a negative code means failure and the
 * server's message is shown; otherwise the code becomes the uid and the message becomes the
 * userkey. The register button opens RegisterActivity for a result. That result either closes this
 * screen as logged in or supplies credentials that are fed back into the same login request.
 */
package com.meldebex.android.pad;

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

/**
 * On a successful login the account is stored in DataSingleton and the screen returns RESULT_OK.
 */
public class LoginActivity extends MeldeBexActivity {

	/**
	 * These fields hold the credentials last sent, and CommTask reads them when the reply arrives
	 * to build the account.
	 */
	private String username;
	private String password;
	private View mTopBar;
	private Button bnLog;
	private Button bnReg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Build the layout of the activity;
		setContentView(R.layout.login_activity);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
        String title = getString(R.string.login);
		setTopTitle(title);
		bnLog = (Button)this.findViewById(R.id.bn_login);
		bnLog.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				username = ((EditText)findViewById(R.id.et_user)).getEditableText().toString();
				password = ((EditText)findViewById(R.id.et_pass)).getEditableText().toString();
				// Neither field is trimmed, so a single space counts as non-empty.
				if(username == null || username.length()==0 ||
				   password == null || password.length()==0){
					Toast.makeText(getApplication(), R.string.error_login_empty, Toast.LENGTH_LONG).show();
					return;
				}
				// Begin the log in. 
				startComm();
    			sendLogInfo(45);
			}
		});
		
		bnReg = (Button)this.findViewById(R.id.bn_reg);
		bnReg.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				Intent it = new Intent(LoginActivity.this,RegisterActivity.class);
	        	// REQUEST_REG_CS is matched in onActivityResult.
	        	LoginActivity.this.startActivityForResult(it,REQUEST_REG_CS);
	        	sendLogInfo(47);
			}
		});		
	}
	private void startComm(){
		showDialog(DIALOG_LOADING_CS);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("username",username);
		params.put("password",password);
		task.commAsyncPostParams(getApplicationContext(), CommToolkit.ActLogin, params);
	}
	
	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING_CS);
			if(msg.what == 1){
				try {
					String res = msg.getData().getString("result");
    				JSONObject obj = new JSONObject(res);
    				// The code is read as a long. For example, a code of 1234 becomes uid "1234",
    				// while any negative value takes the error branch.
    				long code = obj.getLong("code");
    				if(code < 0) {
        				String error = obj.getString("message");
        				Toast.makeText(getApplication(), error, Toast.LENGTH_LONG).show();
    				} else {
    					SingleAccount sa = new SingleAccount();
    					sa.username = username;
    					sa.password = password;
    					sa.uid = ""+code;
    					sa.userkey = obj.getString("message");
    					DataSingleton.getInstance().setAccount(getApplication(), sa);
    					Toast.makeText(getApplication(), R.string.login_success, Toast.LENGTH_LONG).show();
    					// RESULT_OK tells the caller that login succeeded.
    					setResult(RESULT_OK);
    					LoginActivity.this.finish();
    					sendLogInfo(46);	
    				}
				} catch (Exception e) {
					// On a parse failure the exception text is toasted and the screen stays open
					// for another try.
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}	
	}
	/**
	 * Other request codes and results fall through to super.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(REQUEST_REG_CS==requestCode ){
			// If registration returns RESULT_OK, this screen closes as if logged in. If it returns
			// RESULT_RE_LOGIN, the returned credentials are used to log in.
			if(RESULT_OK==resultCode ){
				setResult(RESULT_OK);
				this.finish();
				return;	
			}else if(RegisterActivity.RESULT_RE_LOGIN==resultCode){
				// The registration screen's result intent supplies both credentials, which replace
				// the typed ones before startComm posts them.
				username = data.getStringExtra("username");
				password = data.getStringExtra("password");
				startComm();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The back button finishes without calling setResult, so the caller receives the default
	 * RESULT_CANCELED.
	 */
	void setBackClickListener() {
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	void setTopTitle(String title) {
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	@Override
	public void onLoginSuccess() {
	}
}
