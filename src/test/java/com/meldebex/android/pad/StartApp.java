/*
 * Drives the app from its launcher activity to the first tab's content and writes each screen's
 * visible text to standard output. The launcher activity is found by asking the package manager
 * for a MAIN/LAUNCHER activity in the app's own package. Each later activity is then built by hand
 * from the intent the previous screen started, because Robolectric only records started activities
 * and does not run them. Waits between the steps idle the main looper until the splash finishes,
 * and until the tab's list, if it has one, gets an adapter.
 */
package com.meldebex.android.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): runs the manifest's launcher activity against the stand-in
 * server, follows the app to its main tabs, starts the current tab's content (Robolectric's
 * TabHost does not) and prints what each screen shows. Not part of the test run.
 */
public class StartApp extends StubTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume, so the splash starts loading
		// here, and the first print shows the screen before any reply arrives.
		final Activity splash = Robolectric.buildActivity(first, launch).setup().get();
		print(splash);
		// The splash finishing is the sign that loading is done and the next activity has been
		// started.
		waitFor(new Condition() {
			public boolean met() { return splash.isFinishing(); }
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity tabs = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		print(tabs);
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// The shadow spec gives the current tab's content intent, which is then launched as an
		// activity of its own.
		Intent content = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		final Activity tab = Robolectric.buildActivity(
				Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content).setup().get();
		waitFor(new Condition() {
			public boolean met() {
				AdapterView<?> list = findList(tab.getWindow().getDecorView());
				// A screen with no AdapterView counts as ready at once; otherwise the wait holds
				// until the list has an adapter.
				return list == null || list.getAdapter() != null;
			}
		});
		print(tab);
	}

	/**
	 * Depth-first search that returns the first AdapterView in child order, or null when the tree
	 * has none.
	 */
	static AdapterView<?> findList(View v) {
		if (v instanceof AdapterView)
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView(), "  ");
	}

	static void print(View v, String indent) {
		// Hidden views, whether INVISIBLE or GONE, are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		// An AdapterView with an adapter prints each row built fresh by getView, one "| " step
		// deeper, instead of its attached children, so rows that have not been laid out still
		// appear.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + "| ");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
		}
	}
}
