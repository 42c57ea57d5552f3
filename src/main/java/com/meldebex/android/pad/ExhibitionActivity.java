/*
 * Lists exhibitions fetched from the server and opens AlbumListActivity for the one tapped.
 * onCreate sets up the adapter and top bar, then calls startComm, which shows the loading dialog
 * and starts an asynchronous GET. CommTask.handleMessage removes the dialog, parses the response
 * with ExhibitionSet.fillContent into mSEList and refreshes the adapter. If parsing or refreshing
 * throws, the "no content" dialog appears, and confirming or cancelling it closes the activity.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.elements.ExhibitionSet;

import java.util.ArrayList;

public class ExhibitionActivity extends MeldeBexActivity implements OnItemClickListener {
	ListView mExLV;
	
	View mTopBar;
	
	LayoutInflater mInflater;

	/**
	 * Holds the last parsed list; stays null until a response has been parsed.
	 */
	ArrayList<ExhibitionSet.SingleExhibition> mSEList=null;
	
	ExhibitionListAdapter mAdapter;
	
	private static final int COMM_BRAND = 1;
	
	/**
	 * IDs passed to showDialog and removeDialog and resolved in onCreateDialog; any other id gets
	 * a null dialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_NO_INFO = 3;

	@Override
	public void onLoginSuccess() {
		
	}
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.common_list_activity);
		mInflater = this.getLayoutInflater();
		
		mExLV = (ListView)findViewById(R.id.lv_list);
		if(mAdapter==null){
			mAdapter=new ExhibitionListAdapter(this);
		}
		mExLV.setAdapter(mAdapter);
		mExLV.setOnItemClickListener(this);
		
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		setTopTitle(getResources().getString(R.string.exhibition_list));
		
		startComm();
		
		//访问日志
		sendLogInfo(44);
	}
	
	public void setTopTitle(String title){
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	void setBackClickListener(){
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		Intent it = new Intent(this,AlbumListActivity.class);
		// The tapped position indexes straight into the adapter, whose order matches the parsed
		// list; the album list opens at page 1.
		it.putExtra("ExhibitionID",mAdapter.getItem(position).mID);
		it.putExtra("page",1);
		startActivity(it);
	}
	
	private void startComm(){
		showDialog(DIALOG_LOADING);
		
		CommTask task=new CommTask();
		// The reply arrives later in CommTask.handleMessage, which also removes the loading
		// dialog.
		task.commAsyncGet(getApplicationContext(), CommToolkit.APIUrlPlus,CommToolkit.ActAutoShow,null,CommToolkit.LOCATION_TYPE_NONE);
	}
	
	public void refreshContent(){
		fillExhibitionList(mSEList);
	}
	
	private void fillExhibitionList(ArrayList<ExhibitionSet.SingleExhibition> list){
		// Clearing first makes each refresh replace the rows instead of appending them. A null
		// list makes list.size() throw a NullPointerException, which handleMessage's catch turns
		// into the no-content dialog.
		mAdapter.clear();
		
		int cnt=list.size();
		for(int i=0;i<cnt;i++){
			ExhibitionSet.SingleExhibition item = list.get(i);
			mAdapter.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private class CommTask extends CommToolkit{
		@Override
		public boolean handleMessage(Message msg){
			removeDialog(DIALOG_LOADING);
			// Messages other than what==1 only remove the loading dialog, so the list stays empty.
			if(msg.what==1){
				try{
					String res = msg.getData().getString("result");
					mSEList = ExhibitionSet.fillContent(res);
					refreshContent();
				}
				catch(Exception e){
					showDialog(DIALOG_NO_INFO);
				}
			}
			
			return false;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id) {
		case DIALOG_LOADING:{
				View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
				dialog = new AlertDialog.Builder(this)
				.setView(loadingView)
				.create();
				break;
			}
		case DIALOG_NO_INFO:{
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.hint_string)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.error_no_content)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both confirming and cancelling this dialog close the activity,
							// because there is nothing to show.
							finish();
						}
					})
					.setOnCancelListener(new OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.create();
				break;
			}
		default:break;
		}
		return dialog;
	}
	
	class ExhibitionListAdapter extends ArrayAdapter<ExhibitionSet.SingleExhibition>{
		private LayoutInflater mInflater = null;
		
		private Context mContext = null;
		
		public ExhibitionListAdapter(Context context){
			// The built-in row layout given to super is not used for display, because getView
			// inflates single_tv for every row.
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public View getView(int position,View convertView,ViewGroup parent){
			ExhibitionSet.SingleExhibition item=getItem(position);
			// A new row is inflated on every call, and convertView is not reused; the row shows
			// only the exhibition's name.
			View view = mInflater.inflate(R.layout.single_tv, null);
			TextView tv = (TextView)view.findViewById(R.id.sg_tv);
			tv.setText(item.mName);
			return view;
		}
	}

}
