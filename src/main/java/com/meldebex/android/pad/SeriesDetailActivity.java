/*
 * Shows one car series: a missing SeriesID extra closes the screen; otherwise a loading dialog
 * covers an asynchronous series info request. CommTask parses the reply into mSD, and
 * refreshContent draws it. The same reply then starts a favourite status query, and CommFavTask
 * labels the top bar's right button and tags it FAVORITED or NOT_FAVORITED. Tapping that button
 * reads the tag to choose a delete or add request, and CommChgTask flips the label and tag when
 * the server reports success. Icons download on a separate thread and are applied through mHandler
 * on the UI thread.
 */
package com.meldebex.android.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.common.LocalToolkit;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SingleAccount;
import com.meldebex.android.pad.elements.SingleCar;
import com.meldebex.android.pad.elements.SingleNews;
import com.meldebex.android.pad.elements.SingleSeriesItem;
import com.meldebex.android.pad.elements.interfaces.IElement;
import com.meldebex.android.pad.ui.views.RoundListView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class SeriesDetailActivity extends MeldeBexActivity {

	/**
	 * Parsed series reply; null until CommTask succeeds, and read by refreshContent, the comment
	 * and fuel buttons, and the icon download thread.
	 */
	private SeriesDetail mSD;

	private int mSeriesID;
	/**
	 * Set before setBackClickListener and setTopTitle are called, since both look up their buttons
	 * and text in this view.
	 */
	private View mTopBar;

	private ImageView ivIcon;
	/**
	 * Written by the download thread and read by the runnable that thread posts to mHandler.
	 */
	private Drawable iconDrawable;

	private Button bnFav;
	/**
	 * Tag values stored on bnFav; with any other tag, including none, a tap on the button does
	 * nothing.
	 */
	private static final int FAVORITED = 1;
	private static final int NOT_FAVORITED = 2;

	private SingleAccount mSA;

	private static final int DIALOG_LOADING = 1;

	/**
	 * Created in a field initializer while the activity is built on the UI thread, so runnables
	 * posted to it from the icon thread run on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	private ImageView bnParam;
	private ImageView bnPic;
	private ImageView bnPrice;
	private ImageView bnShop;
	private ImageView bnComment;
	private ImageView bnFuel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_detail_view_10);

		// -1 is the default when the extra is absent, and the screen then closes without sending
		// any request.
		mSeriesID = getIntent().getIntExtra("SeriesID", -1);
		if (mSeriesID == -1) {
			finish();
			return;
		}

		mTopBar = findViewById(R.id.top_bar);
		setBackClickListener();

		bnParam = (ImageView) findViewById(R.id.bn_param);
		bnParam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesParametersActivity.class);
				it.putExtra("SeriesID", mSeriesID);
				startActivity(it);
				sendLogInfo(11);
			}
		});

		bnPic = (ImageView) findViewById(R.id.bn_pic);
		bnPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesPicSetActivity.class);
				it.putExtra("SeriesID", mSeriesID);
				startActivity(it);
				sendLogInfo(10);
			}
		});

		bnPrice = (ImageView) findViewById(R.id.bn_price);
		bnPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesPricesActivity.class);
				it.putExtra("SeriesID", mSeriesID);
				startActivity(it);
				sendLogInfo(12);
			}
		});

		bnShop = (ImageView) findViewById(R.id.bn_shop);
		bnShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesShopsActivity.class);
				it.putExtra("SeriesID", mSeriesID);
				startActivity(it);
				sendLogInfo(13);
			}
		});

		bnComment = (ImageView) findViewById(R.id.bn_comment);
		bnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads mSD, which CommTask sets only after a successful series info response;
				// until then the tap does nothing.
				if (mSD == null)
					return;
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesCommentActivity.class);
				it.putExtra("id", mSeriesID);
				it.putExtra("name", mSD.mName);
				it.putExtra("img", mSD.imgUrl);
				it.putExtra("score", mSD.mScore);
				startActivity(it);
				sendLogInfo(14);
			}
		});

		bnFuel = (ImageView) findViewById(R.id.bn_fuel);
		bnFuel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mSD == null)
					return;
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesFuelActivity.class);
				it.putExtra("id", mSeriesID);
				it.putExtra("name", mSD.mName);
				startActivity(it);
				sendLogInfo(15);
			}
		});

		// start comm
		startComm();
		sendLogInfo(9);
	}

	private void refreshContent() {
		// Called from CommTask only after mSD is set; the icon download started below reads mSD
		// from another thread.
		this.setTopTitle(mSD.mName);
		this.setSeriesInfo(mSD);
		loadImage();

		// set news list
		this.setNews(mSD.mNews, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesNewsActivity.class);
				it.putExtra("SeriesID", mSeriesID);
				startActivity(it);
				sendLogInfo(16);
			}
		});

		// set hot cars list
		this.fillCarList(mSD.mCars, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesDetailActivity.this,
						CarDetailActivity.class);
				it.putExtra("CarID", (Integer) arg0.getTag());
				startActivity(it);
				sendLogInfo(17);
			}
		});

		// set follow required series
		this.fillFollowList(mSD.mOtherSeries, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SeriesDetailActivity.this,
						SeriesDetailActivity.class);
				// Opens another instance of this same activity for the tapped series, whose ID
				// comes from the view's Integer tag.
				it.putExtra("SeriesID", (Integer) arg0.getTag());
				startActivity(it);
				sendLogInfo(18);
			}
		});
	}

	private void loadImage() {
		try {
			// ivIcon is looked up here on the UI thread, so the download thread only has to post a
			// setter.
			ivIcon = (ImageView) findViewById(R.id.iv_series);
			new Thread(new UpdateIconRunnable()).start();
		} catch (Exception e) {

		}
	}

	// Communication
	private void startComm() {
		// onCreateDialog builds this dialog, and CommTask.handleMessage removes it first, whatever
		// the result.
		showDialog(DIALOG_LOADING);
		CommTask task = new CommTask();
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The series ID is sent as a decimal string, so 42 becomes "42".
		params.put("id", mSeriesID + "");
		task.commAsyncGet(getApplicationContext(), CommToolkit.ActSeriesInfo,
				params, CommToolkit.LOCATION_TYPE_NONE);
	}

	// set the display information
	public void setSeriesInfo(SeriesDetail s) {
		TextView tv_price = (TextView) findViewById(R.id.tv_price);
		tv_price.setText(s.getPriceStr(this));

		TextView tv_scale = (TextView) findViewById(R.id.tv_scale);
		tv_scale.setText(s.getGradeStr(this));

		TextView tv_score = (TextView) findViewById(R.id.tv_score);
		tv_score.setText(s.getScoreStr(this));

		// Math.round gives a long, which is cast to int before choosing the star image; a score of
		// 3.6 rounds to 4 and picks star_4, while 2.4 rounds to 2.
		this.setScoreStar((int) Math.round(s.mScore));
	}

	public void setScoreStar(int score) {
		ImageView iv_star = (ImageView) findViewById(R.id.iv_star);
		int rid = getStarResID(score);
		if (rid != -1) {
			iv_star.setImageResource(rid);
		}
	}

	public static int getStarResID(int score) {
		// Starts as star_0, so scores outside 0 to 5, such as 6 or -1, fall through to default and
		// still return star_0.
		int rid = R.drawable.star_0;
		switch (score) {
		case 0:
			rid = R.drawable.star_0;
			break;
		case 1:
			rid = R.drawable.star_1;
			break;
		case 2:
			rid = R.drawable.star_2;
			break;
		case 3:
			rid = R.drawable.star_3;
			break;
		case 4:
			rid = R.drawable.star_4;
			break;
		case 5:
			rid = R.drawable.star_5;
			break;
		default:
			break;

		}
		return rid;
	}

	public void setNews(SingleNews sn, View.OnClickListener l) {
		RoundListView rlv = (RoundListView) findViewById(R.id.rlv_news);
		// A single news row is inflated and filled from the one SingleNews; the same listener is
		// set on the row and also passed to the list view.
		View v = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.radapter_news, null);
		TextView updateTime = (TextView) v.findViewById(R.id.tv_update_time);
		updateTime.setText(sn.mDate);

		TextView title = (TextView) v.findViewById(R.id.tv_title);
		title.setText(sn.mTitle);

		v.setOnClickListener(l);
		rlv.fillSingleView(v, null, l);
	}

	public void fillCarList(ArrayList<SingleCar> list,
			View.OnClickListener l) {
		LinearLayout ly_cars_list = (LinearLayout) findViewById(R.id.ly_cars_list);
		// Cars are appended in list order, and an empty list adds nothing.
		int sz = list.size();
		SingleCar sc;
		for (int i = 0; i < sz; ++i) {
			sc = list.get(i);
			ly_cars_list.addView(sc.getView(this, l));
		}
	}

	public void fillFollowList(ArrayList<IElement> list,
			View.OnClickListener l) {
		RoundListView rlv = (RoundListView) findViewById(R.id.rlv_follow);
		rlv.fillView(list,
				this.getResources().getString(R.string.follow_title), l);
	}

	void setTopTitle(String title) {
		TextView tv = (TextView) mTopBar.findViewById(R.id.tv_top);
		tv.setText(title);
	}

	void setBackClickListener() {
		Button ib = (Button) mTopBar.findViewById(R.id.bn_ret);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		bnFav = (Button) mTopBar.findViewById(R.id.bn_right);
		bnFav.setText(R.string.favorite);
		bnFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The account is fetched on each tap. With no account, requestLogin runs, and
				// onLoginSuccess later only reloads the favourite status.
				mSA = DataSingleton.getInstance().getAccount(getApplication());
				if (mSA == null) {
					requestLogin();
					return;
				}
				int tag = -1;
				try {
					// getTag returns null until CommFavTask or CommChgTask sets a tag, and
					// unboxing null throws. The catch then leaves tag at -1, so the tap does
					// nothing.
					tag = (Integer) arg0.getTag();
				} catch (Exception e) {

				}

				if (tag != -1)
					commChgFav(tag);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_LOADING: {
			LayoutInflater factory = LayoutInflater
					.from(SeriesDetailActivity.this);
			View loadingView = factory.inflate(
					R.layout.loading_dialog, null);
			dialog = new AlertDialog.Builder(SeriesDetailActivity.this)
					.setView(loadingView).create();
			break;
		}

		default:
			// DIALOG_LOADING_CS, the loading dialog of the favourite requests, comes from
			// MeldeBexActivity.
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onLoginSuccess() {
		// After login, only the current favourite status is fetched; the user must tap again to
		// change it.
		commFav();
	}
	private void commChgFav(int cur) {
		mSA = DataSingleton.getInstance().getAccount(getApplication());
		if (mSA != null) {
			showDialog(DIALOG_LOADING_CS);
			// isDel tells the reply handler which way to flip the button: a FAVORITED tag sends a
			// removal, and NOT_FAVORITED sends an add.
			CommChgTask task = new CommChgTask(cur == FAVORITED);
			Hashtable<String, String> params = new Hashtable<String, String>();

			// These three values identify the user and the series for both ActCarDel and
			// ActCarFav.
			params.put("userkey", mSA.userkey + "");
			params.put("uid", mSA.uid + "");
			params.put("catesubclass", mSeriesID + "");

			if (cur == FAVORITED) {
				task.commAsyncPostParams(getApplication(),
						CommToolkit.ActCarDel, params);
			} else {
				task.commAsyncPostParams(getApplication(),
						CommToolkit.ActCarFav, params);
			}
		}
	}

	private void commFav() {
		mSA = DataSingleton.getInstance().getAccount(getApplication());
		if (mSA != null) {
			showDialog(DIALOG_LOADING_CS);
			CommFavTask task = new CommFavTask();
			Hashtable<String, String> params = new Hashtable<String, String>();

			params.put("id", mSeriesID + "");
			params.put("uid", mSA.uid + "");

			// The reply is handled by CommFavTask, which sets bnFav's label and tag.
			task.commAsyncGet(getApplication(), CommToolkit.ActCarFaved,
					params, CommToolkit.LOCATION_TYPE_NONE);
		}
	}

	// Classes
	private class CommChgTask extends CommToolkit {

		private boolean isDel = false;

		public CommChgTask(boolean t) {
			isDel = t;
		}

		@Override
		public boolean handleMessage(Message msg) {
			// The shared favourite dialog closes before the reply is read, and a msg.what other
			// than 1 leaves the button as it was.
			removeDialog(DIALOG_LOADING_CS);
			if (msg.what == 1) {
				try {
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);

					int code = obj.getInt("code");
					String message = obj.getString("message");

					// The server's message is shown whatever the code. Only a positive code flips
					// the button; for example, code 1 after a delete sets the favorite label and
					// the NOT_FAVORITED tag.
					Toast.makeText(getApplication(), message, Toast.LENGTH_LONG)
							.show();

					if (code > 0) {

						if (isDel) {
							bnFav.setText(R.string.favorite);
							bnFav.setTag(NOT_FAVORITED);
						} else {
							bnFav.setText(R.string.fav_cancel);
							bnFav.setTag(FAVORITED);
						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}

	private class CommFavTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING_CS);
			if (msg.what == 1) {
				try {
					String res = msg.getData().getString("result");
					JSONObject obj = new JSONObject(res);

					int code = obj.getInt("code");

					// -1 marks the series as not a favourite and 1 as a favourite. Any other code
					// leaves bnFav as it was, so an untagged button stays inert.
					if (code == -1) {
						bnFav.setText(R.string.favorite);
						bnFav.setTag(NOT_FAVORITED);
					} else if (code == 1) {
						bnFav.setText(R.string.fav_cancel);
						bnFav.setTag(FAVORITED);
					}

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	}

	private class CommTask extends CommToolkit {
		@Override
		public boolean handleMessage(Message msg) {
			removeDialog(DIALOG_LOADING);

			if (msg.what == 1) {
				try {
					String res = msg.getData().getString("result");
					// If parsing throws, both refreshContent and commFav are skipped and only the
					// exception message is shown.
					mSD = DataSingleton.getInstance().seriesMgr
							.parseSeriesDetail(res);
					refreshContent();
					// The favourite status is queried only after the content is drawn, so bnFav
					// stays inert until this second reply arrives.
					commFav();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}

			return false;
		}
	}

	/**
	 * Runs off the UI thread; iconDrawable and each mIcon are written here and read by the posted
	 * runnables.
	 */
	private class UpdateIconRunnable implements Runnable {
		@Override
		public void run() {

			// set main icon
			final Runnable r_t = new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread through mHandler.
					ivIcon.setImageDrawable(iconDrawable);
				}
			};

			try {

				String iconURL = mSD.imgUrl;

				iconDrawable = LocalToolkit.GetDrawableFromURL(iconURL);
				// A null download posts nothing, so the layout's own image stays.
				if (iconDrawable != null)
					mHandler.post(r_t);
			} catch (Exception e) {

			}

			// set others icon
			final Runnable r_o = new Runnable() {
				@Override
				public void run() {
					try {
						RoundListView rlv = (RoundListView) findViewById(R.id.rlv_follow);
						int len = rlv.getChildCount();
						View v;
						int pos = 0;
						SingleSeriesItem ssi;
						for(int i = 0;i<len;++i){
							v = rlv.getChildAt(i);
							// Only tagged children are treated as series rows. They are matched to
							// mOtherSeries in order through pos, and untagged children are
							// skipped.
							if(v.getTag()!=null){
								ssi = (SingleSeriesItem) mSD.mOtherSeries
										.get(pos++);
								ImageView iv = (ImageView) v.findViewById(R.id.iv_series);
								// A download that returned null leaves mIcon null, and the row
								// shows noimg instead.
								if(ssi.mIcon!=null){
									iv.setImageDrawable(ssi.mIcon);
								}
								else{
									iv.setImageResource(R.drawable.noimg);
								}
							}
						}
					} catch (Exception e) {
					}
				}
			};

			try {
				ArrayList<IElement> al = mSD.mOtherSeries;
				int len = al.size();
				SingleSeriesItem ssi;
				for (int i = 0; i < len; ++i) {
					ssi = (SingleSeriesItem) al.get(i);
					// Icons download one after another on this thread. If one download throws, the
					// loop stops and r_o is never posted, so no row icon is applied.
					ssi.mIcon = LocalToolkit.GetDrawableFromURL(ssi.imgUrl);
				}
				// Posted once after all downloads finish, so all row icons are applied in one UI
				// pass.
				mHandler.post(r_o);
			} catch (Exception e) {

			}

		}

	}
}
