/*
 * Robolectric tests for a series' user comments and fuel-consumption screens: listing and viewing
 * comments, writing one, fuel figures grouped by displacement, and reporting a figure. Screens
 * that need an account go through afterLogin. It catches the login request, logs in as demo and
 * delivers RESULT_OK, so the screen goes on to what it meant to open. Each write is checked on the
 * form and again by reopening the list, which must then show the new entry. DataSingleton is
 * created in @Before so the screens find it.
 */
package com.meldebex.android.pad;

import static com.meldebex.android.pad.SeriesDetailTest.open;
import static com.meldebex.android.pad.SeriesDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meldebex.android.pad.common.DataSingleton;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentsFuelTest extends StubTestBase {

	@Before
	public void data() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Opens the comment screen with the extras it reads and waits until user comments are laid out
	 * or the editor block is hidden. Series 302 starts with no user comments, so there only the
	 * hidden editor block ends the wait.
	 */
	private static SeriesCommentActivity comments(int id, String name) throws Exception {
		final SeriesCommentActivity a = open(SeriesCommentActivity.class, new Intent().putExtra("id", id).putExtra("name", name)
				.putExtra("img", STUB + "/img/series" + id + ".png").putExtra("score", 4.3));
		waitFor(new Condition() {
			public boolean met() {
				return ((ViewGroup) a.findViewById(R.id.rlv_comments)).getChildCount() > 0
						|| a.findViewById(R.id.rlv_editor_comments).getVisibility() == View.GONE;
			}
		});
		return a;
	}

	/**
	 * Resource id the rating image was created from; a score of 4.3 maps to star_4, as the first
	 * test checks.
	 */
	private static int star(View v) {
		return shadowOf(((ImageView) v.findViewById(R.id.iv_star)).getDrawable()).getCreatedFromResId();
	}

	/** Asks for login from the button, logs in as demo and returns what the screen then opened. */
	private static Intent afterLogin(Activity a, int button) throws Exception {
		// The login intent is captured before logInAs, and the result is delivered only after it,
		// so the account exists when the screen handles RESULT_OK.
		a.findViewById(button).performClick();
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		logInAs("demo", "demo123");
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void seriesCommentsShowScoreEditorsAndUsers() throws Exception {
		SeriesCommentActivity a = comments(101, "奥迪A4L");
		assertEquals("用户点评奥迪A4L", text(a, R.id.tv_top));
		// The score 4.3 is shown as text and as star_4 in the header.
		assertEquals("4.3", text(a, R.id.tv_score));
		assertEquals(R.drawable.star_4, star(a.getWindow().getDecorView()));
		ViewGroup editor = (ViewGroup) a.findViewById(R.id.rlv_editor_comments);
		// Editor comments are a title row followed by detail rows: child 0 is the 优点 title and
		// child 1 a detail line.
		assertEquals("优点：", text(editor.getChildAt(0), R.id.tv_title));
		assertEquals("后排空间一般，保养费用偏高", text(editor.getChildAt(1), R.id.tv_detail));
		ViewGroup users = (ViewGroup) a.findViewById(R.id.rlv_comments);
		assertEquals("老王", text(users.getChildAt(0), R.id.tv_user));
		assertEquals("小李", text(users.getChildAt(1), R.id.tv_user));

		// Tapping a user comment opens the single view; its fields fill after a request, hence the
		// wait on the user name.
		users.getChildAt(0).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		ViewCommentActivity one = open(ViewCommentActivity.class, it);
		waitForText((TextView) one.findViewById(R.id.tv_user), "老王");
		assertEquals("外观大气，商务家用都合适。", text(one, R.id.tv_comment));
		assertEquals(R.drawable.star_5, star(one.getWindow().getDecorView()));

		// Series 401 has no editor comments, so that block is hidden.
		assertEquals(View.GONE, comments(401, "速腾").findViewById(R.id.rlv_editor_comments).getVisibility());
	}

	@Test
	public void writingACommentNeedsLoginTextAndRatingThenLists() throws Exception {
		SeriesCommentActivity list = comments(302, "飞度");
		Intent compose = afterLogin(list, R.id.bn_write_comment);
		// The compose intent carries the series id as sid.
		assertEquals(302, compose.getIntExtra("sid", 0));

		ComposeCommentActivity a = open(ComposeCommentActivity.class, compose);
		EditText body = (EditText) a.findViewById(R.id.et_comment);
		body.setText("省油好开");
		// The counter shows what is left of the limit: four characters typed leave 196.
		assertEquals("还可输入196个字", text(a, R.id.tv_words));
		// Text with no rating is refused with the content error.
		a.findViewById(R.id.bn_right).performClick();
		assertEquals(a.getString(R.string.error_comment_content), ShadowToast.getTextOfLatestToast());
		// A rating with no text leaves the screen open and posts nothing, as the still-empty stub
		// list for 302 shows.
		body.setText("");
		((RatingBar) a.findViewById(R.id.rb_comment)).setRating(4);
		a.findViewById(R.id.bn_right).performClick();
		assertFalse(a.isFinishing());
		assertEquals("[]", stub("/iphone/interface.php?act=comments_list&id=302&page=1"));

		// Text plus the rating 4 posts; the screen finishes with the success toast.
		body.setText("省油好开，城市代步很合适。");
		a.findViewById(R.id.bn_right).performClick();
		waitFor(new Condition() {
			public boolean met() { return a.isFinishing(); }
		});
		assertEquals(a.getString(R.string.comment_success), ShadowToast.getTextOfLatestToast());

		// Reopened, the list shows the new comment first, under demo's name with star_4.
		ViewGroup users = (ViewGroup) comments(302, "飞度").findViewById(R.id.rlv_comments);
		assertEquals("demo", text(users.getChildAt(0), R.id.tv_user));
		assertEquals("省油好开，城市代步很合适。", text(users.getChildAt(0), R.id.tv_comment));
		assertEquals(R.drawable.star_4, star(users.getChildAt(0)));
	}

	/**
	 * Waits until the fuel container holds exactly this many displacement groups, since they
	 * arrive after a request.
	 */
	private static ViewGroup fuel(SeriesFuelActivity a, final int groups) throws Exception {
		final ViewGroup ll = (ViewGroup) a.findViewById(R.id.ll_fuel);
		waitFor(new Condition() {
			public boolean met() { return ll.getChildCount() == groups; }
		});
		return ll;
	}

	@Test
	public void fuelConsumptionGroupsByDisplacementManualFirst() throws Exception {
		SeriesFuelActivity a = open(SeriesFuelActivity.class, new Intent().putExtra("id", 301).putExtra("name", "雅阁"));
		ViewGroup ll = fuel(a, 2);
		assertEquals("油耗雅阁", text(a, R.id.tv_top));
		ViewGroup first = (ViewGroup) ll.getChildAt(0);
		// Each group is a header TextView followed by one row per gearbox type.
		assertEquals("2.0L排量", ((TextView) first.getChildAt(0)).getText().toString());
		assertEquals("手动挡", text(first.getChildAt(1), R.id.tv_type));
		assertEquals("8.0L", text(first.getChildAt(1), R.id.tv_fac));
		assertEquals("8.1L", text(first.getChildAt(1), R.id.tv_avg));
		assertEquals("2.4L排量", ((TextView) ((ViewGroup) ll.getChildAt(1)).getChildAt(0)).getText().toString());

		// Series 401 has both gearboxes in one group, the manual row before the automatic one.
		ViewGroup both = (ViewGroup) fuel(open(SeriesFuelActivity.class, new Intent().putExtra("id", 401)), 1).getChildAt(0);
		assertEquals("手动挡", text(both.getChildAt(1), R.id.tv_type));
		assertEquals("自动挡", text(both.getChildAt(2), R.id.tv_type));
	}

	@Test
	public void reportingFuelPicksCarAndRoadChecksValueAndCounts() throws Exception {
		SeriesFuelActivity page = open(SeriesFuelActivity.class, new Intent().putExtra("id", 402).putExtra("name", "桑塔纳"));
		fuel(page, 1);
		// The right button of the fuel page asks for login, then opens the report form.
		Intent report = afterLogin(page, R.id.bn_right);
		final ReportFuelConsumptionActivity a = open(ReportFuelConsumptionActivity.class, report);
		EditText value = (EditText) a.findViewById(R.id.et_value);
		value.setText("7.6");
		// A value with no car chosen is refused at once.
		a.findViewById(R.id.bn_right).performClick();
		assertEquals(a.getString(R.string.error_fuel_content), ShadowToast.getTextOfLatestToast());

		// Choosing the car starts CarSelectionActivity with direct set; the chosen row returns cid
		// 4003, and the result fed back labels the product button.
		a.findViewById(R.id.bn_product).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(pick.getBooleanExtra("direct", false));
		CarSelectionActivity select = open(CarSelectionActivity.class, pick);
		ListView lv = (ListView) select.findViewById(R.id.lv_list);
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter().getCount() > 0; }
		});
		assertEquals(Arrays.asList("2008款 1.8L 手动舒适型"), rows(lv, R.id.sg_tv));
		click(select, lv, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent chosen = shadowOf(select).getResultIntent();
		assertEquals(4003, chosen.getIntExtra("cid", 0));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, chosen);
		assertEquals("2008款 1.8L 手动舒适型", text(a, R.id.bn_product));

		// The road type starts as 市区; item 1 of its dialog selects 高速.
		assertEquals("市区", text(a, R.id.bn_road));
		a.findViewById(R.id.bn_road).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("高速", text(a, R.id.bn_road));

		// 99 is refused with an alert; it is awaited, and the form stays open for another value.
		value.setText("99");
		a.findViewById(R.id.bn_right).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return a.getString(R.string.fuel_value_invalid).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		});
		value.setText("7.6");
		a.findViewById(R.id.bn_right).performClick();
		waitFor(new Condition() {
			public boolean met() { return a.isFinishing(); }
		});
		assertEquals(a.getString(R.string.fuel_success), ShadowToast.getTextOfLatestToast());

		// Reopened, series 402 shows 7.6L as its average.
		ViewGroup group = (ViewGroup) fuel(open(SeriesFuelActivity.class, new Intent().putExtra("id", 402)), 1).getChildAt(0);
		assertEquals("7.6L", text(group.getChildAt(1), R.id.tv_avg));
	}
}
