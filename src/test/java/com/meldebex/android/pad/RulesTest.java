package com.meldebex.android.pad;

import static org.junit.Assert.*;

import com.meldebex.android.pad.datamanagers.MBrandManager;
import com.meldebex.android.pad.elements.EditorComments;
import com.meldebex.android.pad.elements.SeriesDetail;
import com.meldebex.android.pad.elements.SeriesFuelConsumption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Parsing rules the screens rest on, for replies the stand-in server does not send. */
public class RulesTest extends StubTestBase {

	@Test
	public void brandGroupsAreFoundUnderLowerCaseLettersAndBadBrandsSkipped() throws Exception {
		MBrandManager m = new MBrandManager();
		m.parseMainPage("{\"b\":[{\"logoid\":7,\"logoname\":\"别克\",\"imgurl\":\"\",\"alfa\":\"b\"},"
				+ "{\"logoid\":8,\"logoname\":\"无字母\",\"imgurl\":\"\",\"alfa\":\"\"}],"
				+ "\"A\":[{\"logoid\":9,\"logoname\":\"阿尔法\",\"imgurl\":\"\",\"alfa\":\"A\"}]}");
		assertEquals(2, m.brandOrderPage.size());
		assertEquals("阿尔法", m.brandOrderPage.get(0).mName);
		assertEquals('b', m.brandOrderPage.get(1).mAlpha);
	}

	@Test
	public void scoresDisplacementsAndEditorTextFollowTheirRules() throws Exception {
		assertEquals("-", SeriesDetail.getScoreString(RuntimeEnvironment.getApplication(), -1));
		assertEquals("1.8L排量", new SeriesFuelConsumption.SingleFuelSet("1798").mVol);
		assertEquals("", new SeriesFuelConsumption.SingleFuelSet("unknown").mVol);

		EditorComments e = new EditorComments();
		e.fillDataFromJSON(new JSONObject("{\"goodcomment\":\"省油<br />耐用\"}"));
		assertEquals("省油耐用", e.mGood.mStr);
		assertTrue(e.hasContent());
		e.fillDataFromJSON(new JSONObject("{\"goodcomment\":\"好\",\"badcomment\":\"\"}"));
		assertFalse(e.hasContent());
	}
}
