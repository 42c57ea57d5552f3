/*
 * Lets the user choose one car from a series. It requires the "SeriesID" extra and closes without
 * it; otherwise it requests the series info and lists the items of every car group in a single
 * list. With "direct" set, a tap returns the item's name and id with RESULT_OK. Without it, a tap
 * stores the item in DataSingleton's left or right slot according to "leftCar" and returns
 * "imgURL" with RESULT_LEFT or RESULT_RIGHT. If the series has no cars, a dialog closes the
 * screen.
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
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SingleCar;
import com.meldebex.android.pad.elements.SingleCar.SingleCarItem;
import com.meldebex.android.pad.elements.interfaces.IElement;

import java.util.ArrayList;
import java.util.Hashtable;

public class CarSelectionActivity extends MeldeBexActivity implements AdapterView.OnItemClickListener {
    private final static int DIALOG_LOADING = 1;
    private final static int CONFIRM_DLG = 2;
    private final static int EXIT_DLG = 3;
    
    private View       mTopBar;
    /**
     * -1 means no "SeriesID" extra was passed, and onCreate finishes the activity in that case.
     */
    private int        mSeriesID = -1;
    private SeriesDetail mSD;
    private ListView   mLV;
    private CarListAdapter mAdapter;
    /**
     * Chooses both the DataSingleton slot the item is stored in and the result code sent back.
     */
    private boolean leftCar;
    /**
     * Taken from "direct"; when true, a tap only returns the chosen item and leaves DataSingleton
     * unchanged.
     */
    private boolean directRes = false;
    /**
     * The item last tapped, which the confirm dialog's positive button also reads.
     */
    SingleCarItem mCurItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_selection_activity);

        mSeriesID = getIntent().getIntExtra("SeriesID", -1);
        if (mSeriesID == -1) {
            finish();
        } else {
            leftCar = getIntent().getBooleanExtra("leftCar", false);
            directRes = getIntent().getBooleanExtra("direct", false);
            mTopBar = findViewById(R.id.top_bar);
            setBackClickListener();
            setTopTitle(getResources().getString(R.string.select_title));
            mLV = (ListView)findViewById(R.id.lv_list);
            if (mAdapter == null) {
                mAdapter = new CarListAdapter(this);
            }
            mLV.setAdapter(mAdapter);
            mLV.setOnItemClickListener(this);
            startComm();
        }
    }
    
    private void startComm() {
        showDialog(DIALOG_LOADING);
        CommTask task = new CommTask();
        Hashtable<String, String> params = new Hashtable<String,String>();
        params.put("id", ""+mSeriesID);
        task.commAsyncGet(getApplicationContext(), CommToolkit.ActSeriesInfo, params, CommToolkit.LOCATION_TYPE_NONE);        
    }
    
    public void refreshContent() {
        // An empty series opens EXIT_DLG instead of leaving an empty list on screen.
        if (mSD.mCars.size() == 0)
            showDialog(EXIT_DLG);
        else 
            fillCarList(mSD.mCars);
    }
    
    /**
     * Flattens the groups in order: each SingleCar adds all of its mItems. For example, groups of
     * 2 and 3 items give 5 rows. An element that is not a SingleCarItem throws ClassCastException,
     * which handleMessage catches and shows as a toast.
     */
    public void fillCarList(ArrayList<SingleCar> list) {
        mAdapter.clear();
        int cnt = list.size();
        for (int i = 0; i < cnt; i++) {
            ArrayList<IElement> ali = list.get(i).mItems;
            
            int icnt = ali.size();
            for (int j = 0; j < icnt; j++)
                mAdapter.add((SingleCarItem)ali.get(j));
        }
        mAdapter.notifyDataSetChanged();
    }

    void setBackClickListener() {
        Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
        ib.setOnClickListener(new OnClickListener(){
            public void onClick(View view) {
                finish();
            }
        });
    }

    void setTopTitle(String title) {
        TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
        tv.setText(title);
    }

    private void setSelectedCar(SingleCarItem cd) {
        // leftCar alone decides which slot receives the item.
        if (leftCar)
            DataSingleton.getInstance().setLeftCar(cd);
        else 
            DataSingleton.getInstance().setRightCar(cd);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        mCurItem = mAdapter.getItem(pos);
        if (directRes) {
         Intent it = new Intent();
         it.putExtra("name", mCurItem.mName);
         it.putExtra("cid",  mCurItem.mID);
         // Direct mode returns "name" and "cid" with RESULT_OK and closes.
         setResult(RESULT_OK, it);
        finish();
         
        } else {
            Intent it = new Intent();
            // "imgURL" is passed on from the launching intent; getStringExtra gives null when that
            // extra was not supplied.
            it.putExtra("imgURL", getIntent().getStringExtra("imgURL"));
            mCurItem.imgUrl = getIntent().getStringExtra("imgURL");
            setSelectedCar(mCurItem);
            // RESULT_LEFT marks the left car and RESULT_RIGHT the right, so the caller can tell which
            // slot changed.
            if (leftCar)
                setResult(CompareActivity.RESULT_LEFT, it);
            else
                setResult(CompareActivity.RESULT_RIGHT, it);
            finish();
        }
    }

    private class CommTask extends CommToolkit {
        public boolean handleMessage(Message msg) {
            // The dialog is removed before parsing, so it goes away on every reply.
            removeDialog(DIALOG_LOADING);
            if (msg.what == 1) {
                try {
                    String res = msg.getData().getString("result");
                    // The series info is parsed through the shared series manager in
                    // DataSingleton.
                    mSD = DataSingleton.getInstance().seriesMgr.parseSeriesDetail(res);
                    refreshContent();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } 
            return false;
        }
    }
    
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View loadingView;
        switch(id) {
        case DIALOG_LOADING:
            loadingView = LayoutInflater.from(CarSelectionActivity.this).inflate(R.layout.loading_dialog, null);
            dialog = new AlertDialog.Builder(CarSelectionActivity.this)
                    .setView(loadingView)
                    .create();
            break;
        // Confirming does the same as a tap in non-direct mode: it stores mCurItem, returns
        // RESULT_LEFT or RESULT_RIGHT with "imgURL" and closes. Cancel changes nothing.
        case CONFIRM_DLG:
            dialog =  new AlertDialog.Builder(CarSelectionActivity.this).setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.select_title)
            .setMessage(getResources().getString(R.string.select_confirm))

            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The steps match a non-direct tap exactly, so the caller sees the same result
                    // either way.
                    Intent it = new Intent();
                    it.putExtra("imgURL", getIntent().getStringExtra("imgURL"));
                    mCurItem.imgUrl = getIntent().getStringExtra("imgURL");
                    setSelectedCar(mCurItem);
                    if (leftCar)
                        setResult(CompareActivity.RESULT_LEFT, it);
                    else
                        setResult(CompareActivity.RESULT_RIGHT, it);
                    finish();
                };
            })

            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
            break;
        // OK and cancel both finish the activity, so the screen cannot stay open with nothing to
        // choose.
        case EXIT_DLG:
            dialog = new AlertDialog.Builder(CarSelectionActivity.this).setIcon(R.drawable.alert_dialog_icon)
            .setTitle("信息")
            .setMessage(R.string.no_cars)
            
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                };
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }).create();
            break;
        }
        return dialog;
    }

    public void onLoginSuccess() {
    }

    /**
     * Adapter that shows each car item as one line of text.
     */
    class CarListAdapter extends ArrayAdapter<SingleCarItem> {
        private LayoutInflater mInflater = null;
        private Context mContext = null;

        public CarListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SingleCarItem item = getItem(position);
            // A new row is inflated on every call without using convertView, and only the item's
            // name is shown.
            View view = mInflater.inflate(R.layout.single_tv, null);
            TextView tv = (TextView)view.findViewById(R.id.sg_tv);
            tv.setText(item.mName);
            return view;
        }
    }
}
