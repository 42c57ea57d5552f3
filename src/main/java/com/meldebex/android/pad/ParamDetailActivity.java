/*
 * Shows a web page of detailed parameters for a car. The "url" extra is loaded into a WebView and
 * the "carName" extra into a name label. The top bar gets a fixed title and a back button that
 * finishes the activity.
 */
package com.meldebex.android.pad;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class ParamDetailActivity extends MeldeBexActivity
{
    private WebView mWV;

    private View mTopBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.param_detail_activity);

        String url = getIntent().getStringExtra("url");
        String carName = getIntent().getStringExtra("carName");
        
        mWV = (WebView) findViewById(R.id.wv_param);

        mTopBar = findViewById(R.id.top_bar);
        setBackClickListener();
        
        TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
        tv.setText("详细参数");

        setCarName(carName);
        
        mWV.loadUrl(url);
    }
    
    void setCarName(String carName)
    {
        TextView cn = (TextView)findViewById(R.id.tv_car_name);
        cn.setText(carName);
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
    }
    
    /**
     * No content here depends on login, so nothing is refreshed after it.
     */
    @Override
    public void onLoginSuccess()
    {
    }
}
