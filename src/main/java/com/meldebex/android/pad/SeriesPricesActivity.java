/*
 * Shows the price list of one series. The series id and a PriceTab flag come from the launching
 * intent, and the activity closes if the id is missing. A loading dialog covers an asynchronous
 * request keyed by the id. The response is parsed with SeriesDetail.parsePrices and laid out as
 * rows. Tapping a row opens CarPriceListActivity for that row's id in price mode and sends a usage
 * log id chosen by the flag. A NoSellerException from parsing shows a dialog whose confirm and
 * cancel both close the screen. Any other failure shows a toast.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.meldebex.android.pad.elements.SeriesPrices;
import com.meldebex.android.pad.elements.SeriesShops;

import java.util.Hashtable;

public class SeriesPricesActivity extends MeldeBexActivity {
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_NO_SELLER = 3;
	private int mSeriesID;
	private SeriesPrices mSP;
	private LinearLayout ly_plist;
	private View mTopBar;
	/**
	 * Passed on to CarPriceListActivity and used to choose the log id sent on each row tap.
	 */
	private boolean fromPrice = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_rlist_view_18);

		mSeriesID = getIntent().getIntExtra("SeriesID", -1);
		if (mSeriesID == -1) {
			finish();
			return;
		}
		// False when the extra is absent, so such launches log id 19.
		fromPrice = getIntent().getBooleanExtra("PriceTab", false);
		
		ly_plist = (LinearLayout) findViewById(R.id.ly_price_list);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		
		startComm();
	}

	private void refreshContent() {
		setTopTitle(mSP.seriesName);
		addPriceList(mSP, ly_plist);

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

	private void addPriceList(SeriesPrices sp, LinearLayout ly) {
		sp.fillLyView(ly, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesPricesActivity.this, CarPriceListActivity.class);
				// The tag is cast to Integer, which relies on fillLyView tagging each row with its
				// id. Any other tag throws ClassCastException.
				it.putExtra("CommID", (Integer) arg0.getTag());
				it.putExtra("DisplayType", CarPriceListActivity.PRICE_TYPE);
				it.putExtra("PriceTab", fromPrice);
				startActivity(it);
				// log ids: 33 when opened from the price tab, 19 otherwise
				if (fromPrice) {
					sendLogInfo(33);
				} else {
					sendLogInfo(19);
				}
			}			
		});
	}
	
	private void startComm() {
		SeriesPricesActivity.this.showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();

		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("id", mSeriesID+"");
		task.commAsyncGet(getApplicationContext(),CommToolkit.ActSeriesPrice,params,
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
		// Confirm and cancel both finish the activity, so a series with no seller never leaves an
		// empty price screen open.
		case DIALOG_NO_SELLER:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.hint_string)
		    .setIcon(R.drawable.alert_dialog_icon)
		    .setMessage(R.string.series_no_shop)
		    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {		
		        	SeriesPricesActivity.this.finish();
		        }
		    })
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	SeriesPricesActivity.this.finish();
				}
			})
		    .create();
			return dialog;
		}
		return null;
	}	
	@Override
	public void onLoginSuccess() {

	}

	private class CommTask extends CommToolkit {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 1) {
				String str;	

				try {
					str = msg.getData().getString("result");
					mSP = SeriesDetail.parsePrices(str);
					refreshContent();
				} catch (SeriesShops.NoSellerException ne) {
					// The no-seller dialog is shown first, and the loading dialog is removed only
					// afterwards, below.
					showDialog(DIALOG_NO_SELLER);
				} catch (Exception e) {
					// Uses toString rather than getMessage, so the toast shows the exception class
					// as well as any message.
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
				}
				
			}

			// Runs for every message, including ones whose what is not 1 and ones whose parse
			// failed, so the loading dialog never stays up after a reply.
			SeriesPricesActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}

	}

}
