/*
 * Loads the startup data in two chained network requests, then opens the main tab screen. onCreate
 * gets the DataSingleton; if that throws, it shows a toast and stops, leaving the splash up.
 * Otherwise startComm requests the province list. Its handler parses the list into DataSingleton
 * and only then requests the news tab data, whose handler parses that and starts MainTabActivity.
 * A non-success message or a parse exception at either step shows the retry dialog; retry restarts
 * from the province request, while exit or cancel closes the activity.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;

import java.util.Hashtable;

public class SplashActivity extends MeldeBexActivity
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_RETRY = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_activity);
		
		try
		{
			// Gets the singleton with the application context before any request, so the handlers
			// can use it.
			DataSingleton.getInstance(getApplicationContext());
		} catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), "Error",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		startComm();
	}
	
	private void startComm()
	{
		// A fresh task with empty parameters on each start, including each retry.
		CommProvinceTask task = new CommProvinceTask();
		Hashtable<String, String> param = new Hashtable<String, String>();
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActProvinces,
				param, CommToolkit.LOCATION_TYPE_NONE);
	}
	
	private void proceedForward()
	{
		Intent it = new Intent(this, MainTabActivity.class);
		startActivity(it);
		// Finishing removes the splash, so Back from the main screen does not return here.
		finish();
	}
	
	private class CommProvinceTask extends CommToolkit
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// A what of 1 marks success, and the body arrives under the "result" key of the
			// message data.
			if (msg.what == 1)
			{
				try
				{
					Bundle b = msg.getData();
					String str = b.getString("result");
					DataSingleton.getInstance(getApplicationContext()).parseProvinces(str);
					
					// The second request starts only after the provinces parse without error,
					// which keeps the two steps in order.
					CommNewsColumnTask task = new CommNewsColumnTask();
					Hashtable<String, String> param = new Hashtable<String, String>();
					task.commAsyncGet(getApplicationContext(),
							CommToolkit.ActProvincesNewsTab, param, CommToolkit.LOCATION_TYPE_NONE);
				} catch (Exception e)
				{
					// A parse failure offers the same retry as a network failure.
					showDialog(DIALOG_RETRY);
				}
			} else
			{
				showDialog(DIALOG_RETRY);
			}
			return false;
		}
	}
	
	private class CommNewsColumnTask extends CommToolkit
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				try
				{
					Bundle b = msg.getData();
					String str = b.getString("result");
					DataSingleton.getInstance(getApplicationContext()).parseProvincesNewsTab(str);
					// Reached only after both responses have parsed.
					proceedForward();
				}
				catch (Exception e)
				{
					showDialog(DIALOG_RETRY);
				}
			}
			else
			{
				showDialog(DIALOG_RETRY);
			}
			return false;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Stays null for any id other than DIALOG_RETRY.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id)
		{
			case DIALOG_RETRY:
			{
				builder = new AlertDialog.Builder(this);
				dialog = builder
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.error_occured)
						.setMessage(R.string.network_error)
						.setPositiveButton(R.string.retry_string,
								new DialogInterface.OnClickListener()
								{
									public void onClick(
											DialogInterface dialog, int whichButton)
									{
										// Retry restarts from the province request, even when only
										// the second step failed.
										startComm();
									}
								})
						.setNegativeButton(R.string.exit_string,
								new DialogInterface.OnClickListener()
								{
									public void onClick(
											DialogInterface dialog, int whichButton)
									{
										finish();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								finish();
							}
						})
						.create();
				
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onLoginSuccess()
	{
	}
}
