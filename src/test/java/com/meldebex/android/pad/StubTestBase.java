package com.meldebex.android.pad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.elements.SingleAccount;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Shared helpers: the stand-in server's address, waiting for replies on the main looper, and a
 * clean DataSingleton after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class StubTestBase {
	static final String STUB = System.getProperty("meldebex.server", "http://127.0.0.1:8765");

	public interface Condition {
		boolean met();
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(Condition c) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.met())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for the screen");
	}

	/** Calls the stub directly, as the app would, and returns the reply text. */
	static String stub(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(STUB + path).openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	@After
	public void destructData() {
		if (DataSingleton.getInstance() != null)
			DataSingleton.getInstance().Destruct();
	}
}
