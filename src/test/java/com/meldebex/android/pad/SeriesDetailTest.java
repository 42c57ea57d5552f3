/*
 * Robolectric tests cover the series detail screen and the pages it leads to: car detail, series
 * parameters, series news and news detail, plus favourites that need a login. The static open and
 * text helpers are shared with the price tests. open binds an intent to its activity class and
 * runs setup; text reads a TextView by id from a view or from an activity's window. Screens load
 * asynchronously, so tests wait on child counts, text or drawables before asserting, and they
 * check each click through the intent the shadow activity records.
 */
package com.meldebex.android.pad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.meldebex.android.pad.common.DataSingleton;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SeriesDetailTest extends StubTestBase {

	/**
	 * Creates DataSingleton with the application before each test.
	 */
	@Before
	public void data() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * setClass replaces any component already in the intent, so intents captured from another
	 * screen can be reopened as they are.
	 */
	static <T extends Activity> T open(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/**
	 * Opens the series screen and returns once ly_cars_list has at least one car row.
	 */
	private SeriesDetailActivity detail(int id) throws Exception {
		SeriesDetailActivity a = open(SeriesDetailActivity.class, new Intent().putExtra("SeriesID", id));
		waitFor(new Condition() {
			public boolean met() { return ((ViewGroup) a.findViewById(R.id.ly_cars_list)).getChildCount() > 0; }
		});
		return a;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Searches the whole decor view, so the lookup reaches the title bar ids such as tv_top as
		// well as the content.
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void seriesDetailShowsItsFactsAndButtonsOpenItsPages() throws Exception {
		final SeriesDetailActivity a = detail(101);
		assertEquals("奥迪A4L", text(a, R.id.tv_top));
		assertEquals("价格：28.98-36.5万", text(a, R.id.tv_price));
		assertEquals("级别：中型车", text(a, R.id.tv_scale));
		assertEquals("4.3", text(a, R.id.tv_score));
		// The score 4.3 is shown with the star_4 image.
		assertEquals(R.drawable.star_4, shadowOf(((ImageView) a.findViewById(R.id.iv_star)).getDrawable()).getCreatedFromResId());
		assertEquals("奥迪A4L降价促销，最高优惠1万元", text(a.findViewById(R.id.rlv_news), R.id.tv_title));
		ViewGroup cars = (ViewGroup) a.findViewById(R.id.ly_cars_list);
		assertEquals(2, cars.getChildCount());
		assertEquals("1.8T", ((TextView) ((ViewGroup) cars.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("2012款 1.8TFSI 舒适型", text(cars.getChildAt(0), R.id.tv_car_name));
		assertEquals("厂商指导价: 28.98万 报价: 26.50万", text(cars.getChildAt(0), R.id.tv_car_price));
		final ViewGroup follow = (ViewGroup) a.findViewById(R.id.rlv_follow);
		assertEquals("奥迪A6L", text(follow.getChildAt(1), R.id.tv_series));
		// Related-series icons arrive later; the wait ends once the second follow child's icon is
		// no longer noimg.
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(((ImageView) follow.getChildAt(1).findViewById(R.id.iv_series)).getDrawable())
						.getCreatedFromResId() != R.drawable.noimg;
			}
		});

		// Each row gives the button id, the activity it must start and the extra that carries 101.
		// Comment and fuel use id rather than SeriesID.
		Object[][] buttons = {{R.id.bn_param, SeriesParametersActivity.class, "SeriesID"},
				{R.id.bn_pic, SeriesPicSetActivity.class, "SeriesID"}, {R.id.bn_price, SeriesPricesActivity.class, "SeriesID"},
				{R.id.bn_shop, SeriesShopsActivity.class, "SeriesID"}, {R.id.bn_comment, SeriesCommentActivity.class, "id"},
				{R.id.bn_fuel, SeriesFuelActivity.class, "id"}};
		for (Object[] b : buttons) {
			a.findViewById((Integer) b[0]).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), it.getComponent().getClassName());
			assertEquals(101, it.getIntExtra((String) b[2], 0));
		}

		// A series that fails to load leaves comment and fuel, which need its name, inert.
		final SeriesDetailActivity none = open(SeriesDetailActivity.class, new Intent().putExtra("SeriesID", 999));
		// Waits until the activity holds no dialog with id 1; after that, comment and fuel must
		// start nothing.
		waitFor(new Condition() {
			public boolean met() { return shadowOf(none).getDialogById(1) == null; }
		});
		assertNull(press(none, R.id.bn_comment));
		assertNull(press(none, R.id.bn_fuel));
	}

	@Test
	public void favouriteAsksForLoginThenShowsAndTogglesTheRealState() throws Exception {
		SeriesDetailActivity a = detail(101);
		Button fav = (Button) a.findViewById(R.id.bn_right);
		// Without a login, the favourite button starts LoginActivity for a result instead of
		// toggling.
		fav.performClick();
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		logInAs("demo", "demo123");
		// Returning RESULT_OK after login makes the screen fetch the real state. User demo already
		// has series 101 as a favourite, so the button shows 取消收藏.
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		waitForText(fav, "取消收藏");
		fav.performClick();
		waitForText(fav, "收藏");
		// The car query for uid 1 answers code -1 after removal and 1 after adding, so each toggle
		// changes the saved state and not only the label.
		assertEquals(-1, new org.json.JSONObject(stub("/iphone/interface.php?act=car&id=101&uid=1")).getInt("code"));
		fav.performClick();
		waitForText(fav, "取消收藏");
		assertEquals(1, new org.json.JSONObject(stub("/iphone/interface.php?act=car&id=101&uid=1")).getInt("code"));

		// With a wrong key the toggle fails with the verification toast, and the button keeps its
		// previous label.
		logIn("1", "wrong-key");
		fav.performClick();
		waitFor(new Condition() {
			public boolean met() { return "用户验证失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()); }
		});
		assertEquals("取消收藏", fav.getText().toString());
	}

	@Test
	public void carDetailShowsPricesAndParametersAndOpensTheirPages() throws Exception {
		SeriesDetailActivity series = detail(101);
		ViewGroup cars = (ViewGroup) series.findViewById(R.id.ly_cars_list);
		((ViewGroup) cars.getChildAt(0)).getChildAt(1).performClick();
		Intent it = shadowOf(series).getNextStartedActivity();
		assertEquals(1001, it.getIntExtra("CarID", 0));

		CarDetailActivity a = open(CarDetailActivity.class, it);
		waitForText((TextView) a.findViewById(R.id.tv_car_name), "奥迪A4L 2012款 1.8TFSI 舒适型");
		assertEquals("厂商指导价格: 28.98万", text(a, R.id.tv_offical_price));
		assertEquals("经销商报价: 26.50万", text(a, R.id.tv_seller_price));
		ViewGroup param = (ViewGroup) a.findViewById(R.id.rlv_param);
		// The parameter block joins engine, displacement, size, wheelbase and gearbox with
		// newlines.
		assertEquals("发动机: 1.8T 135马力\n排量: 1800ml\n尺寸: 4763*1826*1426\n轴距: 2869mm\n变速箱: 6挡自动",
				((TextView) param.getChildAt(1)).getText().toString());

		((ViewGroup) a.findViewById(R.id.rlv_price)).getChildAt(1).performClick();
		Intent prices = shadowOf(a).getNextStartedActivity();
		assertEquals(CarPriceListActivity.class.getName(), prices.getComponent().getClassName());
		assertEquals(1001, prices.getIntExtra("CommID", 0));
		assertEquals(CarPriceListActivity.PRICE_TYPE, prices.getIntExtra("DisplayType", -1));
		// The parameter block opens ParamDetailActivity with the URL STUB + "/param/1001.html".
		param.getChildAt(1).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(ParamDetailActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(STUB + "/param/1001.html", page.getStringExtra("url"));
	}

	@Test
	public void seriesParametersListEngineAndGearboxAndOpenTheCarPage() throws Exception {
		SeriesParametersActivity a = open(SeriesParametersActivity.class, new Intent().putExtra("SeriesID", 301));
		final LinearLayout ly = (LinearLayout) a.findViewById(R.id.ly_param_list);
		waitFor(new Condition() {
			public boolean met() { return ly.getChildCount() == 2; }
		});
		assertEquals("雅阁", text(a, R.id.tv_top));
		ViewGroup second = (ViewGroup) ly.getChildAt(1);
		assertEquals("2.4L", ((TextView) second.getChildAt(0)).getText().toString());
		assertEquals("2012款 2.4L AT 豪华版", text(second.getChildAt(1), R.id.tv_car_name));
		// Engine and gearbox share one line, separated by five spaces.
		assertEquals("发动机: 2.4L 180马力     变速箱: 6挡自动", text(second.getChildAt(1), R.id.tv_param));
		second.getChildAt(1).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();

		ParamDetailActivity page = open(ParamDetailActivity.class, it);
		assertEquals("2012款 2.4L AT 豪华版", text(page, R.id.tv_car_name));
		// Car 3002 from the clicked row selects the page the WebView loads.
		assertEquals(STUB + "/param/3002.html", shadowOf((WebView) page.findViewById(R.id.wv_param)).getLastLoadedUrl());
	}

	@Test
	public void seriesNewsPagesByTenAndOpensStories() throws Exception {
		SeriesNewsActivity first = open(SeriesNewsActivity.class, new Intent().putExtra("SeriesID", 101));
		ListView lv = (ListView) first.findViewById(R.id.lv_news);
		// Series 101 has sixteen stories: ten on page 1 and six on page 2.
		assertEquals(10, rows(lv, R.id.tv_series).size());
		assertEquals("1", text(first, R.id.tv_page));
		assertNull(press(first, R.id.bn_last));
		Intent next = press(first, R.id.bn_next);
		assertEquals(2, next.getIntExtra("page", 0));

		SeriesNewsActivity second = open(SeriesNewsActivity.class, next);
		ListView lv2 = (ListView) second.findViewById(R.id.lv_news);
		assertEquals(6, rows(lv2, R.id.tv_series).size());
		assertNull(press(second, R.id.bn_next));
		assertEquals(1, press(second, R.id.bn_last).getIntExtra("page", 0));

		// Rows on page 1 still respond after page 2 was opened. Row 0 is story 1 with its URL.
		Intent story = click(first, lv, 0);
		assertEquals(NewsDetailActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(1, story.getIntExtra("nid", 0));
		assertEquals(STUB + "/news/1.html", story.getStringExtra("url"));

		// An unknown series shows the error_no_content dialog. While the dialog is up, next starts
		// nothing, and its positive button finishes the screen.
		final SeriesNewsActivity none = open(SeriesNewsActivity.class, new Intent().putExtra("SeriesID", 999));
		waitFor(new Condition() {
			public boolean met() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && none.getString(R.string.error_no_content).equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(press(none, R.id.bn_next));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(none.isFinishing());
	}

	@Test
	public void newsDetailLoadsTheStoryAndTogglesItsFavourite() throws Exception {
		// Logging in first lets the screen show the favourite state for story 1 without a login
		// round trip.
		logInAs("demo", "demo123");
		NewsDetailActivity a = open(NewsDetailActivity.class,
				new Intent().putExtra("url", STUB + "/news/1.html").putExtra("nid", 1));
		assertEquals(STUB + "/news/1.html", shadowOf((WebView) a.findViewById(R.id.wv_news_detail)).getLastLoadedUrl());
		Button fav = (Button) a.findViewById(R.id.bn_right);
		waitForText(fav, "取消收藏");
		fav.performClick();
		// Dialog 10000 shows while the toggle runs and is gone once the new label appears.
		assertTrue(shadowOf(a).getDialogById(10000).isShowing());
		waitForText(fav, "收藏");
		assertNull(shadowOf(a).getDialogById(10000));
		assertEquals(-1, new org.json.JSONObject(stub("/iphone/interface.php?act=news&newsid=1&uid=1")).getInt("code"));
		fav.performClick();
		waitForText(fav, "取消收藏");

		// The screen used below SDK 7 shows the same loading dialog while it toggles.
		NewsDetailActivity_SDK4 old = open(NewsDetailActivity_SDK4.class,
				new Intent().putExtra("url", STUB + "/news/1.html").putExtra("nid", 1));
		Button oldFav = (Button) old.findViewById(R.id.bn_right);
		waitForText(oldFav, "取消收藏");
		oldFav.performClick();
		assertTrue(shadowOf(old).getDialogById(10000).isShowing());
		waitForText(oldFav, "收藏");
		oldFav.performClick();
		waitForText(oldFav, "取消收藏");
	}
}
