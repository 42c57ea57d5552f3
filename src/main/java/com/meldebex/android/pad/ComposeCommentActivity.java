/*
 * Lets a logged-in user rate and review the series given by the "sid" extra, then posts the review
 * to the server. The activity closes at once if there is no sid or DataSingleton has no account.
 * The rating bar stores the score, and the text watcher shows how many characters remain. The top
 * bar's right button validates the input, fills mSub and mContent and calls startComm, which shows
 * a loading dialog and sends the fields with the account's userkey and uid. CommTask.handleMessage
 * then closes the screen on success or shows an error message.
 */
package com.meldebex.android.pad;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

import java.util.Hashtable;

import org.json.JSONObject;

public class ComposeCommentActivity extends MeldeBexActivity implements RatingBar.OnRatingBarChangeListener{
	private View mTopBar;
	
	private TextView tvCounter;
	
	/**
	 * -1 means not set. mID comes from the "sid" extra, and mRating stays -1 until the rating bar
	 * reports a change, which blocks submission.
	 */
	private int mID=-1,mRating=-1;
	private String mName="";
	
	private String mSub,mContent;
	
	private SingleAccount mSA;
	
	@Override
	public void onLoginSuccess(){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_comment_activity);
		
		mID=getIntent().getIntExtra("sid", -1);
		if(mID==-1){
			finish();
			return;
		}
		
		mName=getIntent().getStringExtra("name");
		mSA=DataSingleton.getInstance().getAccount(this);
		if(mSA==null){
			finish();
			return;
		}
		
		((RatingBar)findViewById(R.id.rb_comment)).setOnRatingBarChangeListener(this);
		((EditText)findViewById(R.id.et_comment)).addTextChangedListener(watcher);
		
		tvCounter=(TextView)findViewById(R.id.tv_words);
		
		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();
		String title=getString(R.string.comment_title)+mName;
		setTopTitle(title);
	}
	
	private void setTopTitle(String title){
		TextView tv = (TextView)mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}
	
	private void setBackClickListener(){
		Button ib = (Button)mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new OnClickListener(){ 
			@Override
			public void onClick(View v) {
				ComposeCommentActivity.this.finish();
			}
		});
		Button fav = (Button)mTopBar.findViewById(R.id.bn_right);
		fav.setText(R.string.commit);
		fav.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mSub = ((EditText)findViewById(R.id.et_subject)).getEditableText().toString();
				mContent = ((EditText)findViewById(R.id.et_comment)).getEditableText().toString();
				// The content must be non-empty and the rating at least 1, otherwise a toast is
				// shown and nothing is sent; the subject is optional.
				if(mContent==null||mContent.length()==0||mRating<1){
					Toast.makeText(getApplication(), R.string.error_comment_content, Toast.LENGTH_LONG).show();
					return;
				}
				
				if(mSub==null||mSub.length()==0){
					// An empty subject is replaced with a fixed placeholder so the subject field
					// is never sent empty.
					mSub="无";
				}
				
				startComm();
			}
		});
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser){
		// Fractional ratings are cut toward zero, so 3.5 stars becomes 3, and 0.5 becomes 0, which
		// then fails the submit check.
		mRating=(int)rating;
	}
	
	private TextWatcher watcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			int cnt=str.length();
			// Remaining count against a 200-character limit: 150 typed gives 50 left, while 201
			// gives -1 and switches to the "too many" message.
			int left = 200-cnt;
			if(left<0){
				tvCounter.setText(R.string.too_many_comments);
			}
			else{
				tvCounter.setText("还可输入"+left+"个字");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
	};
	
	private void startComm(){
		//加载对话框
		showDialog(DIALOG_LOADING_CS);
		
		CommTask task = new CommTask();
		Hashtable<String,String> params = new Hashtable<String,String>();
		// Each value becomes a String by concatenating it with ""; the score is the truncated star
		// count.
		params.put("score", ""+mRating);
		params.put("series", ""+mID);
		params.put("subject", ""+mSub);
		params.put("message", ""+mContent);
		params.put("userkey", ""+mSA.userkey);
		params.put("uid", ""+mSA.uid);
		
		task.commAsyncPostParams(getApplicationContext(), CommToolkit.ActCommentCommit,params);
	}
	
	private class CommTask extends CommToolkit{
		@Override
		public boolean handleMessage(Message msg){
			// Removed before the result is examined, so the loading dialog goes away for every
			// outcome.
			removeDialog(DIALOG_LOADING_CS);
			
			int what = msg.what;
			try{
				// Only what==1 carries a response. A non-negative "code" counts as success and
				// closes the screen; otherwise the server's message is shown. A JSON parse error
				// or a missing field ends in the catch, which shows the exception message instead.
				if(what==1){
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);
					int code = obj.getInt("code");
					String message = obj.getString("message");
					if(code>=0){
						Toast.makeText(getApplication(), R.string.comment_success, Toast.LENGTH_LONG).show();
						finish();
						return true;
					}
					else{
						Toast.makeText(getApplication(),message,Toast.LENGTH_LONG).show();
					}
				}
			}
			catch(Exception e){
				Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			return false;
		}
	}
}
