/*
 * Base for the app's activities: it hides the title bar, sets up the shared data store, builds the
 * loading and message dialogs and runs the login flow. A subclass calls requestLogin, and when the
 * login screen returns RESULT_OK, onActivityResult calls the subclass's onLoginSuccess.
 */
package com.meldebex.android.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LogCommToolkit;

public abstract class MeldeBexActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set, so subclasses call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			// Errors are ignored here; CarsTabActivity fetches the store again and stops its setup
			// if that fails.
			DataSingleton.getInstance(getApplicationContext());
		} catch (Exception e) {
		}
	}

	protected static final int DIALOG_LOADING_CS = 10000;
	protected static final int REQUEST_LOGIN_CS = 10003;
	protected static final int REQUEST_REG_CS = 10004;
	protected static final int DIALOG_MESSAGE_CS = 10001;
	protected String msgText = "";

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_MESSAGE_CS:
				((AlertDialog) dialog).setMessage(msgText);
				break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOADING_CS:
				LayoutInflater factory = LayoutInflater.from(this);
				final View loadingLayout = factory.inflate(R.layout.loading_dialog, null);
				dialog = new AlertDialog.Builder(this).setView(loadingLayout)
						.create();
				break;
			case DIALOG_MESSAGE_CS:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(
						R.string.msg_dialog_title).setMessage(msgText).setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				break;
		}
		return dialog;
	}
	
	public void requestLogin(){
		Intent it = new Intent(this, LoginActivity.class);
		startActivityForResult(it, REQUEST_LOGIN_CS);
	}
	
	public abstract void onLoginSuccess();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login reaches onLoginSuccess; other results are just passed on to
		// super.
		if(REQUEST_LOGIN_CS == requestCode && Activity.RESULT_OK == resultCode){
			onLoginSuccess();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Used only by sendLogInfo, whose reply is ignored.
	 */
	private class LogTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	}
	
	/**
	 * type picks the URL suffix for the event being logged, and the request runs without a loading
	 * dialog.
	 */
	public  void sendLogInfo(int type){
		String urlBase = LogCommToolkit.urlBase;
		String url = urlBase + LogCommToolkit.getPrefix(type);
		
		LogTask task = new LogTask();
		task.commAsyncLogGet(getApplication(), url, 1);
	}
}
