/*
 * Shows a tabbed, paged list of news fetched from the server, with a province picker on the price
 * tab. Each tab button goes through switchButtonState, which highlights it, resets page to 1 and
 * calls startComm. CommTask parses the reply and either rebuilds the list through refreshContent
 * and fillNewsList or appends to it through fillMoreItems. A trailing "more" row asks for the next
 * page, and tapping a news row opens a detail activity chosen by SDK level. While rows are drawn,
 * NewsListAdapter starts UpdateIconRunnable, which downloads missing icons on a background thread
 * and posts list refreshes through mHandler.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SeriesNews;
import com.meldebex.android.pad.elements.SingleNews;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class NewsTabActivity extends MeldeBexActivity
{
    private static final int DIALOG_LOADING = 1;

    /**
     * Tab indices; for every tab except price, the index itself is sent as the request id.
     */
    private static final int BN_PRICE = 0;
    private static final int BN_NEWS = 1;
    private static final int BN_GUIDE = 2;
    private static final int BN_TEST = 3;

    /**
     * Dialog id of the province picker, distinct from DIALOG_LOADING so showDialog keeps the two
     * apart.
     */
    private static final int CHANGE_LOC = 2;

    View mTopBar;

    String[] StrArray;

    private Button bnLocation;

    private Button bnPrice, bnNews, bnGuide, bnTest;
    private LinearLayout llloc;
    private ListView mLV;

    NewsListAdapter mAdapter = null;

    private TreeMap<Integer, String> mProvinces;

    /**
     * Maps a row index in the province dialog to its province id; filled by fillProvinces.
     */
    private Hashtable<Integer, Integer> ht = new Hashtable<Integer, Integer>();

    /**
     * Province id sent on the price tab, and the page number of the next request; page goes back
     * to 1 on a tab or province change.
     */
    private int province = 1;
    private int page = 1;

    /**
     * Index of the highlighted tab; it is -1 before the first press, so the initial performClick
     * is not ignored.
     */
    private int mLastPress = -1;

    private SeriesNews mSN = new SeriesNews();

    /**
     * Highest list position the adapter has drawn, used to bound how far the icon thread
     * downloads.
     */
    private int maxReachedList = -1;

    private Thread iconThread;
    /**
     * While set, getView does not start another icon thread; the thread clears it when it ends.
     */
    private boolean isIconThreadStarted = false;
    private final Handler mHandler = new Handler();

    /**
     * Checked row of the province dialog, kept so the dialog opens on the last choice.
     */
    int CurSel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list_view_26);

        bnPrice = (Button) findViewById(R.id.bn_price);
        bnNews = (Button) findViewById(R.id.bn_news);
        bnGuide = (Button) findViewById(R.id.bn_guide);
        bnTest = (Button) findViewById(R.id.bn_test);
        
        llloc = (LinearLayout) findViewById(R.id.ll_news_tab_loc);

        setPriceButton();
        setNewsButton();
        setGuideButton();
        setTestButton();

        bnLocation = (Button) findViewById(R.id.bn_location);

        mLV = (ListView) findViewById(R.id.lv_list);

        mTopBar = findViewById(R.id.top_bar);
        
        Button bnSc = (Button)mTopBar.findViewById(R.id.bn_search);
        bnSc.setVisibility(View.INVISIBLE);
        
        // This first click triggers the initial fetch of the price tab, because mLastPress is
        // still -1.
        bnPrice.performClick();
        
        sendLogInfo(1);
    }

    void setPriceButton()
    {
        bnPrice.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                switchButtonState(BN_PRICE);
                
                sendLogInfo(23);
            }
        });
    }

    void setNewsButton()
    {
        bnNews.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                switchButtonState(BN_NEWS);
                sendLogInfo(24);
            }
        });
    }

    void setGuideButton()
    {
        bnGuide.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                switchButtonState(BN_GUIDE);
                sendLogInfo(25);
            }
        });
    }

    void setTestButton()
    {
        bnTest.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                switchButtonState(BN_TEST);
                sendLogInfo(26);
            }
        });
    }
    
    /**
     * Pressing the tab already shown does nothing. Otherwise the old tab loses its highlight and
     * the new one gets it, the location row shows only on the price tab, and the first page is
     * fetched.
     */
    void switchButtonState(int pressType)
    {
        if(pressType != mLastPress)
        {
            page = 1;
        
            try{iconThread.stop();}catch(Exception ex){;}

            switch(mLastPress)
            {
            case BN_PRICE:              
                bnPrice.setBackgroundResource(R.drawable.main_button_normal);
                break;
            case BN_NEWS:
                bnNews.setBackgroundResource(R.drawable.main_button_normal);
                break;
            case BN_GUIDE:
                bnGuide.setBackgroundResource(R.drawable.main_button_normal);
                break;
            case BN_TEST:
                bnTest.setBackgroundResource(R.drawable.main_button_normal);
                break;
            }
            
            switch(pressType)
            {
            case BN_PRICE:
                llloc.setVisibility(View.VISIBLE);

                bnPrice.setBackgroundResource(R.drawable.main_button_press);
                break;
            case BN_NEWS:
            	llloc.setVisibility(View.GONE);

                bnNews.setBackgroundResource(R.drawable.main_button_press);
                break;
            case BN_GUIDE:
            	llloc.setVisibility(View.GONE);

                bnGuide.setBackgroundResource(R.drawable.main_button_press);
                break;
            case BN_TEST:
            	llloc.setVisibility(View.GONE);

                bnTest.setBackgroundResource(R.drawable.main_button_press);
                break;
            }
    
            mLastPress = pressType;
    
            startComm();
        }
    }

    /**
     * Attached only in refreshContent, so the location button reacts only after a first page has
     * arrived.
     */
    void setLocationButton()
    {
        bnLocation.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(CHANGE_LOC);
                sendLogInfo(27);
            }
        });
    }

    /**
     * Rebuilds the adapter from sn, which holds the first page. A "more" row is appended only
     * when that page was full, that is at least 10 items a page.
     */
    void fillNewsList(SeriesNews sn)
    {
        mAdapter = new NewsListAdapter(this);
        
        int sz = sn.mNews.size();
        for(int i=0; i<sz; i++)
            mAdapter.add((SingleNews)sn.mNews.get(i));
        
        if(sz >= 10 * page)
        {
            SingleNews mn = new SingleNews();
            mn.mID = NewsListAdapter.ITEM_ID_MORE;
            mAdapter.add(mn);
        }
        
        mLV.setAdapter(mAdapter);
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(mAdapter.getItem(position).mID == NewsListAdapter.ITEM_ID_MORE)
                {
                    // The "more" row is always last, so removing the last item drops it before the
                    // next page is appended.
                    mAdapter.remove(mAdapter.getItem(mAdapter.getCount() - 1));
                    page ++;
                    startComm();
                }
                else
                {
                    // The row view's tag holds the article URL; the item's mID is passed on as
                    // "nid" for the favorite requests.
                    String url = (String) view.getTag();
                    String className = "";
                	// ECLAIR_MR1 is API level 7, and older devices get the _SDK4 variant. The
                	// class is loaded by name, and any failure shows a generic error toast.
                	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
               			className = "com.meldebex.android.pad.NewsDetailActivity";
                	else
                		className = "com.meldebex.android.pad.NewsDetailActivity_SDK4";
                    
                    try
					{
						Class<? extends MeldeBexActivity> clazz = Class.forName(className).asSubclass(MeldeBexActivity.class);
						Intent it = new Intent(NewsTabActivity.this, clazz);
	                    it.putExtra("url", url);
	                    it.putExtra("nid", mAdapter.getItem(position).mID);
	                    startActivity(it);
                    
	                    sendLogInfo(31);
					}
                    catch(Exception ex)
                    {
                        Toast.makeText(NewsTabActivity.this, R.string.error_occured, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Runs after every first-page reply. It rebuilds the whole list from mSN.
     */
    private void refreshContent()
    {
        mProvinces = DataSingleton.getInstance().mProvincesNewsTab;

        setLocationButton();

        fillProvinces();
        fillNewsList(mSN);
    }
    
    /**
     * Appends to both the adapter and mSN, so a later rebuild keeps these items. A new "more" row
     * is added only if the page was full.
     */
    private void fillMoreItems(SeriesNews sn)
    {
        try
        {
            int cnt = sn.mNews.size();
            for(int i=0; i<cnt; i++)
            {
                SingleNews sgn = (SingleNews)sn.mNews.get(i);
                mAdapter.add(sgn);
                mSN.mNews.add(sgn);
            }
        
            if(cnt >= 10)
            {
                SingleNews mn = new SingleNews();
                mn.mID = NewsListAdapter.ITEM_ID_MORE;
                mAdapter.add(mn);
            }
            
            mAdapter.notifyDataSetChanged();
        }
        catch(Exception ex){;}
    }
    
    /**
     * Indexes the province ids in ascending key order, as a TreeMap iterates them: keys {3, 7, 12}
     * give 0→3, 1→7, 2→12. A null map leaves ht unchanged.
     */
    private void fillProvinces()
    {
        if(mProvinces != null)
        {
            Iterator<Integer> iter = mProvinces.keySet().iterator();
            int i = 0;
            while (iter.hasNext())
            {
                int key = iter.next();
                ht.put(i, key);
                i++;
            }
        }
    }

    /**
     * The price tab sends the chosen province as id to ActNewsTabMain, and the other tabs send
     * their index (1 to 3) to ActNewsTabOther. The loading dialog shown here is removed in
     * CommTask.
     */
    private void startComm()
    {
        showDialog(DIALOG_LOADING);

        CommTask task = new CommTask();

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("page", String.valueOf(page));
        if (mLastPress == BN_PRICE)
        {
            params.put("id", String.valueOf(province));
            task.commAsyncGet(getApplicationContext(), CommToolkit.ActNewsTabMain, params, CommToolkit.LOCATION_TYPE_NEWSTAB);
        }
        else
        {
            params.put("id", String.valueOf(mLastPress));
            task.commAsyncGet(getApplicationContext(), CommToolkit.ActNewsTabOther, params, CommToolkit.LOCATION_TYPE_NEWSTAB);
        }

    }

    private class CommTask extends CommToolkit
    {
        /**
         * The loading dialog is removed whatever the outcome; a parse failure shows the exception
         * text and leaves the list as it was.
         */
        public boolean handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                try
                {
                    String str = msg.getData().getString("result");
                    // Page 1 replaces mSN and rebuilds the list; later pages are appended to both.
                    if(page == 1)
                    {
                    	mSN = SeriesDetail.parseNewsForNewsTab(str);
                    	refreshContent();
                    }
                    else
                    {
                        SeriesNews snews = SeriesDetail.parseNewsForNewsTab(str);
                        fillMoreItems(snews);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            removeDialog(DIALOG_LOADING);
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int mode)
    {
        AlertDialog ad = null;
        switch (mode)
        {
        case CHANGE_LOC:
            // The picker is built from ht and mProvinces on its first showDialog and reused later,
            // since the click handler only dismisses it.
            int sz = ht.size();
            StrArray = new String[ht.size()];
            for(int i = 0; i < sz; i ++)
                StrArray[i] = mProvinces.get(ht.get(i));

            ad = new AlertDialog.Builder(this).setTitle(R.string.hint_location).setSingleChoiceItems(StrArray, CurSel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is a row index, turned back into a province id through ht; the page
                    // resets to 1 before the new fetch.
                    NewsTabActivity.this.province = ht.get(which);
                    bnLocation.setText(mProvinces.get(NewsTabActivity.this.province));
                    CurSel = which;
                    page = 1;
                    startComm();
                    dismissDialog(CHANGE_LOC);
                }

            }).create();
            break;

        case DIALOG_LOADING:
            View v = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
            ad = new AlertDialog.Builder(this).setView(v).create();
            break;

        default:
            ad = null;
        }
        return ad;
    }
    
    class NewsListAdapter extends ArrayAdapter<SingleNews>
    {
        private LayoutInflater mInflater = null;
        private Context mContext = null;
        
        /**
         * mID marker of the added "more" row that follows a full page.
         */
        public static final int ITEM_ID_MORE = -100;
        
        public NewsListAdapter(Context context)
        {
            super(context, android.R.layout.simple_list_item_1);
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Records the furthest row drawn, so the icon thread covers it plus a few rows beyond.
            maxReachedList = Math.max(maxReachedList, position);
            
            View view;
            SingleNews item = getItem(position);
            // convertView is not reused: every call builds a fresh view from the item.
            if (item.mID == ITEM_ID_MORE)
            {
                view = mInflater.inflate(R.layout.single_tv_center, null);
            }
            else
            {
                view = item.getView(mContext, null);
                // Rows on the price tab hide the series image.
                if(mLastPress == BN_PRICE)
                {
                	ImageView iv = (ImageView) view.findViewById(R.id.iv_series);
                	iv.setVisibility(View.GONE);
                }
            }
            
            // Drawing any row starts an icon pass when none is running.
            if (!isIconThreadStarted)
            {
                isIconThreadStarted = true;
                try
                {
                    iconThread = new Thread(new UpdateIconRunnable());
                    iconThread.start();
                }
                catch (Exception e)
                {
                }
            }
            
            return view;
        }
    }
    
    private class UpdateIconRunnable implements Runnable
    {
        public void run()
        {
            final Runnable r = new Runnable()
            {
                public void run()
                {
                    mAdapter.notifyDataSetChanged();
                }
            };

            try
            {
                // Downloads cover positions 0 to maxReachedList+2, capped by the item count: with
                // maxReachedList 9 and 21 rows, tar is 12. If the last row in range already has an
                // icon, the pass stops early by throwing. An empty adapter fails at getItem(-1)
                // and ends the same way.
                int tar = Math.min(maxReachedList + 3, mAdapter.getCount());
                if(mAdapter.getItem(tar - 1).mIcon != null)
                    throw new Exception("Finished");
                        
                for (int pos = 0; pos < tar; pos++)
                {
                    if(mAdapter.getItem(pos).mIcon == null)
                    {
                        String iconURL = mAdapter.getItem(pos).imgUrl;
                        Drawable drawable = LocalToolkit.GetDrawableFromURL(iconURL);
                        if (drawable != null)
                        {
                            mAdapter.getItem(pos).mIcon = drawable;
                            // Each loaded icon posts notifyDataSetChanged to the main thread
                            // through mHandler, because the list must be refreshed there, not from
                            // this background thread.
                            mHandler.post(r);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }
            // Reached on every exit path, so a later getView can start a new pass.
            isIconThreadStarted = false;
        }
    }

    /**
     * Nothing on this screen depends on login, so there is nothing to refresh.
     */
    @Override
    public void onLoginSuccess()
    {
        ;
    }
}
