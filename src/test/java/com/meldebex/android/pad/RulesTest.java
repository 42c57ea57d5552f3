/*
 * Unit tests pin parsing and selection rules by calling the data classes directly, with no screen:
 * brand grouping in MBrandManager, score and displacement text, EditorComments content checks, and
 * which cached location fix FBMLocationManager hands to a new user. Inputs are built inline as
 * JSON strings or set through Robolectric's LocationManager shadow.
 */
package com.meldebex.android.pad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.meldebex.android.pad.datamanagers.FBMLocationManager;
import com.meldebex.android.pad.datamanagers.MBrandManager;
import com.meldebex.android.pad.elements.EditorComments;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SeriesFuelConsumption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Parsing rules the screens rest on, for replies the stand-in server does not send. */
public class RulesTest extends StubTestBase {

	@Test
	public void brandGroupsAreFoundUnderLowerCaseLettersAndBadBrandsSkipped() throws Exception {
		MBrandManager m = new MBrandManager();
		// Brands come from both the lower-case group b and the upper-case group A. The brand with
		// an empty alfa is dropped.
		m.parseMainPage("{\"b\":[{\"logoid\":7,\"logoname\":\"别克\",\"imgurl\":\"\",\"alfa\":\"b\"},"
				+ "{\"logoid\":8,\"logoname\":\"无字母\",\"imgurl\":\"\",\"alfa\":\"\"}],"
				+ "\"A\":[{\"logoid\":9,\"logoname\":\"阿尔法\",\"imgurl\":\"\",\"alfa\":\"A\"}]}");
		// Two brands remain. 阿尔法 comes first even though it appears last in the JSON, and 别克 keeps
		// its letter as the char 'b'.
		assertEquals(2, m.brandOrderPage.size());
		assertEquals("阿尔法", m.brandOrderPage.get(0).mName);
		assertEquals('b', m.brandOrderPage.get(1).mAlpha);
	}

	@Test
	public void scoresDisplacementsAndEditorTextFollowTheirRules() throws Exception {
		// A negative score prints as a dash. The displacement 1798 becomes 1.8L followed by 排量,
		// and a non-numeric value gives empty text.
		assertEquals("-", SeriesDetail.getScoreString(RuntimeEnvironment.getApplication(), -1));
		assertEquals("1.8L排量", new SeriesFuelConsumption.SingleFuelSet("1798").mVol);
		assertEquals("", new SeriesFuelConsumption.SingleFuelSet("unknown").mVol);

		EditorComments e = new EditorComments();
		e.fillDataFromJSON(new JSONObject("{\"goodcomment\":\"省油<br />耐用\"}"));
		// The <br /> tag is removed from the good comment.
		assertEquals("省油耐用", e.mGood.mStr);
		assertTrue(e.hasContent());
		// An empty badcomment makes hasContent false even though goodcomment is set.
		e.fillDataFromJSON(new JSONObject("{\"goodcomment\":\"好\",\"badcomment\":\"\"}"));
		assertFalse(e.hasContent());
	}

	private static Location fix(String provider, long time) {
		Location l = new Location(provider);
		l.setTime(time);
		return l;
	}

	/** Registers a new user on a new location manager and returns the cached fixes it is given. */
	private static List<Location> cachedFixes() {
		final List<Location> got = new ArrayList<Location>();
		new FBMLocationManager().registerLocationUser(RuntimeEnvironment.getApplication(), new FBMLocationManager.FBILocationListener() {
			public void OnLocationError(int errorCode) {}
			public void OnLocationChanged(Location location) {}
			// Only OnOldLocation is recorded, so the list holds the cached fixes delivered before
			// registerLocationUser returns.
			public void OnOldLocation(long fixTime, Location oldLocation) { got.add(oldLocation); }
		}, 0);
		return got;
	}

	@Test
	public void aNewLocationUserGetsTheNewerCachedFix() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A GPS fix at time 2000 on its own is returned. A newer network fix at 3000 then replaces
		// it, and it is still returned after GPS is disabled.
		Location gps = fix(LocationManager.GPS_PROVIDER, 2000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		assertEquals(Arrays.asList(gps), cachedFixes());
		Location network = fix(LocationManager.NETWORK_PROVIDER, 3000);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		assertEquals(Arrays.asList(network), cachedFixes());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(Arrays.asList(network), cachedFixes());
	}
}
