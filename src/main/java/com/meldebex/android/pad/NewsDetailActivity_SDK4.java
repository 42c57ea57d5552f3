/*
 * Shows one news article in a WebView and lets a signed-in user favorite or unfavorite it with the
 * top bar's right button. On create it loads the "url" extra and calls commFav, which asks the
 * server whether the news id is already favorited. CommTask then sets the button text and stores
 * FAVORITED or NOT_FAVORITED in the button's tag. A click reads that tag, commChgFav sends a
 * delete or a favorite request, and CommChgTask flips the text and tag when the server reports
 * success. Both requests need an account from DataSingleton; without one, a click requests login
 * and onLoginSuccess repeats the status query.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

import java.util.Hashtable;

import org.json.JSONObject;

public class NewsDetailActivity_SDK4 extends MeldeBexActivity
{
    /**
     * Values kept in the favorite button's tag; they describe the current state on the server, not
     * the action the next click will take.
     */
    private static final int FAVORITED = 1;
    private static final int NOT_FAVORITED = 2;

    private static final int DIALOG_LOADING = 1;

    private WebView mWV;

    private View mTopBar;
    private Button bnFav;
    
    /**
     * Id of the news item from the "nid" extra, -1 when the extra is missing; it is sent as is in
     * every favorite request.
     */
    private int mNewsID;
    
    /**
     * Fetched again before every request, so a login or logout between calls is picked up.
     */
    private SingleAccount mSA;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail_activity_25);

        String urlstr = getIntent().getStringExtra("url");
        mWV = (WebView) findViewById(R.id.wv_news_detail);
        mNewsID = getIntent().getIntExtra("nid", -1);

        mTopBar = findViewById(R.id.top_bar);
        setBackClickListener();
        setTopTitle(getResources().getString(R.string.news_detail));
        mWV.getSettings().setBuiltInZoomControls(true);
        mWV.getSettings().setUseWideViewPort(true);
        //设置自适应屏幕，两者合用  
        
        mWV.setWebViewClient(new AboutUsActivity.MyWebViewClient());

        mWV.loadUrl(urlstr);

        mWV.reload();
        
        commFav();
    }
    
    void fillWebView()
    {
    }

    void setTopTitle(String title)
    {
        TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
        tv.setText(title);
    }

    void setBackClickListener()
    {
        Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
        ib.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        
        // The right-hand top-bar button doubles as the favorite toggle; it has no tag until the
        // status query answers.
        bnFav = (Button) mTopBar.findViewById(R.id.bn_right);
        bnFav.setText(R.string.favorite);
        bnFav.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                mSA = DataSingleton.getInstance().getAccount(getApplication());
                if(mSA == null)
                    requestLogin();
                else
                {
                    int tag = -1;
                    try
                    {
                        // Before the status reply arrives the tag is null, so the cast throws, the
                        // exception is swallowed and tag stays -1, and the click does nothing.
                        tag = (Integer)v.getTag();
                    }
                    catch (Exception ex){;}
                    
                    if(tag != -1)
                        commChgFav(tag);
                }
            }
        });
    }

    /**
     * cur is the button's current state: FAVORITED sends ActNewsDel with the news id under "id",
     * anything else sends ActNewsFav with it under "newsid"; the loading dialog opened here is
     * removed in CommChgTask.
     */
    private void commChgFav(int cur)
    {
        mSA = DataSingleton.getInstance().getAccount(getApplication());
        if(mSA == null) return;
        showDialog(DIALOG_LOADING_CS);
        
        // isDel is true when the item is currently favorited, which tells the reply handler which
        // way to flip the button.
        CommChgTask task = new CommChgTask(cur == FAVORITED);
        
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("userkey", String.valueOf(mSA.userkey));
        params.put("uid", String.valueOf(mSA.uid));
        
        if(cur == FAVORITED)
        {
            params.put("id", String.valueOf(mNewsID));
            task.commAsyncPostParams(getApplication(), CommToolkit.ActNewsDel, params);
        }
        else
        {
            params.put("newsid", String.valueOf(mNewsID));
            task.commAsyncPostParams(getApplication(), CommToolkit.ActNewsFav, params);
        }
    }

    private class CommChgTask extends CommToolkit
    {
    	private boolean isDel = false;
    	
    	public CommChgTask(boolean t)
    	{
    		isDel = t;
    	}
    	
        /**
         * Shows the server's message whatever the code, but only a positive code changes the
         * button: with isDel true and code 1 it goes back to "favorite" with tag NOT_FAVORITED. A
         * reply that fails to parse shows the exception text instead.
         */
        public boolean handleMessage(Message msg)
        {
            removeDialog(DIALOG_LOADING_CS);
            if (msg.what == 1)
            {
                try
                {
                    String res = msg.getData().getString("result");

                    JSONObject obj = new JSONObject(res);
                    int code = obj.getInt("code");
                    String message = obj.getString("message");
                    
                    Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
                    
                    if(code > 0)
                    {
                    	if(isDel)
                    	{
                    		bnFav.setText(R.string.favorite);
                    		bnFav.setTag(NOT_FAVORITED);
                    	}
                    	else
                    	{
                    		bnFav.setText(R.string.fav_cancel);
                    		bnFav.setTag(FAVORITED);
                    	}
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
    }

    /**
     * Queries the favorite status of mNewsID for the current user; with no account it returns at
     * once and the button stays untagged.
     */
    private void commFav()
    {
        mSA = DataSingleton.getInstance().getAccount(getApplication());
        if(mSA == null) return;
        showDialog(DIALOG_LOADING_CS);
        CommTask task = new CommTask();
        
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("newsid", String.valueOf(mNewsID));
        params.put("uid", String.valueOf(mSA.uid));
        
        task.commAsyncGet(getApplication(), CommToolkit.ActNewsFaved, params, CommToolkit.LOCATION_TYPE_NONE);
    }

    private class CommTask extends CommToolkit
    {
        public boolean handleMessage(Message msg)
        {
            removeDialog(DIALOG_LOADING_CS);
            if (msg.what == 1)
            {
                try
                {
                    String res = msg.getData().getString("result");
                    JSONObject obj = new JSONObject(res);
                    int code = obj.getInt("code");
                    
                    // Any code other than -1 or 1 leaves the text and tag as they were.
                    if(code == -1) //not favorited
                    {
                    	bnFav.setText(R.string.favorite);
                    	bnFav.setTag(NOT_FAVORITED);
                    }
                    else if (code == 1) //favorited
                    {
                    	bnFav.setText(R.string.fav_cancel);
                    	bnFav.setTag(FAVORITED);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int mode)
    {
        AlertDialog ad = null;
        switch(mode)
        {
        case DIALOG_LOADING:
            View v = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
            ad = new AlertDialog.Builder(this).setView(v).create();
            break;
            
        default:
            // 10000, the loading dialog of the favourite requests, comes from MeldeBexActivity.
            return super.onCreateDialog(mode);
        }
        return ad;
    }

    /**
     * After login the status is fetched again, so the button matches the new account before it can
     * be toggled.
     */
    @Override
    public void onLoginSuccess()
    {
        commFav();
    }
}
