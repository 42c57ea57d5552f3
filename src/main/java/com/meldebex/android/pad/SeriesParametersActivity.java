/*
 * Shows the parameter list of one series. The series id comes from the launching intent, and the
 * activity closes at once if it is absent. Otherwise it shows a loading dialog and sends an
 * asynchronous request carrying the id. CommTask.handleMessage parses the "result" string into
 * sgp, sets the top-bar title and lets the model build the rows in the layout. Tapping a row opens
 * ParamDetailActivity with that row's url and car name. The loading dialog is removed after every
 * handled message, whether or not parsing worked.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SeriesParameters;

import java.util.Hashtable;

public class SeriesParametersActivity extends MeldeBexActivity {
	private static final int DIALOG_LOADING = 1;
	private int mSeriesID;
	private LinearLayout ly;
	private SeriesParameters sgp;
	private View mTopBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.param_rlist_view_16);
		
		// -1 is the default for a missing extra; without the early return, startComm would request
		// id -1 and ly and mTopBar would stay null.
		mSeriesID = getIntent().getIntExtra("SeriesID", -1);
		if (mSeriesID == -1) {
			finish();
			return;
		}

		ly = (LinearLayout) findViewById(R.id.ly_param_list);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();

		startComm();
	}

	/**
	 * Needs sgp to be set, so it is only called from handleMessage right after a parse that did
	 * not throw.
	 */
	void refreshContent() {
		setTopTitle(sgp.seriesName);
    	addParamList(sgp, ly);
	}

	private void addParamList(SeriesParameters sp, LinearLayout ly) {
		sp.fillLyView(ly, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesParametersActivity.this, ParamDetailActivity.class);
				// The cast relies on fillLyView tagging each clickable row with its SinglePara;
				// any other tag throws ClassCastException here.
				SeriesParameters.SingleParaSet.SinglePara sp = (SeriesParameters.SingleParaSet.SinglePara) arg0.getTag();
				it.putExtra("url", sp.mUrl);
				it.putExtra("carName", sp.carName);
				startActivity(it);
				
			}
		});
	}
	void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void startComm() {
		// Goes through onCreateDialog with DIALOG_LOADING; CommTask.handleMessage removes the
		// dialog when the response arrives.
		SeriesParametersActivity.this.showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();

		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("id", mSeriesID+"");
		task.commAsyncGet(getApplicationContext(),CommToolkit.ActSeriesPara,params,
				CommToolkit.LOCATION_TYPE_NONE);		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_LOADING:
			View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
			dialog = new AlertDialog.Builder(this)        
			.setView(loadingView)
			.create();
			return dialog;
		}
		// Unknown dialog ids get no dialog.
		return null;
	}

	@Override
	public void onLoginSuccess() {

	}

	private class CommTask extends CommToolkit {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Only messages with what == 1 are parsed. A parse or layout failure shows the
			// exception message as a toast and leaves the list empty.
			if(msg.what == 1) {
				String str;

				try {
					str = msg.getData().getString("result");
					sgp = SeriesDetail.parseParameters(str);
					refreshContent();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
			}

			// removeDialog drops the managed dialog rather than just hiding it, so a later
			// showDialog builds a fresh one.
			SeriesParametersActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}

	}

}
