/*
 * Shows the details of one car. It reads "CarID" from the launching intent and closes at once if
 * the id is missing; otherwise it shows a loading dialog and sends an asynchronous request for
 * that car. The reply comes back through CommTask.handleMessage, which removes the dialog and
 * parses the result with the series detail currently held in DataSingleton. The parsed car is kept
 * in mCD, and refreshContent fills the title, car name, price section and parameter section from
 * it. The price and parameter sections open further screens, and their listeners read mCD and
 * mCarID only when tapped.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.CarDetail;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.Hashtable;

public class CarDetailActivity extends MeldeBexActivity {
    private final static int DIALOG_LOADING = 1;

    private View       mTopBar;
    private CarDetail  mCD;
    /**
     * -1 means no "CarID" extra was passed, and onCreate finishes the activity in that case.
     */
    private int        mCarID   = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_detail_view_12);
        
        mCarID = getIntent().getIntExtra("CarID", -1);
        if (mCarID == -1) {
            finish();
        } else {                
            // mTopBar must be looked up before setBackClickListener, and before setTopTitle runs
            // later, because both search for their views inside it.
            mTopBar = findViewById(R.id.top_bar);
            setBackClickListener();    
            startComm();
        }
    }

    /**
     * Runs only after a successful parse, because each step below reads mCD.
     */
    private void refreshContent() {
        setTopTitle(getResources().getString(R.string.car_info));
        setCarName(mCD.mName);
        fillPriceInfo(mCD);
        fillParamInfo(mCD);
    }

    private void startComm() {
        // The dialog stays up until handleMessage removes it, whatever the reply was.
        showDialog(DIALOG_LOADING);
        CommTask task = new CommTask();
        Hashtable<String, String> params = new Hashtable<String,String>();
        params.put("id", ""+mCarID);
        task.commAsyncGet(getApplicationContext(), CommToolkit.ActCarDetail, params, CommToolkit.LOCATION_TYPE_NONE);        
    }
    
    private class CommTask extends CommToolkit {
        public boolean handleMessage(Message msg) {
            // The dialog is removed before anything else, so it goes away on success, on a parse
            // failure and on any msg.what other than 1.
            removeDialog(DIALOG_LOADING);
            // Only what == 1 is handled; any other value leaves the screen unfilled and shows no
            // message.
            if (msg.what == 1) {
                try {
                    String res = msg.getData().getString("result");
                    // If the series manager has no current detail, the exception is thrown inside
                    // the try and ends up as a toast.
                    SeriesDetail sd = DataSingleton.getInstance().seriesMgr.getCurrentDetail(); 
                    mCD = sd.parseCarDetail(res);
                    refreshContent();
                } catch (Exception e) {
                    // Any exception from parsing or filling is shown as a long toast of its
                    // message. If refreshContent is what failed, mCD is already set.
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } 
            return false;
        }
    }
    
    void fillParamInfo(CarDetail cd) {
        RoundListView rlv = (RoundListView)findViewById(R.id.rlv_param);
        // The row is inflated without a parent and filled here, then handed to the RoundListView
        // with its section title.
        TextView tv = (TextView)LayoutInflater.from(CarDetailActivity.this).inflate(R.layout.radapter_single_tv, null);
        tv.setText(cd.formatParamInfo(CarDetailActivity.this));
        rlv.fillSingleView(tv, getResources().getString(R.string.param_config), new OnClickListener() {
            public void onClick(View arg0) {
                Intent it = new Intent(CarDetailActivity.this, ParamDetailActivity.class);
                // mCD is read when the row is tapped, not when the listener is created, so the
                // name and url come from the latest parse.
                it.putExtra("carName", mCD.mName);
                it.putExtra("url", mCD.mUrl);
                startActivity(it);
            }
        });
    }

    void fillPriceInfo(CarDetail cd) {
        RoundListView rlv = (RoundListView)findViewById(R.id.rlv_price);
        View v = LayoutInflater.from(CarDetailActivity.this).inflate(R.layout.radapter_price, null);
        TextView officialPrice = (TextView)v.findViewById(R.id.tv_offical_price);
        officialPrice.setText(LocalToolkit.getOfficialPriceStrLong(cd.officialPrice, CarDetailActivity.this));
        TextView price = (TextView)v.findViewById(R.id.tv_seller_price);
        price.setText(LocalToolkit.getSellerPriceStr(cd.mPrice, CarDetailActivity.this));
        rlv.fillSingleView(v, getResources().getString(R.string.car_price_title), new OnClickListener() {
            public void onClick(View arg0) {
                Intent it = new Intent(CarDetailActivity.this, CarPriceListActivity.class);
                // Passes the car id as "CommID" together with PRICE_TYPE, the two extras
                // CarPriceListActivity requires before it will stay open.
                it.putExtra("CommID", mCarID);
                it.putExtra("DisplayType", CarPriceListActivity.PRICE_TYPE);
                startActivity(it);
            }
        });
    }
    
    void setTopTitle(String title) {
        TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
        tv.setText(title);
    }

    void setCarName(String name) {
        TextView tv = (TextView)findViewById(R.id.tv_car_name);
        tv.setText(name);
    }
    
    void setBackClickListener() {
        Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
        ib.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) {
                finish();
            }
        });
    }
    
    
    /**
     * Only DIALOG_LOADING is built here; any other id gets null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View loadingView;
        switch(id) {
        case DIALOG_LOADING:
            loadingView = LayoutInflater.from(CarDetailActivity.this).inflate(R.layout.loading_dialog, null);
            dialog = new AlertDialog.Builder(CarDetailActivity.this)
                    .setView(loadingView)
                    .create();
            break;
        }
        return dialog;
    }

    public void onLoginSuccess() {
    }
}
