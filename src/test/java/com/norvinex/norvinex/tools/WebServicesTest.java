package com.norvinex.norvinex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.json.JSONMetadatas;
import com.norvinex.norvinex.json.JSONSearch;
import com.norvinex.norvinex.json.JSONStreams;
import com.norvinex.server.BackendServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
	private static BackendServer server;
	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("norvinex.server", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("norvinex.server");
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	private static String titles(List<AFObject> items) {
		List<String> titles = new ArrayList<String>();
		for (AFObject o : items) {
			titles.add(o.title);
		}
		return titles.toString();
	}

	@Test
	public void searchMatchesTheTermAndKeepsThePriceFilter() throws Exception {
		JSONSearch search = WebServices.getSearch(activity, "brightleaf labs", "full", 1);
		assertEquals("[Leaf Tasks, Pocket Budget]", titles(search.getApps()));
		assertEquals("[Get things done]", titles(search.getAppmixes()));
		assertTrue(search.getTopSearches().contains("brightleaf labs"));
	}

	@Test
	public void aFavouriteComesBackInTheFavoritesStream() throws Exception {
		WebServices.setFavoriteFlag(activity, "app", "1003", true);
		List<AFObject> items = WebServices.getStream(activity, "favorites", null).getItemsContent(false, false);
		assertEquals("[Sky Racer]", titles(items));
		assertTrue(((AFApp) items.get(0)).favorite);
	}

	@Test
	public void aSyncedAppComesBackInMyAppsWithTheServerVersionCode() throws Exception {
		AFApp app = new AFApp();
		app.pname = "com.pixelforge.skyracer";
		app.title = "Sky Racer";
		app.versionCode = 25;
		app.status = AFApp.STATUS.NEW;
		List<AFApp> apps = new ArrayList<AFApp>();
		apps.add(app);
		WebServices.sync(activity, apps, AFDB.getDBSync(activity));
		AFDB.release();
		assertEquals(AFApp.STATUS.NORMAL, app.status);

		AFApp mine = (AFApp) WebServices.getStream(activity, "myapps", "").getItemsContent(false, true).get(0);
		assertEquals("com.pixelforge.skyracer", mine.pname);
		assertEquals(30, mine.serverVersionCode);
	}

	@Test
	public void doClickReturnsTheFinalUrlOfTheRedirect() {
		assertEquals("http://play.google.com/store/apps/details?id=com.pixelforge.skyracer",
				WebServices.doClick(activity, "1003", "home"));
	}

	@Test
	public void streamsGiveTheSectionsOfEachTab() throws Exception {
		JSONStreams js = WebServices.getStreams(activity);
		Map<String, AFStream> sections = new HashMap<String, AFStream>();
		AFStream s;
		while ((s = js.getNextSection()) != null) {
			sections.put(s.id, s);
		}
		assertEquals("United States", js.getCountryName());
		assertEquals(1, sections.get("newest").orga.get("home").def);
		assertTrue(sections.get("movable").local);
		assertEquals("en", sections.get("country").param);
		assertTrue(sections.containsKey("cta-facebook"));
		assertTrue(!sections.containsKey("friends-facebook"));
	}

	@Test
	public void metadatasGiveVideoDescriptionAndScreenshots() throws Exception {
		JSONMetadatas m = WebServices.getMetadatas(activity, "com.brightleaf.notes");
		AFApp app = m.buildApp(false);
		m.getMetadatas(app);
		assertEquals("Leaf Notes", app.title);
		assertEquals(5, app.metadatas.size());
		assertEquals(1, app.descPos);
	}

	@Test
	public void thePushTokenIsAcknowledged() {
		assertEquals("ACK", WebServices.sendPushToken(activity, "token-1"));
	}

	@Test
	public void facebookSignInCreatesTheAccountThenFindsIt() throws Exception {
		AFNorvinex af = AFNorvinex.getAF(activity);
		assertNotNull(af.updateAFToken());
		String afuid = af.getUserIDFromFacebook("fb-42", "token");
		assertNotNull(afuid);
		assertEquals(afuid, af.getUserIDFromFacebook("fb-42", "token"));
		assertEquals(afuid, af.getAFUID());
		assertTrue(af.openPreferences().getString("avatarURL").endsWith("avatar_" + afuid + ".png"));
	}

	@Test(expected = JSONException.class)
	public void aBackendThatIsDownGivesAJsonException() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("norvinex.server", "http://127.0.0.1:" + port + "/");
		try {
			WebServices.getSearch(activity, "leaf", "full", 0);
		} finally {
			System.setProperty("norvinex.server", server.baseUrl());
		}
	}
}
