/*
 * Robolectric tests for the account flows: the tools tab's grid and login state, the login and
 * register screens, the favourites summary, and the paged favourite lists with removal. Each test
 * drives real activities and reads the intents they start from their shadows. It passes results
 * back with receiveResult, so the calling screen runs its own result handling. Account state lives
 * in DataSingleton, which @Before creates with the application so the argument-free getInstance
 * has an instance. Replies arrive after the click, so each test waits for them with waitFor
 * conditions rather than reading them at once.
 */
package com.meldebex.android.pad;

import static com.meldebex.android.pad.SeriesDetailTest.open;
import static com.meldebex.android.pad.SeriesDetailTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends StubTestBase {

	@Before
	public void data() throws Exception {
		// Created before any test body, because account() and the tests call the argument-free
		// getInstance, which needs this instance.
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * The account DataSingleton holds right now; null once logged out, as the first test checks
	 * after the logout click.
	 */
	private static SingleAccount account() {
		return DataSingleton.getInstance().getAccount(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Polls until the latest toast has exactly this text. It is needed where the toast follows a
	 * reply, so reading it straight after a click could see an older toast.
	 */
	private static void waitForToast(final String text) throws Exception {
		waitFor(new Condition() {
			public boolean met() { return text.equals(ShadowToast.getTextOfLatestToast()); }
		});
	}

	/** Registers a new user on the stub and stores its account with the key login gives. */
	private static String newUser(String name) throws Exception {
		// The name goes into both the username and the email parameter unencoded, so callers pass
		// plain letters; the uid returned is read from the account present after logInAs.
		stub("/iphone/interface.php?act=register&username=" + name + "&password=pw&email=" + name + "@example.com");
		logInAs(name, "pw");
		return account().uid;
	}

	@Test
	public void toolsTabListsToolsAndShowsTheAccount() throws Exception {
		// setupActivity runs create, start and resume, so the grid adapter is filled before the
		// checks.
		ToolsTabActivity a = Robolectric.setupActivity(ToolsTabActivity.class);
		GridView gv = (GridView) a.findViewById(R.id.gv_tools);
		// Parallel arrays: cell i must show names[i] and a drawable created from images[i].
		int[] images = {R.drawable.xiche, R.drawable.shoucang, R.drawable.compare, R.drawable.models, R.drawable.abouts};
		String[] names = {"洗车指数", "我的收藏", "车型对比", "车模图库", "关于我们"};
		assertEquals(5, gv.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// A null convertView makes the adapter build a fresh cell, so each check reads its
			// binding rather than a recycled view.
			View cell = gv.getAdapter().getView(i, null, gv);
			assertEquals(names[i], text(cell, R.id.grid_view_text));
			assertEquals(images[i], shadowOf(((ImageView) cell.findViewById(R.id.grid_view_image)).getDrawable()).getCreatedFromResId());
		}
		assertEquals("注册/登录", text(a, R.id.bn_right));
		assertEquals("未登录", text(a, R.id.tv_user));

		// Login state is read when the activity is set up, so a new instance is built after logIn
		// to see the logout label and the user name.
		logIn("1", "key");
		a = Robolectric.setupActivity(ToolsTabActivity.class);
		assertEquals("注销", text(a, R.id.bn_right));
		assertEquals("user1", text(a, R.id.tv_user));
		// Logged in, the right button logs out: the account goes null and the same instance
		// relabels itself without being recreated.
		a.findViewById(R.id.bn_right).performClick();
		assertNull(account());
		assertEquals("未登录", text(a, R.id.tv_user));
	}

	@Test
	public void loginChecksFieldsAndPasswordThenStoresTheAccount() throws Exception {
		ToolsTabActivity tools = Robolectric.setupActivity(ToolsTabActivity.class);
		// Logged out, the same button starts LoginActivity for a result; the captured intent is
		// reused below with receiveResult.
		tools.findViewById(R.id.bn_right).performClick();
		Intent request = shadowOf(tools).getNextStartedActivityForResult().intent;
		final LoginActivity a = open(LoginActivity.class, request);
		// Only the user field is filled, so the empty-field check refuses without a request: the
		// toast can be read at once and the screen stays open.
		type(a, R.id.et_user, "demo");
		a.findViewById(R.id.bn_login).performClick();
		assertEquals(a.getString(R.string.error_login_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// A wrong password does get a reply, so its error toast is awaited and no account may be
		// stored.
		type(a, R.id.et_pass, "wrong");
		a.findViewById(R.id.bn_login).performClick();
		waitForToast("用户名或密码错误");
		assertNull(account());

		type(a, R.id.et_pass, "demo123");
		a.findViewById(R.id.bn_login).performClick();
		waitFor(new Condition() {
			public boolean met() { return a.isFinishing(); }
		});
		// Success finishes with RESULT_OK and stores uid "1" with a non-empty key, and no value in
		// the "CSPref" preferences equals the typed password.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("1", account().uid);
		assertFalse(account().userkey.isEmpty());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("CSPref", 0).getAll().containsValue("demo123"));
		// Null result data is enough for the tab to show the name just typed.
		shadowOf(tools).receiveResult(request, shadowOf(a).getResultCode(), null);
		assertEquals("demo", text(tools, R.id.tv_user));
	}

	@Test
	public void registerShowsTheEulaChecksNamesAndLogsIn() throws Exception {
		// LoginActivity is the caller here, so its handling of the register result can be checked.
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.bn_reg).performClick();
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		final RegisterActivity a = open(RegisterActivity.class, request);
		// The EULA text loads asynchronously; the form is used only once it shows.
		waitFor(new Condition() {
			public boolean met() { return text(a, R.id.tv_eula).startsWith("用户协议"); }
		});
		type(a, R.id.et_user, "demo");
		type(a, R.id.et_pass, "pw");
		// With the email still empty the same empty-field string as login appears, with no
		// request.
		a.findViewById(R.id.bn_do_reg).performClick();
		assertEquals(a.getString(R.string.error_login_empty), ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_email, "demo@example.com");
		a.findViewById(R.id.bn_do_reg).performClick();
		// "demo" already exists, so the reply is a name-taken toast, awaited because it follows
		// the request.
		waitForToast("用户名已被注册");

		type(a, R.id.et_user, "newcomer");
		a.findViewById(R.id.bn_do_reg).performClick();
		waitFor(new Condition() {
			public boolean met() { return a.isFinishing(); }
		});
		// A new name finishes with RESULT_RE_LOGIN; its result intent, handed to the login screen,
		// makes that screen log in by itself and finish, and the stored username proves it.
		assertEquals(RegisterActivity.RESULT_RE_LOGIN, shadowOf(a).getResultCode());
		shadowOf(login).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		waitFor(new Condition() {
			public boolean met() { return login.isFinishing(); }
		});
		assertEquals("newcomer", account().username);
	}

	@Test
	public void favouritesShowCountsAndOpenTheLists() throws Exception {
		ToolsTabActivity tools = Robolectric.setupActivity(ToolsTabActivity.class);
		GridView gv = (GridView) tools.findViewById(R.id.gv_tools);
		// Position 1 is the favourites cell ("我的收藏"); with no account it starts LoginActivity
		// instead.
		gv.performItemClick(null, 1, 1);
		assertEquals(LoginActivity.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
		// Opened directly with no account, the favourites screen finishes at once.
		assertTrue(open(FavoriteActivity.class, new Intent()).isFinishing());

		logInAs("demo", "demo123");
		gv.performItemClick(null, 1, 1);
		Intent it = shadowOf(tools).getNextStartedActivity();
		FavoriteActivity a = open(FavoriteActivity.class, it);
		ListView lv = (ListView) a.findViewById(R.id.lv_list);
		// Counts come from demo's data: two series and one article.
		assertEquals(Arrays.asList("收藏的车系(2)", "收藏的文章(1)"), rows(lv, R.id.sg_tv));
		// Row 1 opens the article list, marked by isArticle true.
		Intent list = click(a, lv, 1);
		assertTrue(list.getBooleanExtra("isArticle", false));

		// A fresh user has no favourites: the series row reads zero, clicking it starts nothing
		// and a toast says so.
		newUser("nofavs");
		FavoriteActivity none = open(FavoriteActivity.class, new Intent());
		ListView lv2 = (ListView) none.findViewById(R.id.lv_list);
		assertEquals("收藏的车系(0)", rows(lv2, R.id.sg_tv).get(0));
		assertNull(click(none, lv2, 0));
		assertEquals(none.getString(R.string.fav_nothing), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens a favourite list of the given kind and page, then waits for an adapter with exactly
	 * count rows, since rows arrive after a request.
	 */
	private static FavoriteListActivity favourites(boolean articles, int page, final int count) throws Exception {
		FavoriteListActivity a = open(FavoriteListActivity.class, new Intent().putExtra("isArticle", articles).putExtra("page", page));
		final ListView lv = (ListView) a.findViewById(R.id.lv_news);
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter() != null && lv.getAdapter().getCount() == count; }
		});
		return a;
	}

	@Test
	public void favouriteListsPageOpenAndRemove() throws Exception {
		String uid = newUser("collector");
		String key = account().userkey;
		// Eleven series, one more than a page of ten: page 1 holds ten, page 2 one, and page 3 is
		// past the end.
		int[] series = {101, 102, 103, 104, 201, 202, 301, 302, 303, 401, 402};
		for (int s : series)
			stub("/iphone/interface.php?act=car_collect&uid=" + uid + "&userkey=" + key + "&catesubclass=" + s);
		stub("/iphone/interface.php?act=news_collect&uid=" + uid + "&userkey=" + key + "&newsid=3");

		FavoriteListActivity first = favourites(false, 1, 10);
		ListView lv = (ListView) first.findViewById(R.id.lv_news);
		// The newest favourite comes first: row 0 is series 402, the last id collected.
		assertEquals("桑塔纳", rows(lv, R.id.tv_title).get(0));
		assertEquals("大众", rows(lv, R.id.tv_des).get(0));
		Intent detail = click(first, lv, 0);
		assertEquals(SeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(402, detail.getIntExtra("SeriesID", 0));
		// Next starts a new list screen for page 2 rather than paging in place.
		assertEquals(2, press(first, R.id.bn_next).getIntExtra("page", 0));

		FavoriteListActivity second = favourites(false, 2, 1);
		assertEquals(1, press(second, R.id.bn_last).getIntExtra("page", 0));

		// Page 3 is empty: the screen finishes itself, starts page 2 again and shows the no-more
		// toast.
		final FavoriteListActivity past = open(FavoriteListActivity.class, new Intent().putExtra("isArticle", false).putExtra("page", 3));
		waitFor(new Condition() {
			public boolean met() { return past.isFinishing(); }
		});
		assertEquals(2, shadowOf(past).getNextStartedActivity().getIntExtra("page", 0));
		assertEquals(past.getString(R.string.page_no_more), ShadowToast.getTextOfLatestToast());

		// The menu is built directly; its remove item is wrapped so getMenuInfo reports row 0, as
		// a long press on the first row would.
		ContextMenuBuilder menu = new ContextMenuBuilder(first);
		first.onCreateContextMenu(menu, lv, null);
		assertEquals("取消收藏", menu.getItem(0).getTitle().toString());
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getChildAt(0), 0, 0);
		RoboMenuItem remove = new RoboMenuItem(menu.getItem(0).getItemId()) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		first.onContextItemSelected(remove);
		// After removal the list reloads and 401, the next newest, comes first; rows may throw
		// while the list rebuilds, which counts as not yet.
		waitFor(new Condition() {
			public boolean met() {
				try {
					return "速腾".equals(rows(lv, R.id.tv_title).get(0));
				} catch (Exception e) {
					return false;
				}
			}
		});
		// The stub's summary then reports ten series, one fewer than collected.
		assertEquals(10, new JSONObject(stub("/iphone/interface.php?act=collect&uid=" + uid)).getInt("carnum"));

		// The only article favourite is news 3; its row opens NewsDetailActivity with that id and
		// the stub's page address.
		FavoriteListActivity news = favourites(true, 1, 1);
		Intent story = click(news, (ListView) news.findViewById(R.id.lv_news), 0);
		assertEquals(NewsDetailActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(3, story.getIntExtra("nid", 0));
		assertEquals(STUB + "/news/3.html", story.getStringExtra("url"));

		// Logged out elsewhere: a remove does nothing, and the screen still reloads on resume.
		ActivityController<FavoriteListActivity> c = Robolectric.buildActivity(FavoriteListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FavoriteListActivity.class).putExtra("isArticle", false)).setup();
		// Reading rows makes sure the list has loaded before the account is cleared.
		rows((ListView) c.get().findViewById(R.id.lv_news), R.id.tv_title);
		DataSingleton.getInstance().setAccount(RuntimeEnvironment.getApplication(), null);
		c.get().onContextItemSelected(remove);
		c.pause().resume();
		assertFalse(c.get().isFinishing());
	}
}
