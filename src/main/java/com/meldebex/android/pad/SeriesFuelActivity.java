/*
 * Lists fuel consumption figures for one series, whose ID and name come in the intent; a missing
 * ID closes the screen. A fuel list request runs under the shared loading dialog, and its reply
 * fills mSFC. refreshContent then adds one RoundListView per fuel entry to ll_fuel. The top bar's
 * right button opens the report screen with the series ID and name, asking for login first when no
 * account is stored.
 */
package com.meldebex.android.pad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SeriesFuelConsumption;
import com.meldebex.android.pad.elements.SingleAccount;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.ArrayList;
import java.util.Hashtable;

public class SeriesFuelActivity extends MeldeBexActivity {
	private int seriesID = -1;
	/**
	 * Created up front and filled in place by fillDataFromJSON, so refreshContent reads the same
	 * object.
	 */
	private SeriesFuelConsumption mSFC = new SeriesFuelConsumption();

	private View mTopBar;
	private String mName;

	private SingleAccount mSA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_fuel_view);

		mName = this.getIntent().getStringExtra("name");
		seriesID = this.getIntent().getIntExtra("id", -1);

		if (seriesID == -1) {
			finish();
			return;
		}

		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		// The name extra is appended directly after the fuel_title string.
		String title = getString(R.string.fuel_title) + mName;
		setTopTitle(title);
		// start communication
		startComm();
	}

	private void refreshContent() {
		ArrayList<IElement> mItems;
		
		
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.ll_fuel);
		int cnt = mSFC.mFuels.size();
		for (int i = 0; i < cnt; ++i) {
			// A fresh list per entry means each RoundListView gets only that entry's elements;
			// with no entries, ll_fuel stays empty.
			mItems = new ArrayList<IElement>();
			mSFC.mFuels.get(i).fillElements(mItems);
			RoundListView rlv = new RoundListView(this);
			// Fills the parent's width and takes only the height its rows need.
			rlv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The entry's mVol goes in the argument that the detail screen's follow list uses for
			// its title, and no click listener is passed.
			rlv.fillView(mItems, mSFC.mFuels.get(i).mVol, null);
			ll.addView(rlv);
		}

	}

	private void startComm() {
		showDialog(DIALOG_LOADING_CS);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("id", seriesID + "");
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActFuelList,
				params, CommToolkit.LOCATION_TYPE_NONE);
	}

	private void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	private void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Button rb = (Button) mTopBar.findViewById(R.id.bn_right);
		rb.setText(R.string.report_fuel_consumption);
		rb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checked on each tap; with no account, requestLogin runs, and onLoginSuccess then
				// continues to the report screen.
				mSA = DataSingleton.getInstance().getAccount(
						SeriesFuelActivity.this);
				if (mSA == null) {
					requestLogin();
				} else {
					proceedForward();
				}
			}
		});
	}

	@Override
	public void onLoginSuccess() {
		proceedForward();
	}
	
	private void proceedForward(){
		Intent it = new Intent(this,ReportFuelConsumptionActivity.class);
		// The report screen gets the series ID under "sid", not the "id" key this screen receives.
		it.putExtra("sid", seriesID);
		it.putExtra("name", mName);
		startActivity(it);
	}

	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog closes before the result is checked; a parse failure shows its message and
			// the list stays empty.
			removeDialog(DIALOG_LOADING_CS);
			if (msg.what == 1) {
				try {
					String res = msg.getData().getString("result");
					mSFC.fillDataFromJSON(res);
					refreshContent();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}

}
