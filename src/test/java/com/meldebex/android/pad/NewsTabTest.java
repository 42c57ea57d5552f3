/*
 * Robolectric tests for the news tab: four category buttons, a province picker for market news,
 * and a trailing "more" row that appends the next page. Each test starts on the default price
 * category. Switching category stops the icon-loading thread, so every switch is preceded by
 * loaderIdle. shows waits on both the row count and a title near the end, since the count alone
 * cannot tell one category's page from another's.
 */
package com.meldebex.android.pad;

import static com.meldebex.android.pad.SeriesDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldebex.android.pad.common.DataSingleton;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsTabTest extends StubTestBase {

	/**
	 * Set up fresh for each test by openTab.
	 */
	private NewsTabActivity tab;
	private ListView lv;

	@Before
	public void openTab() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
		tab = Robolectric.setupActivity(NewsTabActivity.class);
		lv = (ListView) tab.findViewById(R.id.lv_list);
		// The default category first shows ten stories and the more row, 11 rows in all.
		shows(11, "降价促销");
	}

	/**
	 * Waits for the given number of rows, the "more" row included, with the given text in the last
	 * story, and returns the story titles.
	 */
	private List<String> shows(final int count, final String last) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				if (lv.getAdapter() == null || lv.getAdapter().getCount() != count)
					return false;
				try {
					List<String> titles = rows(lv, R.id.tv_series);
					// The text is looked for in the last two rows because, with a more row, the
					// last story sits one place before the end; rows may throw while the list
					// rebuilds.
					return titles.get(count - 1).contains(last) || titles.get(count - 2).contains(last);
				} catch (Exception e) {
					return false;
				}
			}
		});
		return rows(lv, R.id.tv_series);
	}

	/**
	 * Waits until no icon loader runs. A category switch stops the loader with Thread.stop, which
	 * Android refuses but the test host's JVM carries out, so a switch must not meet a live one.
	 */
	private void loaderIdle() throws Exception {
		final Field loader = NewsTabActivity.class.getDeclaredField("iconThread");
		loader.setAccessible(true);
		waitFor(new Condition() {
			public boolean met() {
				try {
					Thread t = (Thread) loader.get(tab);
					// join bounds the wait to five seconds, then the main looper runs what the
					// thread posted; the field still holding the same object means no new loader
					// started meanwhile.
					if (t != null)
						t.join(5000);
					shadowOf(Looper.getMainLooper()).idle();
					return loader.get(tab) == t;
				} catch (Exception e) {
					return false;
				}
			}
		});
	}

	/**
	 * Resource the view's background was created from; the selected category uses
	 * main_button_press, the others main_button_normal.
	 */
	private int background(int id) {
		return shadowOf(tab.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * The more row has no tv_series view, which is how it is told from a story.
	 */
	private boolean endsWithMore() {
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tv_series) == null;
	}

	@Test
	public void categoriesLoadTheirOwnStories() throws Exception {
		// The price category shows the location bar, and its stories have no icon.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_news_tab_loc).getVisibility());
		assertEquals(R.drawable.main_button_press, background(R.id.bn_price));
		assertTrue(rows(lv, R.id.tv_series).get(0).contains("降价促销"));
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_series).getVisibility());

		loaderIdle();
		tab.findViewById(R.id.bn_news).performClick();
		shows(11, "新款上市");
		// News hides the location bar, and its first icon loads in place of the noimg placeholder.
		assertEquals(View.GONE, tab.findViewById(R.id.ll_news_tab_loc).getVisibility());
		assertEquals(R.drawable.main_button_press, background(R.id.bn_news));
		assertEquals(R.drawable.main_button_normal, background(R.id.bn_price));
		waitFor(new Condition() {
			public boolean met() {
				ImageView iv = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_series);
				return iv.getVisibility() == View.VISIBLE && shadowOf(iv.getDrawable()).getCreatedFromResId() != R.drawable.noimg;
			}
		});

		loaderIdle();
		tab.findViewById(R.id.bn_guide).performClick();
		// Guide fills seven rows with stories only, so no more row follows.
		shows(7, "购车指南");
		assertFalse(endsWithMore());
		loaderIdle();
		tab.findViewById(R.id.bn_test).performClick();
		shows(7, "深度试驾评测");
	}

	@Test
	public void provincePickerReloadsMarketNewsOfTheChosenColumn() throws Exception {
		tab.findViewById(R.id.bn_location).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[全国行情, 北京行情, 上海行情]", Arrays.toString(shadowOf(picker).getItems()));
		// Item 2 is 上海行情, a column with one story and so one row.
		shadowOf(picker).clickOnItem(2);
		assertEquals(1, shows(1, "伊兰特降价促销，最高优惠2万元").size());
		assertEquals("上海行情", text(tab, R.id.bn_location));
	}

	@Test
	public void columnChosenAfterMoreStartsAtItsFirstPage() throws Exception {
		// More is pressed first; choosing 北京行情 must still start at that column's first page, with
		// two rows and R8 first.
		click(tab, lv, 10);
		shows(11, "降价促销");
		tab.findViewById(R.id.bn_location).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		List<String> stories = shows(2, "奥迪A4L降价促销");
		assertTrue(stories.get(0).contains("奥迪R8降价促销"));
		assertEquals("北京行情", text(tab, R.id.bn_location));
	}

	@Test
	public void moreRowAppendsTheNextPageAndStoriesOpen() throws Exception {
		assertTrue(endsWithMore());
		// Page 2 adds one story that takes the more row's place: the first ten rows stay, 11 in
		// all, on the same adapter, so rows are appended in place.
		List<String> first = rows(lv, R.id.tv_series).subList(0, 10);
		Object adapter = lv.getAdapter();
		click(tab, lv, 10);
		List<String> all = shows(11, "降价促销");
		assertEquals(first, all.subList(0, 10));
		assertFalse(endsWithMore());
		assertSame(adapter, lv.getAdapter());

		// The current category tapped again loads nothing more.
		tab.findViewById(R.id.bn_price).performClick();
		// Waits until the dialog with id 1 is gone before checking that no row was added.
		waitFor(new Condition() {
			public boolean met() { return shadowOf(tab).getDialogById(1) == null; }
		});
		assertEquals(11, lv.getAdapter().getCount());

		// Row 10 is now story 11, with the stub's page address for it.
		Intent story = click(tab, lv, 10);
		assertEquals(NewsDetailActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(11, story.getIntExtra("nid", 0));
		assertEquals(STUB + "/news/11.html", story.getStringExtra("url"));
	}
}
