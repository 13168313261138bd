/*
 * Robolectric tests of the JSON parsers that turn server responses into AFApp, AFAppmix and
 * AFStream objects. Each is fed an inline document written with single quotes, which org.json's
 * parser accepts. The tests cover search filtering under the default preferences, metadata without
 * a description, and a section whose organization object is empty.
 */
package com.norvinex.norvinex.json;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFAppmix;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFStream;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONParsersTest {

	@Test
	public void searchLeavesOutInstalledAndHiddenMatureApps() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Three apps: a plain one, a mature one, and one whose package is this app's own; with the
		// default preferences only the plain one survives. Its 'favorite' of '1' reads as true,
		// and the text 'null' in creator reads as a null.
		String json = "{'apps':[{'id':'1','title':'Plain','packageName':'p.plain','favorite':'1','creator':'null','price':'0.99'},"
				+ "{'id':'2','packageName':'p.mature','mature':1},{'id':'3','packageName':'" + c.getPackageName() + "'}],"
				+ "'appmixes':[{'title':'Mix','id':'m','source':'http://s/','apps':[{'id':'4','packageName':'p.m'}]}],"
				+ "'top_searches':['chess','maps']}";
		JSONSearch s = new JSONSearch(c, json);
		List<AFObject> apps = s.getApps();
		assertEquals(1, apps.size());
		AFApp a = (AFApp) apps.get(0);
		assertEquals("p.plain", a.pname);
		assertTrue(a.favorite);
		assertNull(a.creator);
		assertEquals("0.99", a.price);
		AFAppmix mix = (AFAppmix) s.getAppmixes().get(0);
		assertEquals("http://s/", mix.source);
		assertEquals(1, mix.cells.size());
		assertEquals(Arrays.asList("chess", "maps"), s.getTopSearches());

		// Turning hidemature off lets the mature app through, giving 2; the app's own package is
		// still left out.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("hidemature", false).commit();
		assertEquals(2, new JSONSearch(c, json).getApps().size());
	}

	@Test
	public void metadatasWithoutDescriptionMarkTheAppAbsent() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AFApp app = new AFApp();
		// With description null, the parser keeps a single metadata entry holding the noinfos
		// text, points descPos at it and marks the app as not existing.
		new JSONMetadatas(act, "{'video':'http://vimeo.com/1','description':null}").getMetadatas(app);
		assertEquals(1, app.metadatas.size());
		assertEquals(act.getString(R.string.noinfos), app.metadatas.get(0).data);
		assertEquals(0, app.descPos);
		assertFalse(app.exists);
	}

	@Test
	public void sectionWithAnEmptyOrganizationIsRead() throws Exception {
		AFStream s = new JSONStreams(RuntimeEnvironment.getApplication(), "{'sections':[{'title':'T','id':'s','organization':{}}]}").getNextSection();
		assertEquals("s", s.id);
		assertTrue(s.orga.isEmpty());
	}
}
