/*
 * Robolectric tests check SeriesListActivity in each view type and the Cars tab that opens it. The
 * list screen reads the SeriesViewType and brandID extras. These tests use 3 for a brand, 4 for a
 * price band, 5 for a car class and 6 for a search. The names helper flattens the list into series
 * names, writing group headers as [maker]. A search intent sent to any tab is passed on to the
 * list screen, and the tab then finishes.
 */
package com.meldebex.android.pad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.android.pad.common.DataSingleton;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SeriesListTest extends StubTestBase {

	@Before
	public void data() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Unlike SeriesDetailTest.open, this helper needs an intent that already names
	 * SeriesListActivity, as list and the captured intents do.
	 */
	private SeriesListActivity open(Intent it) {
		return Robolectric.buildActivity(SeriesListActivity.class, it).setup().get();
	}

	private Intent list(int type, int id) {
		return new Intent(RuntimeEnvironment.getApplication(), SeriesListActivity.class)
				.putExtra("SeriesViewType", type).putExtra("brandID", id);
	}

	/**
	 * Header rows have an empty tv_series and their group name in tv_content. Both lists are read
	 * at the same indexes, so for brand 4 the result is [一汽-大众], 速腾, [上海大众], 桑塔纳.
	 */
	private List<String> names(SeriesListActivity a) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.lv_series_list);
		List<String> seps = rows(lv, R.id.tv_content), names = rows(lv, R.id.tv_series);
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).isEmpty())
				names.set(i, "[" + seps.get(i) + "]");
		return names;
	}

	@Test
	public void brandSeriesAreGroupedWithPricesAndIcons() throws Exception {
		SeriesListActivity a = open(list(3, 4));
		assertEquals(Arrays.asList("[一汽-大众]", "速腾", "[上海大众]", "桑塔纳"), names(a));
		ListView lv = (ListView) a.findViewById(R.id.lv_series_list);
		// Header rows have empty price text. A price range prints as low-high万, and a single price
		// prints as one value.
		assertEquals(Arrays.asList("", "13.78-14.98万", "", "9.58万"), rows(lv, R.id.tv_series_des));
		// 速腾 is the first item of the first group. Its icon loads in the background, and the wait
		// ends once mIcon is set.
		final com.meldebex.android.pad.elements.SingleSeriesItem suteng =
				DataSingleton.getInstance().seriesMgr.brandOrderSeries.get(0).mItems.get(0);
		waitFor(new Condition() {
			public boolean met() { return suteng.mIcon != null; }
		});
	}

	/** Waits for the brand list, then switches the Cars tab to another view. */
	private static ListView switchView(CarsTabActivity cars, int button) throws Exception {
		ListView lv = (ListView) cars.findViewById(R.id.lv_list);
		// Reading the rows first makes sure the brand list has loaded before the view is switched.
		rows(lv, R.id.sg_tv);
		cars.findViewById(button).performClick();
		return lv;
	}

	@Test
	public void priceBandOpensTheSeriesInThatBand() throws Exception {
		CarsTabActivity cars = Robolectric.setupActivity(CarsTabActivity.class);
		ListView lv = switchView(cars, R.id.bn_price_order);
		assertEquals(Arrays.asList(cars.getResources().getStringArray(R.array.price_internal_array)), rows(lv, R.id.sg_tv));
		// Row 2 of the price bands sends SeriesViewType 4 with brandID 12.
		Intent it = click(cars, lv, 2);
		assertEquals(4, it.getIntExtra("SeriesViewType", 0));
		assertEquals(12, it.getIntExtra("brandID", 0));
		assertEquals(Arrays.asList("[大众]", "桑塔纳", "[丰田]", "卡罗拉"), names(open(it)));
	}

	@Test
	public void carClassOpensTheSeriesOfThatClass() throws Exception {
		CarsTabActivity cars = Robolectric.setupActivity(CarsTabActivity.class);
		ListView lv = switchView(cars, R.id.bn_scale_order);
		List<String> classes = rows(lv, R.id.sg_tv);
		assertEquals(9, classes.size());
		assertEquals("SUV", classes.get(7));
		// SUV, row 7 of nine classes, sends SeriesViewType 5 with brandID 8.
		Intent it = click(cars, lv, 7);
		assertEquals(5, it.getIntExtra("SeriesViewType", 0));
		assertEquals(8, it.getIntExtra("brandID", 0));
		assertEquals(Arrays.asList("[奥迪]", "奥迪Q7"), names(open(it)));
	}

	@Test
	public void searchFromEachTabListsOnlyMatchingSeries() throws Exception {
		Class<?>[] tabs = {CarsTabActivity.class, PriceTabActivity.class, ShopsTabActivity.class};
		for (Class<?> tab : tabs) {
			Intent search = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), tab)
					.putExtra(SearchManager.QUERY, "本田");
			// During setup, the tab handles ACTION_SEARCH by starting the list with type 6 and
			// finishing itself.
			android.app.Activity a = (android.app.Activity) Robolectric.buildActivity(tab.asSubclass(android.app.Activity.class), search).setup().get();
			assertTrue(a.isFinishing());
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(SeriesListActivity.class.getName(), it.getComponent().getClassName());
			assertEquals(6, it.getIntExtra("SeriesViewType", 0));
			SeriesListActivity list = open(it);
			assertEquals(a.getString(R.string.search_result), ((TextView) list.findViewById(R.id.tv_top)).getText().toString());
			assertEquals(Arrays.asList("雅阁", "飞度", "奥德赛"), names(list));
		}
		// A query with no match gives an empty list. Here the query goes in the query extra, with
		// brandID -1.
		Intent none = list(6, -1).putExtra("query", "拖拉机");
		assertEquals(Arrays.asList(), names(open(none)));
	}

	@Test
	public void favouriteViewNeedsAccountAndShowsCounts() throws Exception {
		CarsTabActivity cars = Robolectric.setupActivity(CarsTabActivity.class);
		ListView lv = (ListView) cars.findViewById(R.id.lv_list);
		rows(lv, R.id.sg_tv);
		// Without an account, the favourite button starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), press(cars, R.id.bn_favorite).getComponent().getClassName());

		// User 1 has two favourite series and one favourite article, and row 0 opens
		// FavoriteListActivity.
		logIn("1", "");
		cars.findViewById(R.id.bn_favorite).performClick();
		waitFor(new Condition() {
			public boolean met() { return rowsNow(lv).contains("收藏的车系(2)"); }
		});
		assertEquals(Arrays.asList("收藏的车系(2)", "收藏的文章(1)"), rowsNow(lv));
		assertEquals(FavoriteListActivity.class.getName(), click(cars, lv, 0).getComponent().getClassName());

		// User 424242 has no favourites, so row 0 starts nothing and shows the fav_nothing toast.
		logIn("424242", "");
		CarsTabActivity other = Robolectric.setupActivity(CarsTabActivity.class);
		final ListView lv2 = (ListView) other.findViewById(R.id.lv_list);
		rows(lv2, R.id.sg_tv);
		other.findViewById(R.id.bn_favorite).performClick();
		waitFor(new Condition() {
			public boolean met() { return rowsNow(lv2).contains("收藏的车系(0)"); }
		});
		assertNull(click(other, lv2, 0));
		assertEquals(other.getString(R.string.fav_nothing), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Wraps rows so it can be called inside Condition.met, which declares no checked exception.
	 */
	private static List<String> rowsNow(ListView lv) {
		try {
			return rows(lv, R.id.sg_tv);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void seriesRowOpensDetailOrWhatTheTabFlagAsks() throws Exception {
		// Each case gives the extra set to true and the screen a series row must open. The first
		// case sets no tab flag, so the row opens SeriesDetailActivity.
		String[][] cases = {{"", SeriesDetailActivity.class.getName()},
				{"PriceTab", SeriesPricesActivity.class.getName()},
				{"ShopsTab", SeriesShopsActivity.class.getName()},
				{"leftCar", CarSelectionActivity.class.getName()},
				{"rightCar", CarSelectionActivity.class.getName()}};
		for (String[] c : cases) {
			SeriesListActivity a = open(list(3, 4).putExtra(c[0], true));
			ListView lv = (ListView) a.findViewById(R.id.lv_series_list);
			names(a);
			// Row 0 is the group header and starts nothing. Row 1 is 速腾, SeriesID 401.
			assertNull(click(a, lv, 0));
			Intent it = click(a, lv, 1);
			assertEquals(c[0], c[1], it.getComponent().getClassName());
			assertEquals(401, it.getIntExtra("SeriesID", 0));
			// For car selection, the leftCar extra records the side and is true only in the
			// leftCar case.
			if (c[0].endsWith("Car"))
				assertEquals(c[0].equals("leftCar"), it.getBooleanExtra("leftCar", false));
		}
	}
}
