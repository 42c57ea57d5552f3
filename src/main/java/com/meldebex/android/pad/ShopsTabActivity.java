/*
 * Shows the brand list tab. onCreate takes the managers from DataSingleton, wires the search
 * button and requests brand data with startComm(COMM_BRAND). When the reply arrives, CommTask
 * parses it into the brand manager and then refreshContent runs whatever the outcome: it indexes
 * the provinces for the location dialog, wires the location button and rebuilds the list with a
 * letter separator before each new initial. While rows are drawn, the adapter records the furthest
 * position and starts one icon-loading thread at a time, which downloads missing icons near that
 * position and asks the UI thread to redraw. Tapping a brand opens SeriesListActivity with the
 * brand id and the chosen province.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import com.meldebex.android.pad.datamanagers.MBrandManager;
import com.meldebex.android.pad.datamanagers.MSeriesManager;
import com.meldebex.android.pad.elements.SingleBrand;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class ShopsTabActivity extends MeldeBexActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Request type kept in mType so CommTask knows which parser to use.
	 */
	private static final int COMM_BRAND	= 1;
	
	LayoutInflater mInflater;
	View mTopBar;

	private BrandListAdapter adapter;
	ListView mBrandLV;

	MBrandManager brandMgr;
	MSeriesManager seriesMgr;
	Button bnLocation;
	private TreeMap<Integer, String> mProvinces;
	private final static int DIALOG_LOADING = 1, CHANGE_LOC = 2;
	Button mBnSrch;

	/**
	 * Province key, 1 until the user picks one in the CHANGE_LOC dialog; it is passed on to
	 * SeriesListActivity.
	 */
	private int province = 1;
	private int page = 1;
	
	/**
	 * Maps a row index in the location dialog to a province key; fillProvinces fills it.
	 */
	private Hashtable<Integer, Integer> ht = new Hashtable<Integer, Integer>();
	/**
	 * True while an icon thread runs; getView starts a new thread only when this is false, and the
	 * thread clears it as it exits.
	 */
	private boolean isIconThreadStarted = false;
	private final Handler mHandler = new Handler();
	/**
	 * Highest adapter position drawn so far, -1 before any row; it bounds how far icon loading
	 * goes.
	 */
	private int maxReachedList = -1;
	String StrArray[];
	
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);

	    Intent intent = getIntent();
	    // A search intent forwards the query to SeriesListActivity as SV_SEARCH_ORDER, and this
	    // activity finishes without setting up its own screen.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      String query = intent.getStringExtra(SearchManager.QUERY);
	      
        	  Intent it = new Intent(this, SeriesListActivity.class);
        	  it.putExtra("query", query);
        	  it.putExtra("ShopsTab", true);
        	  it.putExtra("Title", getResources().getString(R.string.search_result));
        	  it.putExtra("SeriesViewType", SeriesListActivity.SV_SEARCH_ORDER);
        	  startActivity(it);
	      this.finish();
	      return;
	    }
        this.setContentView(R.layout.shops_tab_activity);
        mInflater = this.getLayoutInflater();
        
        try {
        	// The first call passes a context and later calls use the no-argument form. If either
        	// lookup throws, onCreate returns with only the layout set and no request made.
        	brandMgr = DataSingleton.getInstance(this).brandMgr;
        	seriesMgr = DataSingleton.getInstance().seriesMgr;
        }
        catch(Exception e) {
        	return;
        }
        mBrandLV = (ListView)this.findViewById(R.id.lv_list);
        mTopBar = this.findViewById(R.id.top_bar);
        
        mProvinces = DataSingleton.getInstance().mProvinces; 
        bnLocation = (Button)this.findViewById(R.id.bn_location);
        mBnSrch = (Button)mTopBar.findViewById(R.id.bn_search);
        mBnSrch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
        });
        
        mBrandLV.setFastScrollEnabled(true);
        // Typing on the keyboard starts a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
        this.startComm(COMM_BRAND);
        // Sends usage log code 3 when the tab opens.
        sendLogInfo(3);
	}

	void setLocationButton()
	{
		bnLocation.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) {
				showDialog(CHANGE_LOC);
			}});
	}

	/**
	 * TreeMap iterates its keys in ascending order, so ht maps 0, 1, 2 and so on to the keys in
	 * that order; for example keys {5, 11, 20} give {0→5, 1→11, 2→20}.
	 */
	private void fillProvinces()
	{
		if(mProvinces!=null)
		{
			Iterator<Integer> iter = mProvinces.keySet().iterator();
			int i=0;
			while(iter.hasNext())
			{
				int key=iter.next().intValue();
				ht.put(i, key);
				i++;
			}
		}
	}
	
	/**
	 * Runs after every reply, successful or not, and builds the list from whatever brandOrderPage
	 * holds at that moment.
	 */
	private void refreshContent()
	{
		mProvinces = DataSingleton.getInstance().mProvinces;
		this.fillProvinces();
		this.setLocationButton();
		this.fillBrandList(DataSingleton.getInstance().brandMgr.brandOrderPage, this);
	}
	
	public void fillBrandList(ArrayList<SingleBrand> blist, AdapterView.OnItemClickListener l) {
		adapter = new BrandListAdapter(this);
        
        int size = blist.size();
        SingleBrand sep, item;
        String cur, lastAlpha = "";
        
        // Insert a separator entry before each new initial letter
        for (int i = 0; i < size; ++i) {
        	item = blist.get(i);
        	cur = String.valueOf(item.mAlpha);

        	if (!cur.equalsIgnoreCase(lastAlpha)) {
        		sep = new SingleBrand();
        		// getView treats a row as a separator by this myid and draws it from mAlpha.
        		sep.myid = BrandListAdapter.TYPE_SEPERATOR;
        		sep.mAlpha = cur.toUpperCase().charAt(0);
        		adapter.add(sep);
        		lastAlpha = String.valueOf(item.mAlpha);
        	}

    		adapter.add(item);
        }
        
        mBrandLV.setAdapter(adapter);
        mBrandLV.setOnItemClickListener(l);
	}
	
	/**
	 * Inflates the tv_view layout and puts the given text into its tv_content field.
	 */
	public static View getSepView(String content, LayoutInflater inflater)
	{
		View sepView = inflater.inflate(R.layout.tv_view, null);
		TextView tvSep = (TextView)sepView.findViewById(R.id.tv_content);
		tvSep.setText(content);
		return sepView;
	}
	
	private class CommTask extends CommToolkit
	{
		@Override
		public boolean handleMessage(Message msg) {
			// A what of 1 counts as success; a parse error is shown as a toast.
			if(msg.what==1) {
				try
				{
					switch(mType) {
					case COMM_BRAND:
						DataSingleton.getInstance().brandMgr.parseMainPage(msg.getData().getString("result"));
						break;
					default:
						break;
					}
				}
				catch(Exception e)
				{
					Toast.makeText(ShopsTabActivity.this.getApplicationContext(),
							e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			// The list is rebuilt and the dialog removed even when the reply failed.
			ShopsTabActivity.this.refreshContent();
			ShopsTabActivity.this.removeDialog(DIALOG_LOADING);
			return false;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    switch(id) {
	    case DIALOG_LOADING:
	    	LayoutInflater inflaterloading = LayoutInflater.from(this);
	    	View loadingView = inflaterloading.inflate(R.layout.loading_dialog, null);
	    	dialog = new AlertDialog.Builder(this).setView(loadingView).create();
	    	break;
	    case CHANGE_LOC:
	    	// Province names are listed in ht index order. A managed dialog is kept after its
	    	// first creation, so the names and checked row come from the state at that time.
	    	int sz = ht.size();
	    	StrArray = new String[ht.size()];
	    	for(int i=0;i<sz;i++)
	    	{
	    		StrArray[i] = mProvinces.get(ht.get(i));
	    	}
	    	dialog = new AlertDialog.Builder(this)
	              .setTitle(R.string.hint_location)
	              .setSingleChoiceItems(StrArray, CurSel, new DialogInterface.OnClickListener() {

	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	            	   // The chosen province key goes on to the dealer lists. CurSel only seeds the
	            	   // checked row when the dialog is built.
	            	   province = ht.get(which);
	            	   bnLocation.setText(mProvinces.get(province));
	            	   CurSel = which;
	                   dismissDialog(CHANGE_LOC);
	               }
	           }).create();
	    	break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	/**
	 * Index of the checked row used when the location dialog is built.
	 */
	int CurSel = 0;
	
	/**
	 * Read by CommTask.handleMessage to choose the parser; one field shared by all requests.
	 */
	private int mType = -1;
	private void startComm(int type) {
		showDialog(DIALOG_LOADING);
		mType = type;
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		switch(type) {
		case COMM_BRAND:
			// The brand request goes to ActLogo with no parameters.
			task.commAsyncGet(getApplicationContext(),
					CommToolkit.ActLogo, params , CommToolkit.LOCATION_TYPE_NONE);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The row tag holds the myid set in getView, and it is read back as the brand id.
		int id = Integer.valueOf(arg1.getTag().toString());

  	  	TextView tv_brand = (TextView)arg1.findViewById(R.id.tv_brand);
  	  	String brandName = tv_brand.getText().toString();
  	  	  
  	  	Intent it = new Intent(this, SeriesListActivity.class);
  	  	it.putExtra("SeriesViewType", SeriesListActivity.SV_BRAND_ORDER);
  	  	it.putExtra("brandID", id);
  	  	it.putExtra("Title", brandName);
  	  	it.putExtra("ShopsTab", true);
  	  	it.putExtra("province", province);
  	  	startActivity(it);
	}
	
	private class UpdateIconRunnable implements Runnable {
		@Override
		public void run() {
			 Runnable r = new Runnable() 
			 {
		         public void run() 
		         {
    				 adapter.notifyDataSetChanged();
		         }
		     };
			 try {
				  ArrayList<SingleBrand> sgbs = DataSingleton.getInstance().brandMgr.brandOrderPage;
				  // Load icons up to a few entries past the furthest shown position
				  int tar = Math.min(maxReachedList + 3, sgbs.size());
				  if(sgbs.get(tar - 1).mIcon != null)
					  throw new Exception("Finished");
				  for(int pos = 0; pos < tar; pos++)
				  {
						  if(sgbs.get(pos).mIcon != null)
							  continue;
						  
						  String iconURL = sgbs.get(pos).imgUrl;
						  
				     	  Drawable drawable = LocalToolkit.GetDrawableFromURL(iconURL);
				     	  if(drawable != null) {
				     		  sgbs.get(pos).mIcon = drawable;
				     		 // Each loaded icon posts a redraw to the UI thread through mHandler.
				     		 mHandler.post(r);
				     	  }
				  }
			}
			catch(Exception e){}
			// Cleared after the loop or any exception, so the next drawn row can start another
			// pass.
			isIconThreadStarted = false;
		}
	}
	
	private class BrandListAdapter extends ArrayAdapter<SingleBrand> {
	    /**
	     * Negative ids mark rows that are not brands, so they never match a real brand id.
	     */
	    public static final int TYPE_SEPERATOR 	= -2;
    	public static final int TYPE_PRICE		= -100;
	    public static final int TYPE_CLASS  	= -1000;
	    private LayoutInflater mInflater = null;
	    private Context mContext = null;

		public BrandListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			
			// Records the furthest position drawn, which UpdateIconRunnable uses as its loading
			// bound.
			maxReachedList = Math.max(maxReachedList, position);
			SingleBrand item = this.getItem(position);
			if (item.myid == TYPE_SEPERATOR) 
			{
				v = CarsTabActivity.getSepView(String.valueOf(item.mAlpha), mInflater);
				v.setTag(item.myid);
				v.setOnClickListener(null);
			} 
			else if (item.myid == TYPE_PRICE || item.myid == TYPE_CLASS)
			{
				v = mInflater.inflate(R.layout.single_tv, null);
				TextView tv = (TextView)v.findViewById(R.id.sg_tv);
				tv.setText(item.mName);
				v.setTag(item.myid);
			}
			else 
			{
				// Brand rows are built by SingleBrand.getView each time; convertView is not
				// reused.
				v = item.getView(mContext, null);
				v.setTag(item.myid);
				
				// Any brand row drawn while no icon thread is running starts a new pass, so at
				// most one runs at a time.
				if(!isIconThreadStarted)
				{
					isIconThreadStarted = true;
					try
					{
						new Thread(new UpdateIconRunnable()).start();
					}
					catch(Exception e) {}
				}
			}
			return v;
		}
	}

	@Override
	public void onLoginSuccess() {
	}

}
