/*
 * Base class for the Robolectric tests. It runs them with a paused main looper, so nothing posted
 * runs until a test idles it, and it provides helpers that drive screens and call the server at
 * STUB. waitFor is the loop that the list, text and login helpers build on, and click and press
 * read what a user action started from the activity's shadow. After each test the DataSingleton is
 * destructed, so the next test starts without a leftover account or data.
 */
package com.meldebex.android.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Shared helpers: the stand-in server's address, waiting for replies on the main looper, and a
 * clean DataSingleton after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class StubTestBase {
	/**
	 * The meldebex.server system property overrides the default address.
	 */
	static final String STUB = System.getProperty("meldebex.server", "http://127.0.0.1:8765");

	public interface Condition {
		boolean met();
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(Condition c) throws Exception {
		// 400 rounds with a 50 ms sleep give the limit. The looper is idled before each check, so
		// a condition that holds once queued work has run returns without sleeping.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.met())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for the screen");
	}

	/** Waits until the list has an adapter, then returns the text of each row's given TextView ("" where it has none). */
	static List<String> rows(final ListView lv, int textId) throws Exception {
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter() != null; }
		});
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built with getView instead of being read from laid-out children, so rows
			// that are off screen are counted too.
			View v = lv.getAdapter().getView(i, null, lv).findViewById(textId);
			out.add(v == null ? "" : ((TextView) v).getText().toString());
		}
		return out;
	}

	/** Clicks row i as a person would and returns the activity that the click started. */
	static Intent click(Activity a, ListView lv, int i) {
		// Both the position and the id are passed as i.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// click idles the looper so work posted by the item click runs before the started activity
		// is read. press does not idle, so it only sees activities started directly in the click
		// handler.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Presses a button as a person would and returns the activity that the press started. */
	static Intent press(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Stores an account the way LoginActivity does. */
	static void logIn(String uid, String userkey) throws Exception {
		SingleAccount sa = new SingleAccount();
		sa.username = "user" + uid;
		sa.uid = uid;
		sa.userkey = userkey;
		DataSingleton.getInstance(RuntimeEnvironment.getApplication()).setAccount(RuntimeEnvironment.getApplication(), sa);
	}

	/** Logs in on the stub and stores the account with the user key it gave, as LoginActivity does. */
	static void logInAs(String user, String password) throws Exception {
		// User and password go into the query string unencoded. The login reply carries the uid in
		// "code" and the user key in "message".
		org.json.JSONObject reply = new org.json.JSONObject(stub("/iphone/interface.php?act=login&username=" + user + "&password=" + password));
		logIn(reply.getString("code"), reply.getString("message"));
	}

	/** Waits until the view shows the text. */
	static void waitForText(final TextView tv, final String text) throws Exception {
		waitFor(new Condition() {
			public boolean met() { return text.equals(tv.getText().toString()); }
		});
	}

	/** Calls the stub directly, as the app would, and returns the reply text. */
	static String stub(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(STUB + path).openConnection();
		// The request uses POST with no body.
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// With the \A delimiter, next() returns the whole stream as one token; an empty reply
			// gives "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	@After
	public void destructData() {
		// The null check covers tests that never created the singleton.
		if (DataSingleton.getInstance() != null)
			DataSingleton.getInstance().Destruct();
	}
}
