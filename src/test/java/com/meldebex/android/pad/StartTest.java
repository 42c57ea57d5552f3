/*
 * Checks the start path against the server at STUB. The splash fills DataSingleton with provinces
 * and news columns and then opens MainTabActivity, and an unreadable reply brings up a retry or
 * exit dialog instead. Also covered are the main tab buttons, the cars tab list and the product
 * log it sends, and whether the R constants match lookups by name. Tests that need a reply use
 * waitFor, because with a paused looper nothing posted runs until the looper is idled.
 */
package com.meldebex.android.pad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends StubTestBase {

	@Test
	public void splashLoadsProvincesAndColumnsThenOpensMainTabs() throws Exception {
		final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		waitFor(new Condition() {
			public boolean met() { return splash.isFinishing(); }
		});
		// The expected values are what the server at STUB sends, checked by index, so the order of
		// the reply matters.
		assertEquals("北京", DataSingleton.getInstance().mProvinces.get(1));
		assertEquals("上海行情", DataSingleton.getInstance().mProvincesNewsTab.get(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void unparsableReplyOffersRetryWhichStartsAgainAndExitCloses() throws Exception {
		// APIUrl is static, so replacing it through reflection affects every activity in this
		// test; the finally block puts it back so later tests reach the working path.
		Field api = CommToolkit.class.getDeclaredField("APIUrl");
		api.setAccessible(true);
		String good = (String) api.get(null);
		// Pointing APIUrl at /broken gives a reply the splash cannot parse, and it answers with
		// the network_error dialog instead of finishing.
		api.set(null, STUB + "/broken?");
		try {
			final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
			waitFor(new Condition() {
				public boolean met() { return ShadowAlertDialog.getLatestAlertDialog() != null; }
			});
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(splash.getString(R.string.network_error), shadowOf(retry).getMessage());
			assertFalse(splash.isFinishing());

			// The good URL is restored before Retry is pressed, so the second load succeeds and
			// the splash moves on to MainTabActivity.
			api.set(null, good);
			retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(new Condition() {
				public boolean met() { return splash.isFinishing(); }
			});
			assertEquals(MainTabActivity.class.getName(),
					shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

			api.set(null, STUB + "/broken?");
			final SplashActivity exiting = Robolectric.setupActivity(SplashActivity.class);
			waitFor(new Condition() {
				// The retry dialog is still reported as the latest, so the wait ends only when
				// this new splash has shown a dialog of its own.
				public boolean met() { return ShadowAlertDialog.getLatestAlertDialog() != retry; }
			});
			// The negative button finishes the splash without starting anything; idling lets the
			// work posted by the click run before the checks.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(exiting.isFinishing());
			assertNull(shadowOf(exiting).getNextStartedActivity());

			final AlertDialog exitDialog = ShadowAlertDialog.getLatestAlertDialog();
			// Cancelling the dialog, as the back key would, must finish the splash as well;
			// exitDialog is kept so the wait can tell when the third dialog has appeared.
			final SplashActivity cancelled = Robolectric.setupActivity(SplashActivity.class);
			waitFor(new Condition() {
				public boolean met() { return ShadowAlertDialog.getLatestAlertDialog() != exitDialog; }
			});
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(cancelled.isFinishing());
		} finally {
			api.set(null, good);
		}
	}

	@Test
	public void mainTabButtonsSelectTabsAndSwapImages() {
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		Class<?>[] tabs = {CarsTabActivity.class, NewsTabActivity.class, PriceTabActivity.class,
				ShopsTabActivity.class, ToolsTabActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			// Tab tags count from 1 ("tab1" to "tab5") while the array counts from 0, hence i + 1.
			assertEquals(tabs[i].getName(), shadowOf(shadowOf(host).getSpecByTag("tab" + (i + 1)))
					.getContentAsIntent().getComponent().getClassName());
		}
		ImageButton b0 = (ImageButton) main.findViewById(R.id.main_tab_button_0);
		ImageButton b2 = (ImageButton) main.findViewById(R.id.main_tab_button_2);
		// Only the selected button shows its press image. Pressing button 2 selects tab index 2
		// and puts button 0 back to its normal image.
		assertEquals(R.drawable.tab_1_press, shadowOf(b0.getDrawable()).getCreatedFromResId());
		b2.performClick();
		assertEquals(2, host.getCurrentTab());
		assertEquals(R.drawable.tab_3_press, shadowOf(b2.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.tab_1_normal, shadowOf(b0.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void carsTabListsBrandsByLetterWithIconsAndOpensSeries() throws Exception {
		// Calling getInstance with a context creates the singleton that the tab reads;
		// destructData in the base class clears it after each test.
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
		final CarsTabActivity cars = Robolectric.setupActivity(CarsTabActivity.class);
		final ListView lv = (ListView) cars.findViewById(R.id.lv_list);
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter() != null; }
		});
		// A, 奥迪, B, 宝马, 本田, D, 大众, F, 丰田, X, 现代
		assertEquals(11, lv.getAdapter().getCount());
		String[] rows = {"A", "奥迪", "B", "宝马", "本田", "D", "大众"};
		for (int i = 0; i < rows.length; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// Letter header rows and brand rows use different layouts, so the text view is chosen
			// by which of the two ids the row contains.
			int text = row.findViewById(R.id.tv_content) != null ? R.id.tv_content : R.id.tv_brand;
			assertEquals(rows[i], ((TextView) row.findViewById(text)).getText().toString());
		}
		waitFor(new Condition() {
			// Icons arrive after the list. Once the first brand in brandOrderPage has one, row 1
			// is built again and must no longer show the noimg drawable.
			public boolean met() { return DataSingleton.getInstance().brandMgr.brandOrderPage.get(0).mIcon != null; }
		});
		View audi = lv.getAdapter().getView(1, null, lv);
		assertNotEquals(R.drawable.noimg, shadowOf(((ImageView) audi.findViewById(R.id.iv_brand)).getDrawable()).getCreatedFromResId());

		// Row 3 is the first brand under B, since rows 0 and 2 are letter headers. Its intent
		// carries that brand's name as Title and brandID 2.
		lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
		Intent it = shadowOf(cars).getNextStartedActivity();
		assertEquals(SeriesListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(3, it.getIntExtra("SeriesViewType", 0));
		assertEquals(2, it.getIntExtra("brandID", 0));
		assertEquals("宝马", it.getStringExtra("Title"));
	}

	@Test
	public void openingCarsTabSendsProductLog() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
		// Counting the existing entries first means only logs added after this activity starts are
		// checked, so entries left by earlier tests cannot satisfy the wait.
		final int before = new JSONArray(stub("/logs")).length();
		Robolectric.setupActivity(CarsTabActivity.class);
		waitFor(new Condition() {
			public boolean met() {
				try {
					JSONArray logs = new JSONArray(stub("/logs"));
					for (int i = before; i < logs.length(); i++)
						if (logs.getString(i).equals("product"))
							return true;
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	@Test
	public void rConstantsNameTheResourcesTheyPointAt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				// A field with no resource of the same name and type gets 0 from getIdentifier and
				// is skipped; every other field must equal the id found.
				int byName = res.getIdentifier(f.getName(), type.getSimpleName(), "com.meldebex.android.pad");
				if (byName != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), byName);
					checked++;
				}
			}
		}
		// Requiring at least 41 matches keeps an R with few or no matching resources from passing.
		assertTrue(checked > 40);
	}
}
