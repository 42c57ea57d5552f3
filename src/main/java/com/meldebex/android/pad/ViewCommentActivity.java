/*
 * Shows a single comment fetched from the server by the id in the launching intent. onCreate
 * finishes at once when the "id" extra is missing. Otherwise it sets the title from the "name"
 * extra and starts one request behind a loading dialog. The handler removes the dialog, parses the
 * JSON into mSC and fills the user, text and star views; a parse failure shows the exception
 * message, and a non-success message leaves the views unchanged.
 */
package com.meldebex.android.pad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.elements.SeriesComments;

import java.util.Hashtable;

import org.json.JSONObject;

public class ViewCommentActivity extends MeldeBexActivity
{
	private int commID = -1;
	/**
	 * Created up front and filled in place by fillDataFromJSON, so refreshContent never sees a
	 * null comment.
	 */
	private SeriesComments.SingleComment mSC = new SeriesComments.SingleComment();
	private View mTopBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_comment_activity);
		
		Intent it = getIntent();
    	commID = it.getIntExtra("id", -1);
    	
    	// -1 is the default getIntExtra returns when no id was passed.
    	if (commID == -1)
    	{
    		finish();
    		return;
    	}
    	
    	String name = getIntent().getStringExtra("name");
		
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		
		String title = getString(R.string.comment_title) + name;
		setTopTitle(title);
		
		startComm();
	}
	
	private void startComm()
	{
		// The handler removes this dialog first, whatever the result.
		showDialog(DIALOG_LOADING_CS);
		
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The id is sent as its decimal string, for example 42 becomes "42".
		params.put("id", commID + "");
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActCommentDetail, params, CommToolkit.LOCATION_TYPE_NONE);
	}
	
	private class CommTask extends CommToolkit
    {
        @Override
        public boolean handleMessage(Message msg)
        {
        	// Removed before the success check so that every outcome clears the dialog.
        	removeDialog(DIALOG_LOADING_CS);
        	
        	if (msg.what == 1)
        	{
        		try
	            {
        			Bundle b = msg.getData();
        			final String res = b.getString("result");
        			final JSONObject obj = new JSONObject(res);
        			mSC.fillDataFromJSON(obj);
        			refreshContent();
	            } catch (Exception e)
	            {
	            	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
	            }
        	}
        	
        	return false;
        }
    }
	
	private void refreshContent()
	{
		TextView name = (TextView) findViewById(R.id.tv_user);
		name.setText(mSC.mUser);
		
		TextView des = (TextView)findViewById(R.id.tv_comment);
		des.setText(mSC.mContent);
		
		ImageView iv = (ImageView)findViewById(R.id.iv_star);
		// The score is rounded to the nearest whole star, so 3.5 gives 4 and 3.4 gives 3; a result
		// of -1 leaves the image unchanged.
		int rid = SeriesDetailActivity.getStarResID((int) Math.round(mSC.mScore));
		if (rid != -1)
		{
			iv.setImageResource(rid);
		}
	}
	
	private void setTopTitle(String title)
    {
        TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
        tv.setText(title);
    }
    
    private void setBackClickListener()
    {
        // The back button in the top bar just closes this screen.
        Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
        ib.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewCommentActivity.this.finish();
            }
        });
    }

	@Override
	public void onLoginSuccess()
	{
    }
}
