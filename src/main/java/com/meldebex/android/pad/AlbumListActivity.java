/*
 * Shows one page of an exhibition's albums fetched from the server, with previous and next buttons
 * that replace this activity with a new one for the adjacent page. onCreate reads the exhibition
 * id and page from the intent, wires the list, paging bar and top bar, then startComm shows a
 * loading dialog and sends an async GET. CommTask.handleMessage removes the dialog, parses the
 * reply into mAlbums and fills the adapter, or shows a no-content dialog that closes the screen.
 * Tapping an album opens ModelsGridActivity at page 1.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.elements.ExhibitionSet;

import java.util.ArrayList;
import java.util.Hashtable;

public class AlbumListActivity extends MeldeBexActivity implements
		AdapterView.OnItemClickListener {

	// Activity variables
	private int mExID = -1;

	View mTopBar;

	View mBottomBar;

	private static final int DIALOG_LOADING = 1;

	private static final int COMM_BRAND = 1;

	private static final int DIALOG_NO_INFO = 3;

	/**
	 * One-based page number; it defaults to 1 when the intent has no "page" extra.
	 */
	private int page = 0;

	/**
	 * Stays null until a reply has been parsed, which keeps the next button inert until then.
	 */
	private ArrayList<ExhibitionSet.SingleExhibition.SingleAlbum> mAlbums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list_activity);
		mInflater = getLayoutInflater();

		// A missing ExhibitionID yields -1, which the check below treats as invalid.
		mExID = this.getIntent().getIntExtra("ExhibitionID", -1);
		page = this.getIntent().getIntExtra("page", 1);
		// if list id invalid, close this activity
		if (mExID == -1) {
			finish();
			// Returning stops the list, bars and request from being set up for an activity that is
			// already finishing.
			return;
		}

		// init listview
		mExLV = (ListView) findViewById(R.id.lv_list);
		if (mAdapter == null)
			mAdapter = new AlbumListAdapter(this);
		mExLV.setAdapter(mAdapter);
		mExLV.setOnItemClickListener(this);

		mTopBar = findViewById(R.id.top_bar);
		mBottomBar = findViewById(R.id.bottom_page_bar);

		Button ppg = (Button) mBottomBar.findViewById(R.id.bn_last);
		ppg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous only acts from page 2 up; for page 3 it starts a new activity with page
				// 2 and finishes this one, so just one album page sits on the back stack.
				if (page > 1) {
					Intent it = new Intent(AlbumListActivity.this,
							AlbumListActivity.class);
					it.putExtra("ExhibitionID", mExID);
					it.putExtra("page", page - 1);
					startActivity(it);
					finish();
				}
			}
		});

		Button npg = (Button) mBottomBar.findViewById(R.id.bn_next);
		npg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A page with fewer than 10 albums is treated as the last: with 7 albums, or
				// before any reply, the tap does nothing; with 10 it opens page + 1.
				if (mAlbums != null && mAlbums.size() >= 10) {
					Intent it = new Intent(AlbumListActivity.this,
							AlbumListActivity.class);
					it.putExtra("ExhibitionID", mExID);
					it.putExtra("page", page + 1);
					startActivity(it);
					finish();
				}
			}
		});
		TextView tvpg = (TextView) mBottomBar.findViewById(R.id.tv_page);
		tvpg.setText(page + "");

		setBackClickListener();
		setTopTitle(getResources().getString(R.string.album_list));

		startComm();
	}

	/**
	 * Sends the page and exhibition id as request parameters to the album-list action; the reply
	 * is delivered to CommTask.handleMessage.
	 */
	private void startComm() {
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("page", page + "");
		params.put("id", mExID + "");
		task.commAsyncGet(this.getApplicationContext(), CommToolkit.APIUrlPlus,
				CommToolkit.ActAlbumList, params, CommToolkit.LOCATION_TYPE_NONE);
	}

	public void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	public void refreshContent() {
		fillAlbumList(mAlbums);
		setTopTitle(getResources().getString(R.string.album_list));
	}

	/**
	 * The list must be non-null because size() is called on it; the adapter is cleared first so
	 * rows from an earlier fill do not remain.
	 */
	private void fillAlbumList(
			ArrayList<ExhibitionSet.SingleExhibition.SingleAlbum> list) {
		mAdapter.clear();
		int cnt = list.size();
		for (int i = 0; i < cnt; i++) {
			ExhibitionSet.SingleExhibition.SingleAlbum item = list.get(i);
			mAdapter.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// listview variables
	AlbumListAdapter mAdapter;
	ListView mExLV;
	LayoutInflater mInflater;

	// //////////////////////////////////////////////////////////////////////////
	// listview adapter

	class AlbumListAdapter extends ArrayAdapter<ExhibitionSet.SingleExhibition.SingleAlbum> {
		private LayoutInflater mInflater = null;

		private Context mContext = null;

		public AlbumListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * A fresh single_tv row is inflated for every call and shows the album's mName.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ExhibitionSet.SingleExhibition.SingleAlbum item = getItem(position);
			View view = mInflater.inflate(R.layout.single_tv, null);
			TextView tv = (TextView) view.findViewById(R.id.sg_tv);
			tv.setText(item.mName);
			return view;
		}
	}

	private class CommTask extends CommToolkit {
		/**
		 * Only msg.what of 1 is parsed; any other value just dismisses the loading dialog. An
		 * exception from parsing or from refreshContent, such as a null album list, shows
		 * DIALOG_NO_INFO instead.
		 */
		public boolean handleMessage(Message msg) {
			// removeDialog discards the managed dialog, so the next showDialog builds it again
			// through onCreateDialog.
			removeDialog(DIALOG_LOADING);
			if (msg.what == 1) {
				try {
					String res = msg.getData().getString("result");
					mAlbums = ExhibitionSet.SingleExhibition.fillContent(res);
					refreshContent();
				} catch (Exception e) {
					showDialog(DIALOG_NO_INFO);
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * DIALOG_NO_INFO finishes the activity both when confirmed and when cancelled, so the user
	 * never stays on an empty list; unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			LayoutInflater factory = LayoutInflater.from(this);
			final View loadingView = factory.inflate(R.layout.loading_dialog,
					null);
			dialog = new AlertDialog.Builder(this).setView(loadingView)
					.create();
			break;
		case DIALOG_NO_INFO:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.hint_string)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.error_no_content)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();

			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the adapter position, so the tapped album's mID is passed on as AlbumID.
		Intent it = new Intent(this, ModelsGridActivity.class);
		it.putExtra("AlbumID", mAdapter.getItem(arg2).mID);
		it.putExtra("page", 1);
		startActivity(it);
	}

	@Override
	public void onLoginSuccess() {

	}

}
