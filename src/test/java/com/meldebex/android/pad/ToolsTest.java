/*
 * Tests the tools screens against the server at STUB. These are choosing two cars in
 * CompareActivity and opening their comparison page, the car-wash weather screen with its area
 * picker, and the about item of the tools grid. Each test begins with DataSingleton created, and
 * the open and text helpers come from SeriesDetailTest. pick walks the brand, series and car
 * screens as a user does, then passes each screen's result back up the chain by hand, since
 * Robolectric does not deliver activity results on its own.
 */
package com.meldebex.android.pad;

import static com.meldebex.android.pad.SeriesDetailTest.open;
import static com.meldebex.android.pad.SeriesDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.android.pad.common.DataSingleton;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ToolsTest extends StubTestBase {

	@Before
	public void data() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Picks a car for one side as a person does: brand list, series list, car list, and back. */
	private static void pick(CompareActivity compare, int button, int brandRow, int seriesRow, int carRow) throws Exception {
		compare.findViewById(button).performClick();
		// The side button starts the brand list for a result, and the request intent is taken from
		// the shadow so the screen can be opened with it.
		Intent toBrands = shadowOf(compare).getNextStartedActivityForResult().intent;
		BrandListActivity brands = open(BrandListActivity.class, toBrands);
		ListView blv = (ListView) brands.findViewById(R.id.lv_list);
		// rows is called here only to wait until the brand list has its adapter; the texts it
		// returns are not used.
		rows(blv, R.id.tv_brand);
		blv.performItemClick(blv.getAdapter().getView(brandRow, null, blv), brandRow, brandRow);
		Intent toSeries = shadowOf(brands).getNextStartedActivityForResult().intent;
		SeriesListActivity series = open(SeriesListActivity.class, toSeries);
		ListView slv = (ListView) series.findViewById(R.id.lv_series_list);
		rows(slv, R.id.tv_series);
		slv.performItemClick(slv.getAdapter().getView(seriesRow, null, slv), seriesRow, seriesRow);
		Intent toCars = shadowOf(series).getNextStartedActivityForResult().intent;
		assertEquals(CarSelectionActivity.class.getName(), toCars.getComponent().getClassName());
		CarSelectionActivity cars = open(CarSelectionActivity.class, toCars);
		final ListView clv = (ListView) cars.findViewById(R.id.lv_list);
		// This waits for a non-zero row count and calls getAdapter() without a null check, so this
		// list must already have an adapter once the screen is set up.
		waitFor(new Condition() {
			public boolean met() { return clv.getAdapter().getCount() > 0; }
		});
		clv.performItemClick(clv.getAdapter().getView(carRow, null, clv), carRow, carRow);

		// Results travel back innermost first: car screen to series screen, series screen to brand
		// screen, brand screen to compare. Each screen must have finished after the click, and
		// receiveResult gives its caller the original request together with the result code and
		// data.
		Activity[] chain = {cars, series, brands};
		Intent[] requests = {toCars, toSeries, toBrands};
		Activity[] callers = {series, brands, compare};
		for (int i = 0; i < 3; i++) {
			assertTrue(chain[i].isFinishing());
			shadowOf(callers[i]).receiveResult(requests[i], shadowOf(chain[i]).getResultCode(), shadowOf(chain[i]).getResultIntent());
		}
	}

	@Test
	public void compareNeedsTwoPickedCarsAndOpensTheirComparison() throws Exception {
		CompareActivity a = Robolectric.setupActivity(CompareActivity.class);
		assertFalse(a.findViewById(R.id.bn_compare).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.bn_left_change).getVisibility());

		// The left side gets brand row 1, series row 1 and car row 1; with only one side picked,
		// compare stays disabled.
		pick(a, R.id.bn_leftcar, 1, 1, 1);
		assertEquals("2012款 2.0TFSI 豪华型", text(a, R.id.tv_leftcar));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bn_left_change).getVisibility());
		assertNotNull(a.findViewById(R.id.bn_leftcar).getBackground());
		assertFalse(a.findViewById(R.id.bn_compare).isEnabled());

		// Picking the right car as well enables the compare button.
		pick(a, R.id.bn_rightcar, 3, 1, 0);
		assertEquals("2012款 320i 时尚型", text(a, R.id.tv_rightcar));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bn_right_change).getVisibility());
		assertTrue(a.findViewById(R.id.bn_compare).isEnabled());

		Intent it = press(a, R.id.bn_compare);
		// The comparison URL carries both picked car ids as pid1 and pid2, left side first.
		String url = "http://product.autocompare.example/m/compare_param.php?pid1=1002&pid2=2001";
		assertEquals(url, it.getStringExtra("url"));
		CompareDetailActivity page = open(CompareDetailActivity.class, it);
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());

		// Leaving the screen clears both picks from DataSingleton.
		a.findViewById(R.id.bn_ret).performClick();
		assertNull(DataSingleton.getInstance().getLeftCar());
		assertNull(DataSingleton.getInstance().getRightCar());
	}

	/**
	 * Gives the resource id the row's image drawable was created from, for comparing with
	 * R.drawable constants.
	 */
	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void carWashWeatherShowsTheFirstAreaThenThePickedOne() throws Exception {
		final XicheActivity a = Robolectric.setupActivity(XicheActivity.class);
		// The expected texts come from the same weather reply for id 1, so the checks follow
		// whatever the server sends.
		final JSONObject beijing = new JSONObject(stub("/iphone/interface.php?act=weather&id=1"));
		waitForText((TextView) a.findViewById(R.id.tv_loc_date),
				"北京 " + beijing.getString("datey") + " " + beijing.getString("week1"));
		// The first day's block joins the xc field, the condition text and temp1 with newlines.
		assertEquals(beijing.getString("xc") + "\n阴\n" + beijing.getString("temp1"), text(a, R.id.tv_weather_1));
		View second = a.findViewById(R.id.weather_2), third = a.findViewById(R.id.weather_3);
		assertEquals(beijing.getString("week2"), text(second, R.id.tv_week));
		assertEquals(beijing.getString("temp2"), text(second, R.id.tv_temp));
		// The first day uses the large images and later days the small "s" images. img3 is "d07"
		// while the third day shows d00s, so the image shown does not always take the name of the
		// img code.
		assertEquals(R.drawable.d02, icon(a.getWindow().getDecorView(), R.id.iv_weather_1));
		assertEquals(R.drawable.d05s, icon(second, R.id.iv_weather));
		assertEquals("d07", beijing.getString("img3"));
		assertEquals(R.drawable.d00s, icon(third, R.id.iv_weather));

		a.findViewById(R.id.bn_location).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[北京, 上海, 广州, 南京, 哈尔滨]", Arrays.toString(shadowOf(picker).getItems()));
		// Item 1 is the second area in the picker.
		shadowOf(picker).clickOnItem(1);
		// The new reply arrives later, so the wait is on the location text changing to the second
		// area.
		waitFor(new Condition() {
			public boolean met() { return text(a, R.id.tv_loc_date).startsWith("上海 "); }
		});
		assertTrue(text(a, R.id.tv_weather_1).contains("\n小雨\n"));
		assertEquals(R.drawable.d00, icon(a.getWindow().getDecorView(), R.id.iv_weather_1));
	}

	@Test
	public void aboutItemOpensTheAboutPage() throws Exception {
		ToolsTabActivity tools = Robolectric.setupActivity(ToolsTabActivity.class);
		GridView gv = (GridView) tools.findViewById(R.id.gv_tools);
		// A null view is passed, so the grid's click handling goes by position alone; position 4
		// is the fifth item.
		gv.performItemClick(null, 4, 4);
		Intent it = shadowOf(tools).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), it.getComponent().getClassName());
		AboutUsActivity about = open(AboutUsActivity.class, it);
		assertEquals("关于我们", text(about, R.id.tv_top));
		assertEquals("http://www.autosite.example/webcenter/about.html",
				shadowOf((WebView) about.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}
}
