/*
 * Shows a grid of five tool entries with the login state in the top bar. The adapter builds each
 * cell from two parallel arrays, with five columns in landscape and three otherwise. The grid
 * position of a tap is matched against the item constants to pick the activity to start. The
 * account is re-read from DataSingleton on each resume and after a successful login; the top-right
 * button then either asks for a login or logs out and refreshes. The favorite entry needs an
 * account and asks for a login when there is none.
 */
package com.meldebex.android.pad;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

public class ToolsTabActivity extends MeldeBexActivity implements AdapterView.OnItemClickListener
{
	private GridView  mGV;
	private View mTopBar;
	private SingleAccount mSA;
	
	/**
	 * These positions must match the order of the adapter's image and name arrays; reordering
	 * either means changing these values.
	 */
	private static final int XICHE_ITEM  = 0;
    private static final int FAVORITE_ITEM = 1;
    private static final int COMPARE_ITEM = 2;
    private static final int MODELS_ITEM = 3;
    private static final int ABOUT_US_ITEM = 4;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tools_tab_activity);
		
		mTopBar = findViewById(R.id.top_bar);
		mGV = (GridView)findViewById(R.id.gv_tools);
		
        ToolsGVAdapter adapter = new ToolsGVAdapter(this);
        mGV.setAdapter(adapter);
        mGV.setOnItemClickListener(this);
        
        sendLogInfo(4);
	}
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Refreshing on every resume shows login or logout changes made in other screens.
    	fillAccountInfo();
    }
	
	private void fillAccountInfo()
	{
		// A null account means nobody is logged in, which selects the texts below.
		mSA = DataSingleton.getInstance().getAccount(this);
        
        Button bnSrch = (Button) mTopBar.findViewById(R.id.bn_right);
        bnSrch.setBackgroundResource(R.drawable.top_button_right_log);
        // The listener is set again on each fill, but it checks mSA when clicked, so it follows
        // the latest state.
        bnSrch.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if (mSA == null)
				{
					requestLogin();
					sendLogInfo(41);
				}
				else
				{
					// do log out
					try
					{
						// Passing null clears the account; the refill then shows the logged-out
						// texts.
						DataSingleton.getInstance().setAccount(getApplication(), null);
						fillAccountInfo();
					}
					catch (Exception e)
					{
						Toast.makeText(getApplication(), R.string.error_occured, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
        
        if (mSA == null)
        {
        	bnSrch.setText(R.string.reglog);
        	
        	TextView tv = (TextView)findViewById(R.id.tv_user);
        	tv.setText(R.string.not_logged_in);
        }
        else
        {
        	bnSrch.setText(R.string.logout);
        	
        	TextView tv = (TextView)findViewById(R.id.tv_user);
        	tv.setText(mSA.username);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Stays null when no branch matches or the about-page lookup fails, so nothing starts.
		Intent it = null;
		
		if (position == XICHE_ITEM)
		{
			it = new Intent(this, XicheActivity.class);
		}
		else if (position == ABOUT_US_ITEM)
		{
			String className;
			// API level 7 and above gets AboutUsActivity, older levels the _SDK4 variant. The
			// class is looked up by name at runtime. If the lookup fails or the class is not a
			// MeldeBexActivity, a toast shows and nothing starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			{
				className = "com.meldebex.android.pad.AboutUsActivity";
			}
			else
			{
				className = "com.meldebex.android.pad.AboutUsActivity_SDK4";
			}
			
			try
			{
				Class<? extends MeldeBexActivity> clazz = Class.forName(className).asSubclass(MeldeBexActivity.class);
				it = new Intent(this, clazz);
			}
			catch (Exception e)
			{
				Toast.makeText(this, R.string.error_occured, Toast.LENGTH_LONG).show();;
			}
		}
		else if (position == COMPARE_ITEM)
		{
			it = new Intent(this, CompareActivity.class);
		}
		else if (position == MODELS_ITEM)
		{
			it = new Intent(this, ExhibitionActivity.class);
		}
		// Favorite
		else if (position == FAVORITE_ITEM)
		{
			// Reads the account again at tap time instead of relying on mSA from the last fill.
			mSA = DataSingleton.getInstance().getAccount(this);
			
			if (mSA == null)
			{
				requestLogin();
				// Returns without opening favorites; after logging in the user must tap the entry
				// again.
				return;
			}
			
			it = new Intent(this, FavoriteActivity.class);
		}
		
		if (it != null)
		{
			startActivity(it);
		}
	}
	
	private class ToolsGVAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private Context mCtx = null;
		
		/**
		 * Parallel to menuNameArray: both are indexed by grid position and must have the same
		 * length, five here.
		 */
		private int[] imageResourceArray = { R.drawable.xiche, R.drawable.shoucang,
                R.drawable.compare, R.drawable.models, R.drawable.abouts };
		
		private int[] menuNameArray = { R.string.tool_xiche, R.string.tool_favorite,
                R.string.tool_compare, R.string.tool_models, R.string.tool_about };
		
		int colNum;
		
		public ToolsGVAdapter(Context ctx)
		{
			mCtx = ctx;
			mInflater = LayoutInflater.from(mCtx);
			
			// Orientation is read once when the adapter is built. In landscape five columns put
			// all entries in one row; in portrait three columns give rows of three and two.
			int ori = ctx.getResources().getConfiguration().orientation;
			if (ori == Configuration.ORIENTATION_LANDSCAPE)
				colNum = 5;
			else
				colNum = 3;
			
			// The adapter sets the grid's column count itself, so mGV must be assigned before it
			// is constructed.
			mGV.setNumColumns(colNum);
		}
		
		@Override
		public int getCount()
		{
			// The count comes from the name array, so the image array must be at least as long.
			return menuNameArray.length;
		}

		@Override
		public Object getItem(int position)
		{
			return menuNameArray[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is ignored: every call inflates and fills a new cell.
			ViewHolder holder = new ViewHolder();
            View view = mInflater.inflate(R.layout.grid_view_item, null);
            holder.item_image = (ImageView) view.findViewById(R.id.grid_view_image);
            holder.item_text = (TextView) view.findViewById(R.id.grid_view_text);
            view.setTag (holder);
            
            holder.item_image.setImageResource(imageResourceArray[position]);
            holder.item_text.setText(menuNameArray[position]);
            
			return view;
		}
		
		public class ViewHolder
		{
			ImageView item_image;
			TextView item_text;
		}
	}

	@Override
	public void onLoginSuccess()
	{
		// Refreshes the top bar so it shows the account that just logged in.
		fillAccountInfo();
	}
}
