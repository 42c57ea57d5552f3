/*
 * Shows one series' comments, built from the id, name, img and score extras; the screen finishes
 * if no id is given. The header shows a title, a score text with a star image, and an icon
 * downloaded on a worker thread. The icon is applied on the UI thread through mHandler. Two
 * requests run in order: the editor comments first, then page pageNO of the comment list, after
 * which refreshContent fills both RoundListViews. Tapping a comment opens ViewCommentActivity. The
 * write button needs a stored account; without one it calls requestLogin, and onLoginSuccess
 * continues to ComposeCommentActivity.
 */
package com.meldebex.android.pad;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.EditorComments;
import com.meldebex.android.pad.elements.SeriesComments;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SingleAccount;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class SeriesCommentActivity extends MeldeBexActivity {
	private View mTopBar;
	private String mName;
	private String imgUrl;
	private double mScore;
	private int seriesID;
	private ImageView ivIcon;
	private Drawable iconDrawable;
	private SeriesComments commList;
	private EditorComments mEditor;
	/**
	 * Set to 1 in the constructor and not changed afterwards, so only the first page is requested.
	 */
	private int pageNO;
	private static final int REQUEST_COMPOSE_COMMENT = 1;
	/**
	 * Created while the activity is constructed on the main thread, so any runnable posted to it
	 * may update views.
	 */
	private final Handler mHandler = new Handler();
	private SingleAccount mSA;
	public SeriesCommentActivity() {
		super();
		// -1 marks "no score". setScore rounds it to -1, which falls to the default star_0 image.
		mScore = -1;
		seriesID = -1;
		commList = new SeriesComments();
		mEditor = new EditorComments();		
		pageNO = 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_comment_view);
		mName = getIntent().getStringExtra("name");
		this.imgUrl = getIntent().getStringExtra("img");
		this.seriesID = getIntent().getIntExtra("id", -1);
		if(seriesID == -1){
			finish();
			return;
		}
		// A missing score extra gives -1.0, which is shown through the same no-score path.
		mScore = getIntent().getDoubleExtra("score", -1.0);
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		String title=getString(R.string.comment_title) + mName;
		setTopTitle(title);
		loadImage();
		setScore(mScore);
		setCommentButton();
		// The two requests are chained. The editor comments load first, and CommEditorTask starts the
		// list request, so refreshContent sees both filled.
		this.startEditorComm();
	}
	private void setCommentButton(){
		Button bnCom = (Button)findViewById(R.id.bn_write_comment);
		bnCom.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The account is read again on every click, so a login completed since the last
				// click is picked up.
				mSA = DataSingleton.getInstance().getAccount(SeriesCommentActivity.this);
				if(mSA == null){
					SeriesCommentActivity.this.requestLogin();
				}else{
					proceedForward();
				}
			}
		});
	}
	private void startEditorComm(){
		showDialog(DIALOG_LOADING_CS);
		CommEditorTask task = new CommEditorTask();
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("id", String.valueOf(seriesID));
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActEditorComment, params, CommToolkit.LOCATION_TYPE_NONE);
	}
	private class CommEditorTask extends CommToolkit{
		@Override
		public boolean handleMessage(Message msg) {
			SeriesCommentActivity.this.removeDialog(DIALOG_LOADING_CS);
			// With any other what, the chain stops here: the list request never starts and both
			// lists stay unfilled.
			if(msg.what == 1){
				try{
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					mEditor.fillDataFromJSON(obj);
					// The list request runs only after the editor reply parses. A parse error here
					// ends the chain with its message, leaving both lists empty.
					SeriesCommentActivity.this.startCommentComm();
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}
	private void startCommentComm(){
		showDialog(DIALOG_LOADING_CS);
		CommCommentTask task = new CommCommentTask();
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("id", String.valueOf(seriesID));
		// The page number is sent as text, for example "1".
		params.put("page", String.valueOf(pageNO));
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActCommentList, params, CommToolkit.LOCATION_TYPE_NONE);
	}
	private class CommCommentTask extends CommToolkit{
		@Override
		public boolean handleMessage(Message msg) {
			SeriesCommentActivity.this.removeDialog(DIALOG_LOADING_CS);
			if(msg.what == 1){
				try{
					String res = msg.getData().getString("result");
					// A parse error shows its message, and the lists are not filled.
					commList.fillDataFromJSON(res);
					SeriesCommentActivity.this.refreshContent();
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}
	private void refreshContent(){
		ArrayList<IElement> list = new ArrayList<IElement>();
		RoundListView erlv = (RoundListView)findViewById(R.id.rlv_editor_comments);
		// Without editor content, the editor list is hidden rather than shown empty.
		if(mEditor.hasContent()){
			mEditor.fillElements(list);
			erlv.fillView(list, null, null);
		}else{
			erlv.setVisibility(View.GONE);
		}
		
		list = new ArrayList<IElement>();
		// Copies the parsed comments into an IElement list, the element type that fillView
		// accepts.
		int cnt = commList.mComments.size();
		for(int i=0;i<cnt;i++){
			list.add(commList.mComments.get(i));
		}
		RoundListView rlv = (RoundListView)findViewById(R.id.rlv_comments);
		rlv.fillView(list, null,new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The clicked row's tag is unboxed as an Integer and passed on as the comment id.
				int tid = (Integer)v.getTag();
				Intent it = new Intent(SeriesCommentActivity.this,ViewCommentActivity.class);
				it.putExtra("id", tid);
				it.putExtra("name", mName);
				startActivity(it);
			}
		});
		
	}
	private void setTopTitle(String title){
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	private void setBackClickListener(){
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				SeriesCommentActivity.this.finish();
			}
		});
	}
	private void setScore(double dscore){
		TextView tv_score = (TextView)findViewById(R.id.tv_score);
		tv_score.setText(SeriesDetail.getScoreString(this, dscore));
		// Math.round rounds halves up: 3.6 and 3.5 both give 4, which selects star_4. Values
		// outside 0 to 5, such as -1 or 6, get star_0.
		int score = (int)Math.round(dscore);
		ImageView iv_star = (ImageView)findViewById(R.id.iv_star);
		switch(score){
			case 0:
				iv_star.setImageResource(R.drawable.star_0);
				break;
			case 1:
				iv_star.setImageResource(R.drawable.star_1);
				break;
			case 2:
				iv_star.setImageResource(R.drawable.star_2);
				break;
			case 3:
				iv_star.setImageResource(R.drawable.star_3);
				break;
			case 4:
				iv_star.setImageResource(R.drawable.star_4);
				break;
			case 5:
				iv_star.setImageResource(R.drawable.star_5);
				break;
			default:
				iv_star.setImageResource(R.drawable.star_0);
				break;
		}
	}
	/**
	 * Runs on a worker thread so the download stays off the UI thread. The view update is posted
	 * to mHandler because views may only be changed on the main thread. A null drawable or any
	 * exception leaves the icon as laid out.
	 */
	private class UpdateIconRunnable implements Runnable{
		public void run(){
			Runnable r_t = new Runnable(){
				@Override
				public void run() {
					ivIcon.setImageDrawable(iconDrawable);
				}
			};
			try{
				String iconURL = imgUrl;
				iconDrawable = LocalToolkit.GetDrawableFromURL(iconURL);
				if(iconDrawable!=null){
					mHandler.post(r_t);
				}
			}catch(Exception e){
				
			}	
		}
	}
	private void loadImage(){
		try {
			// ivIcon is assigned before the thread starts, so the runnable sees the view once it
			// posts back.
			ivIcon = (ImageView)findViewById(R.id.iv_series);
			new Thread(new UpdateIconRunnable()).start();
		} catch (Exception e) {			
			
		}
	}
	@Override
	public void onLoginSuccess() {
		// Continues the write-comment action that was waiting on login.
		proceedForward();
	}
	private void proceedForward(){
		Intent it = new Intent(this, ComposeCommentActivity.class);
		it.putExtra("sid", seriesID);
		it.putExtra("name", mName);
		// Opened for a result under REQUEST_COMPOSE_COMMENT, with the series id and name as
		// extras.
		startActivityForResult(it, REQUEST_COMPOSE_COMMENT);
	}
}
