/*
 * Lists dealer prices or sellers for one car, one page at a time, filtered by province. It
 * requires the "DisplayType" and "CommID" extras and closes without them; "province" and "page"
 * default to 1 and "PriceTab" defaults to false. startComm requests the current page, and CommTask
 * parses the reply into mCS. refreshContent then rebuilds the province lookup, the location
 * button, the header fields and the list. Moving between pages starts a new instance of this
 * activity, while choosing a province reloads this same instance. Tapping a row opens that shop's
 * price detail and sends a log code.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.CarSellers;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SingleShop;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class CarPriceListActivity extends MeldeBexActivity implements AdapterView.OnItemClickListener {
    private final static int DIALOG_LOADING = 1;
    /**
     * Dialog id for the province picker built in onCreateDialog.
     */
    private final static int CHANGE_LOC = 2;

    /**
     * The display type picks which SingleShop view the adapter builds and whether the car name is
     * shown.
     */
    public static final int PRICE_TYPE = 0, SELLER_TYPE = 1;
    PriceListAdapter mAdapter;
    private View     mBottomBar;
    private View     mTopBar;
    /**
     * Maps province id to display name; because it is a TreeMap, iteration runs in ascending id
     * order, and fillProvinces relies on that order to number the picker rows.
     */
    private TreeMap<Integer, String> mProvinces;
    private Button   bnLocation;
    
    private TextView mCarName, mOfficialPrice;
    private ListView mLV;
    private CarSellers mCS;
    private int mDisplayType = -1;
    /**
     * -1 means the extra was missing, which makes onCreate finish.
     */
    private int CommID       = -1;
    private int province     =   1;
    private int page         =   1;
    // list position -> province id
    private Hashtable<Integer,Integer> ht  = new Hashtable<Integer,Integer>();
    /**
     * Taken from "PriceTab". It is carried to every new page and to the shop detail screen, and it
     * chooses the log code sent on a row tap.
     */
    private boolean fromPrice = false;
    /**
     * Index of the checked row in the province picker, kept in step with ht.
     */
    int CurSel = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_price_list_activity_19);
        mDisplayType = getIntent().getIntExtra("DisplayType", -1);
        fromPrice = getIntent().getBooleanExtra("PriceTab", false);
        CommID = getIntent().getIntExtra("CommID", -1);
        if (mDisplayType == -1 || CommID == -1) {
            finish();
        } else {
            province = getIntent().getIntExtra("province", 1);
            page     = getIntent().getIntExtra("page", 1);
            mTopBar = findViewById(R.id.top_bar);
            setBackClickListener();
            mCarName =  (TextView) findViewById(R.id.tv_car_name);
            mOfficialPrice = (TextView) findViewById(R.id.tv_price);
            bnLocation = (Button)findViewById(R.id.location);
            

            mLV = (ListView)findViewById(R.id.lv_price);
            if (mAdapter == null) {
                mAdapter = new PriceListAdapter(this);
            }
            mLV.setAdapter(mAdapter);
            mLV.setOnItemClickListener(this);
            mBottomBar = findViewById(R.id.bottom_page_bar);
            // Paging starts a new instance with the same car, province, display type and tab, then
            // finishes this one. Back therefore skips earlier pages.
            Button ppg = (Button)mBottomBar.findViewById(R.id.bn_last);
            ppg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // On page 1 the Previous button does nothing.
                    if (page > 1) {
                        Intent it = new Intent(CarPriceListActivity.this, CarPriceListActivity.class);
                        it.putExtra("CommID", CommID);
                        it.putExtra("page",   page-1);
                        it.putExtra("province", province);
                        it.putExtra("DisplayType", mDisplayType);
                        it.putExtra("PriceTab", fromPrice);
                        startActivity(it);                        
                        finish();
                    }
                }
            });
            Button npg = (Button)mBottomBar.findViewById(R.id.bn_next);
            npg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Next moves on only when this page holds at least 10 rows. For example, 10
                    // shops on page 2 opens page 3, while 7 shops do nothing. Before the reply
                    // arrives the count is 0, so Next does nothing.
                    if (mAdapter.getCount() >= 10) {
                        Intent it = new Intent(CarPriceListActivity.this, CarPriceListActivity.class);
                        it.putExtra("CommID", CommID);
                        it.putExtra("page",   page+1);
                        it.putExtra("province", province);
                        it.putExtra("DisplayType", mDisplayType);
                        it.putExtra("PriceTab", fromPrice);
                        startActivity(it);
                        finish();
                    }
                }
            });
            TextView tvpg = (TextView) mBottomBar.findViewById(R.id.tv_page);
            tvpg.setText(String.valueOf(page));
            startComm();
        }
    }
    
    void setLocationButton() {
        bnLocation.setText("  " + mProvinces.get(province));
        bnLocation.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showDialog(CHANGE_LOC);    
            }
        });
    }

    /**
     * Numbers the province ids by their ascending order into ht. For example, keys 1, 3 and 7 with
     * province 3 give ht {0→1, 1→3, 2→7} and CurSel 1.
     */
    private void fillProvinces() {
        Iterator<Integer> iter = mProvinces.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            int key=iter.next();
            ht.put(i, key);
            // The picker opens with the shown province checked.
            if (key == province)
                CurSel = i;
            i++;
        }
    }
    
    
    /**
     * Runs after every successful reply, including one caused by a province change, so the lookup,
     * the button and CurSel are worked out again each time.
     */
    private void refreshContent() {
               
        // Provinces must be refreshed before setLocationButton and before the first CHANGE_LOC
        // dialog, since both read mProvinces.
        mProvinces = DataSingleton.getInstance().mProvinces;
        fillProvinces();
        setLocationButton();
        setTopTitle(getResources().getString(R.string.seller_price_short));
        setOfficialPrice(mCS.officialPrice);
        setCarName(mCS);
        fillPriceList(mCS);
    }
    
    void fillPriceList(CarSellers cs) {
        // Clearing first makes the list hold only the current page; ArrayAdapter notifies its
        // ListView on each add by default.
        mAdapter.clear();
        int sz = cs.mShop.size();
        for (int i = 0; i < sz; i++) {
            mAdapter.add(cs.mShop.get(i));
        }
    }
    
    void setCarName(CarSellers mCS) {
       // In seller mode the car name view is removed from the layout rather than left empty.
       if (mDisplayType == PRICE_TYPE) {
           mCarName.setText(mCS.carName);
       } else {
           mCarName.setVisibility(View.GONE);
       }
    }
    
    void setOfficialPrice(String price) {
        mOfficialPrice.setText(LocalToolkit.getOfficialPriceStr(price, getApplicationContext()));
    }

    void setTopTitle(String title) {
        TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
        tv.setText(title);
    }

    void setBackClickListener() {
        Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
        ib.setOnClickListener(new OnClickListener(){
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Any exception raised while opening the detail screen is ignored, so a failed tap simply
        // does nothing.
        try {
            Intent it = new Intent(CarPriceListActivity.this, ShopPriceDetailActivity.class);
            it.putExtra("ShopID", mAdapter.getItem(position).mID);
            it.putExtra("CarID", CommID);
            it.putExtra("PriceTab", fromPrice);
            startActivity(it);
            // Sends log code 34 when the screen was reached from the price tab and 20 otherwise.
            if (fromPrice) {
                sendLogInfo(34);
            } else {
                sendLogInfo(20);
            }
        } catch (Exception e) {
        }
    }

    private void startComm() {
        showDialog(DIALOG_LOADING);
        CommTask task = new CommTask();
        Hashtable<String, String> params = new Hashtable<String,String>();
        // The request carries the car id, the page number and the province id, all as strings.
        params.put("id", ""+CommID);
        params.put("page", ""+page);
        params.put("provinceid", ""+province);
        task.commAsyncGet(getApplicationContext(), CommToolkit.ActCarSeller, params, CommToolkit.LOCATION_TYPE_NORMAL);        
    }

    private class CommTask extends CommToolkit {
        public boolean handleMessage(Message msg) {
            // Unlike the other screens, the dialog is removed only after parsing and filling, so
            // it stays visible while refreshContent runs. It is still removed when parsing fails.
            if (msg.what == 1) {
                try {
                    String str = msg.getData().getString("result");
                    mCS = SeriesDetail.parseCarSellers(str);
                    refreshContent();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            removeDialog(DIALOG_LOADING);
            return false;
        }
    }

    /**
     * Picker labels, rebuilt from ht and mProvinces each time the CHANGE_LOC dialog is created.
     */
    String[] StrArray;
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View loadingView;
        switch(id) {
        case DIALOG_LOADING:
            loadingView = LayoutInflater.from(CarPriceListActivity.this).inflate(R.layout.loading_dialog, null);
            dialog = new AlertDialog.Builder(CarPriceListActivity.this)
                    .setView(loadingView)
                    .create();
            break;
        // Android keeps a dialog shown through showDialog, and dismissDialog does not discard it.
        // So these labels and the starting CurSel are built only on the first opening, and later
        // openings reuse the same dialog. mProvinces must already be loaded, which holds because
        // the button listener is only set in refreshContent.
        case CHANGE_LOC:
            int sz = ht.size();
            StrArray = new String[ht.size()];
            for (int i = 0; i < sz; i++) {
                // Turns a picker position into a province id through ht, then into its name
                // through mProvinces.
                StrArray[i] = mProvinces.get(ht.get(i));
            }
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.hint_location)
            .setSingleChoiceItems(StrArray, CurSel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing a province reloads page 1 for the new province in this same
                    // activity instance.
                    province = ht.get(which);
                    // A new province always starts again from page 1, and the page label is reset
                    // to match.
                    page = 1;
                    ((TextView) mBottomBar.findViewById(R.id.tv_page)).setText("1");
                    bnLocation.setText("  " + mProvinces.get(province));
                    CurSel = which;
                    // startComm reads the updated province and page fields, so the request
                    // reflects the new choice.
                    startComm();
                    dismissDialog(CHANGE_LOC);
                }
            }).create();
            break;
        }
        return dialog;
    }

    public void onLoginSuccess() {
    }

    /**
     * Adapter whose rows are built by SingleShop itself in the form the display type asks for.
     */
    class PriceListAdapter extends ArrayAdapter<SingleShop> {
        private LayoutInflater mInflater = null;
        private Context mContext = null;
        
        public PriceListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SingleShop item = getItem(position);   
            // Every call builds a new view from the item; convertView is not reused.
            return mDisplayType == PRICE_TYPE ? item.getPriceView(mContext) : item.getSellerView(mContext);
        }
    }
}
