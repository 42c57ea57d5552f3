/*
 * Robolectric tests drive the price and dealer screens end to end: series prices, a car's dealer
 * list, a shop's price detail, a series' dealer list and the Price and Shops tabs. Each test opens
 * an activity with an intent carrying ids such as SeriesID, CommID or ShopID, waits for the lists
 * that fill asynchronously, then checks the text shown and the intent each click starts. Intents
 * captured from one screen are passed back to open, which walks from page 1 to page 2 and back.
 * The tests share DataSingleton: the dealer-paging test requires its province list to start empty,
 * while the Shops tab test fills it through parseProvinces before opening the tab.
 */
package com.meldebex.android.pad;

import static com.meldebex.android.pad.SeriesDetailTest.open;
import static com.meldebex.android.pad.SeriesDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.android.pad.common.DataSingleton;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PricesTest extends StubTestBase {

	/**
	 * Initialises DataSingleton with the application before each test, because the tests below
	 * call the no-argument getInstance().
	 */
	@Before
	public void data() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Shared ending for a series with no dealers, SeriesID 602 on both series screens. It waits
	 * until the latest alert dialog carries the series_no_shop message, presses the positive
	 * button, runs the main looper and requires the screen to be finishing.
	 */
	private static void noSellerDialogCloses(final Activity a) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a null message into the text "null", so a dialog without a
				// message fails the match instead of throwing.
				return d != null && a.getString(R.string.series_no_shop).equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click left queued on the main looper before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void seriesPricesListCarsAndNoProductMeansNoSeller() throws Exception {
		// SeriesID 301 fills ly_price_list with two children. In the second child, child 0 is the
		// engine label 2.4L and child 1 is the car with its guide price and quoted price.
		SeriesPricesActivity a = open(SeriesPricesActivity.class, new Intent().putExtra("SeriesID", 301));
		final ViewGroup ly = (ViewGroup) a.findViewById(R.id.ly_price_list);
		// The list fills asynchronously, so its count is polled rather than read once.
		waitFor(new Condition() {
			public boolean met() { return ly.getChildCount() == 2; }
		});
		assertEquals("雅阁", text(a, R.id.tv_top));
		ViewGroup line = (ViewGroup) ly.getChildAt(1);
		assertEquals("2.4L", ((TextView) line.getChildAt(0)).getText().toString());
		assertEquals("厂商指导价: 22.98万 报价: 21.50万", text(line.getChildAt(1), R.id.tv_car_price));
		// Clicking the car must start CarPriceListActivity for commodity 3002 in PRICE_TYPE mode.
		line.getChildAt(1).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(CarPriceListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(3002, it.getIntExtra("CommID", 0));
		assertEquals(CarPriceListActivity.PRICE_TYPE, it.getIntExtra("DisplayType", -1));

		// SeriesID 602 has no product, and the screen reports this with the no-shop dialog.
		noSellerDialogCloses(open(SeriesPricesActivity.class, new Intent().putExtra("SeriesID", 602)));
	}

	/**
	 * Builds the intent for car 1001's dealer price list at the given page. Callers add PriceTab
	 * where they need the tab flag carried along.
	 */
	private static Intent carPrices(int page) {
		return new Intent().putExtra("CommID", 1001).putExtra("DisplayType", CarPriceListActivity.PRICE_TYPE).putExtra("page", page);
	}

	@Test
	public void carDealersPageByTenAndFollowTheChosenProvince() throws Exception {
		// The province list must be empty here, so the four provinces checked in the picker at the
		// end are not loaded by this test.
		assertTrue(DataSingleton.getInstance().mProvinces.isEmpty());
		CarPriceListActivity a = open(CarPriceListActivity.class, carPrices(1).putExtra("PriceTab", true));
		final ListView lv = (ListView) a.findViewById(R.id.lv_price);
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter().getCount() > 0; }
		});
		// Page 1 holds ten dealers and page 2 holds the remaining two, twelve in all.
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals("奥迪A4L 2012款 1.8TFSI 舒适型", text(a, R.id.tv_car_name));
		assertEquals("厂商指导价: 28.98万", text(a, R.id.tv_price));
		// The location button shows the province after two leading spaces.
		assertEquals("  北京", text(a, R.id.location));
		assertTrue(text(lv.getAdapter().getView(0, null, lv), R.id.tv_shop_addr).startsWith("地址: 北京市"));
		assertEquals(ShopPriceDetailActivity.class.getName(), click(a, lv, 0).getComponent().getClassName());
		// On page 1 the previous-page button starts nothing. The next button carries page 2 and
		// keeps the PriceTab flag.
		assertNull(press(a, R.id.bn_last));
		Intent next = press(a, R.id.bn_next);
		assertEquals(2, next.getIntExtra("page", 0));
		assertTrue(next.getBooleanExtra("PriceTab", false));

		CarPriceListActivity second = open(CarPriceListActivity.class, next);
		final ListView lv2 = (ListView) second.findViewById(R.id.lv_price);
		waitFor(new Condition() {
			public boolean met() { return lv2.getAdapter().getCount() > 0; }
		});
		assertEquals(2, lv2.getAdapter().getCount());
		// Page 2 is the last page, so next starts nothing. The dealer row keeps PriceTab, and the
		// previous button leads back to page 1.
		assertNull(press(second, R.id.bn_next));
		assertTrue(click(second, lv2, 0).getBooleanExtra("PriceTab", false));
		assertEquals(1, press(second, R.id.bn_last).getIntExtra("page", 0));

		// Choosing 上海 while on page 2 must reload the list from page 1.
		assertEquals("[北京, 上海, 广东, 江苏]", Arrays.toString(shadowOf(pickShanghai(second)).getItems()));
		shanghaiOnPageOne(second, lv2);
	}

	/** Chooses 上海 in the screen's province picker and returns the picker. */
	private static AlertDialog pickShanghai(Activity a) {
		a.findViewById(R.id.location).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem counts from zero, so 1 selects 上海, the second of 北京, 上海, 广东, 江苏.
		shadowOf(picker).clickOnItem(1);
		return picker;
	}

	/** Waits for the one Shanghai dealer, listed on page 1 under a location button that says 上海. */
	private static void shanghaiOnPageOne(Activity a, final ListView lv) throws Exception {
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter().getCount() == 1; }
		});
		assertEquals("上海浦东奥迪4S店", text(lv.getAdapter().getView(0, null, lv), R.id.tv_shop_name));
		assertEquals("  上海", text(a, R.id.location));
		// Choosing a province resets paging, and tv_page shows 1.
		assertEquals("1", text(a, R.id.tv_page));
	}

	/**
	 * Presses the visit-shop button, opens the ShopHomepageActivity it starts and checks the title
	 * and the WebView URL. For example, shop 3 loads STUB + "/shop/3.html".
	 */
	private static void homepageOpens(Activity a, String name, int shop) throws Exception {
		Intent it = press(a, R.id.bn_visit_shop_page);
		assertEquals(ShopHomepageActivity.class.getName(), it.getComponent().getClassName());
		ShopHomepageActivity page = open(ShopHomepageActivity.class, it);
		assertEquals(name, text(page, R.id.tv_top));
		assertEquals(STUB + "/shop/" + shop + ".html", shadowOf((WebView) page.findViewById(R.id.wv_param)).getLastLoadedUrl());
	}

	/**
	 * Waits for the shop name, then requires the s4 view to be visible. In rlv_shop_info, row 0
	 * holds the address and row 1 the phone after 电话 and a space; both rows reuse the tv_addr id.
	 */
	private static void shopShown(Activity a, String name, String address, String phone) throws Exception {
		waitForText((TextView) a.findViewById(R.id.tv_shop_name), name);
		assertEquals(View.VISIBLE, a.findViewById(R.id.s4).getVisibility());
		ViewGroup info = (ViewGroup) a.findViewById(R.id.rlv_shop_info);
		assertEquals(address, text(info.getChildAt(0), R.id.tv_addr));
		assertEquals("电话 " + phone, text(info.getChildAt(1), R.id.tv_addr));
	}

	@Test
	public void shopPriceDetailShowsShopCarAndPricesAndOpensHomepage() throws Exception {
		// ShopID 3 with CarID 1001 selects one dealer's offer for the A4L 1.8TFSI.
		final ShopPriceDetailActivity a = open(ShopPriceDetailActivity.class, new Intent().putExtra("ShopID", 3).putExtra("CarID", 1001));
		shopShown(a, "北京北四奥迪4S店", "北京市北四环12号", "010-60001003");
		assertEquals("2012款 1.8TFSI 舒适型", text(a, R.id.tv_car_name));
		assertEquals("经销商报价: 26.80万", text(a, R.id.tv_seller_price));
		assertEquals("厂商指导价: 28.98万", text(a, R.id.tv_offical_price));
		// The wait passes once iv_shop shows a drawable created from any resource other than
		// noimg.
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(((ImageView) a.findViewById(R.id.iv_shop)).getDrawable()).getCreatedFromResId() != R.drawable.noimg;
			}
		});
		homepageOpens(a, "北京北四奥迪", 3);
	}

	@Test
	public void seriesDealersPageKeepStateAndOpenShopDetail() throws Exception {
		// SeriesID 101 also pages its dealers by ten: ten on page 1 and two on page 2.
		SeriesShopsActivity first = open(SeriesShopsActivity.class, new Intent().putExtra("SeriesID", 101));
		final ListView lv = (ListView) first.findViewById(R.id.lv_price);
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter().getCount() > 0; }
		});
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals("奥迪A4L", text(first, R.id.tv_top));
		Intent next = press(first, R.id.bn_next);

		// The next-page intent goes into a controller instead of open so the activity can be
		// recreated. After recreate, page 2, its two rows and the link back to page 1 must still
		// be there.
		ActivityController<SeriesShopsActivity> c = Robolectric.buildActivity(SeriesShopsActivity.class,
				next.setClass(RuntimeEnvironment.getApplication(), SeriesShopsActivity.class)).setup();
		c.recreate();
		// recreate replaces the instance, so the activity is fetched again from the controller.
		final SeriesShopsActivity second = c.get();
		final ListView lv2 = (ListView) second.findViewById(R.id.lv_price);
		waitFor(new Condition() {
			public boolean met() { return lv2.getAdapter().getCount() > 0; }
		});
		assertEquals("2", text(second, R.id.tv_page));
		assertEquals(2, lv2.getAdapter().getCount());
		assertEquals(1, press(second, R.id.bn_last).getIntExtra("page", 0));
		pickShanghai(second);
		shanghaiOnPageOne(second, lv2);

		// Row 2 of the first page is shop 3, the same shop the price detail test shows.
		Intent shop = click(first, lv, 2);
		assertEquals(3, shop.getIntExtra("ShopID", 0));
		ShopDetailActivity detail = open(ShopDetailActivity.class, shop);
		shopShown(detail, "北京北四奥迪4S店", "北京市北四环12号", "010-60001003");
		homepageOpens(detail, "北京北四奥迪", 3);

		noSellerDialogCloses(open(SeriesShopsActivity.class, new Intent().putExtra("SeriesID", 602)));
	}

	/**
	 * Shared path for the Price and Shops tabs. It clicks the brand 奥迪 and requires the tab's flag
	 * and brandID 1 on the intent. It then opens the series list and clicks its first series,
	 * which must reach target with SeriesID 101.
	 */
	private static Intent tabLeadsTo(Activity a, String flag, Class<?> target) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.lv_list);
		// Letter header rows have an empty tv_brand and their letter in tv_content, so row 0 is
		// header A and row 1 is 奥迪.
		assertEquals(Arrays.asList("", "奥迪", "", "宝马", "本田"), rows(lv, R.id.tv_brand).subList(0, 5));
		assertEquals("A", rows(lv, R.id.tv_content).get(0));
		Intent it = click(a, lv, 1);
		assertTrue(it.getBooleanExtra(flag, false));
		assertEquals(1, it.getIntExtra("brandID", 0));
		SeriesListActivity list = open(SeriesListActivity.class, it);
		ListView series = (ListView) list.findViewById(R.id.lv_series_list);
		// The result is not used; the call comes before the click so the series rows are present.
		rows(series, R.id.tv_series);
		// Row 0 of the series list is a group header, so row 1 is the first series.
		Intent next = click(list, series, 1);
		assertEquals(target.getName(), next.getComponent().getClassName());
		assertEquals(101, next.getIntExtra("SeriesID", 0));
		return next;
	}

	@Test
	public void priceTabLeadsFromBrandToSeriesPrices() throws Exception {
		tabLeadsTo(Robolectric.setupActivity(PriceTabActivity.class), "PriceTab", SeriesPricesActivity.class);
	}

	@Test
	public void shopsTabLeadsFromBrandToSeriesDealersOfTheChosenProvince() throws Exception {
		// SplashActivity loads the provinces before the tabs open.
		DataSingleton.getInstance().parseProvinces(stub("/iphone/interface.php?act=province&var=android"));
		ShopsTabActivity tab = Robolectric.setupActivity(ShopsTabActivity.class);
		rows((ListView) tab.findViewById(R.id.lv_list), R.id.tv_brand);
		tab.findViewById(R.id.bn_location).performClick();
		// Item 1 picks 上海. The tab's location button then shows it without the leading spaces the
		// dealer screens add.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("上海", text(tab, R.id.bn_location));
		// The province chosen on the tab must reach the series dealer list, which opens on
		// Shanghai's single dealer.
		SeriesShopsActivity shops = open(SeriesShopsActivity.class, tabLeadsTo(tab, "ShopsTab", SeriesShopsActivity.class));
		shanghaiOnPageOne(shops, (ListView) shops.findViewById(R.id.lv_price));
	}
}
