/*
 * Robolectric tests of the SDK's rules without a server: how custom filters compare stored values,
 * how notifications compare, how type limits group notifications, and how expired ones are dropped
 * when stored. shows wraps filter JSON in a notification and asks the filter manager whether to
 * display it, and n writes one notification's JSON.
 */
package com.norvinex.appbooster.jar;

import android.content.Context;

import com.norvinex.appbooster.jar.tools.af_ArrayList;
import com.norvinex.appbooster.jar.tools.af_JSONNotifications;
import com.norvinex.appbooster.jar.tools.af_ListTypeLimits;
import com.norvinex.appbooster.jar.tools.af_Notification;
import com.norvinex.appbooster.jar.tools.af_db;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	private final Context c = RuntimeEnvironment.getApplication();

	private static boolean shows(String filters) throws Exception {
		final af_Notification n = new af_Notification();
		// The arguments go inside a filters array, so shows("{\"level\":5}") parses
		// {"filters":[{"level":5}]}.
		n.filters = af_CustomFilterManager.getInstance().getFiltersFromJSON(new JSONObject("{\"filters\":[" + filters + "]}"));
		return af_CustomFilterManager.getInstance().displayNotification(n);
	}

	private static String n(int id, int type, int priority, long expiry) {
		return "{\"id\":" + id + ",\"type\":" + type + ",\"priority\":" + priority + ",\"title\":\"t\",\"content\":\"c\","
				+ "\"release_date\":" + id + ",\"expiration_date\":" + expiry + "}";
	}

	@Test
	public void filterOperatorsByType() throws Exception {
		final af_CustomFilterManager f = af_CustomFilterManager.getInstance();
		// Stored values are the number Level 5, the string store Google and the list groups beta
		// and fans.
		f.put("Level", 5);
		f.put("store", "Google");
		f.put("groups", Arrays.asList("beta", "fans"));
		// Keys match whatever their case: 5 < 6 passes, 5 < 5 fails, 5 >= 5 passes, and with no op
		// 5.0 equals 5.
		assertTrue(shows("{\"op\":\"lt\",\"level\":6}"));
		assertFalse(shows("{\"op\":\"lt\",\"level\":5}"));
		assertTrue(shows("{\"op\":\"ge\",\"LEVEL\":5}"));
		assertTrue(shows("{\"level\":5.0}"));
		// Strings compare without case, and lt on a string fails.
		assertTrue(shows("{\"store\":\"google\"}"));
		assertFalse(shows("{\"op\":\"ne\",\"store\":\"GOOGLE\"}"));
		assertFalse(shows("{\"op\":\"lt\",\"store\":\"google\"}"));
		// With no op a list filter passes when any of its values is in the stored list, ignoring
		// case; !in with beta and eq with beta alone both fail.
		assertTrue(shows("{\"groups\":[\"FANS\",\"x\"]}"));
		assertFalse(shows("{\"op\":\"!in\",\"groups\":[\"beta\"]}"));
		assertFalse(shows("{\"op\":\"eq\",\"groups\":[\"beta\"]}"));
		// A key with no stored value fails, and every filter must pass: store matches here but
		// level > 5 does not.
		assertFalse(shows("{\"country\":\"fr\"}"));
		assertFalse(shows("{\"store\":\"google\"},{\"op\":\"gt\",\"level\":5}"));
		// A value of the wrong type fails, as with a number against a string or a list or "5"
		// against 5, but ne with a string against the list passes.
		assertFalse(shows("{\"op\":\"gt\",\"store\":1}"));
		assertFalse(shows("{\"op\":\"le\",\"groups\":3}"));
		assertFalse(shows("{\"level\":\"5\"}"));
		assertTrue(shows("{\"op\":\"ne\",\"groups\":\"x\"}"));
	}

	@Test
	public void notificationsOfEqualRankCompareEqual() {
		final af_Notification a = new af_Notification(), b = new af_Notification();
		a.release_date = b.release_date = 7L;
		// Two notifications with only the same release date set compare as 0, as does one compared
		// with itself.
		assertEquals(0, a.compareTo(b));
		assertEquals(0, a.compareTo(a));
	}

	@Test
	public void typeLimitsKeepTheBestAndDropShortTypes() throws Exception {
		final af_db db = af_db.getDBSync(c);
		try {
			// Type 1 may keep at most one notification, type 2 needs at least two, and type 3 has
			// no limit.
			final af_JSONNotifications json = new af_JSONNotifications("{\"setTypeLimits\":[{\"id\":1,\"max\":1},{\"id\":2,\"min\":2}],"
					+ "\"notifications\":[" + n(1, 1, 3, 0) + "," + n(2, 1, 1, 0) + "," + n(3, 2, 2, 0) + "," + n(4, 3, 2, 0) + "," + n(5, 3, 2, 0) + "]}");
			final af_ArrayList groups = json.getTypeLimits(c).group(json.getNotifications(c, db));
			// Of ids 1 and 2 in type 1 only id 2 stays; type 2 is dropped because it has one
			// notification against a minimum of 2, and type 3 keeps both.
			assertEquals(1, groups.get(1).size());
			assertEquals(Integer.valueOf(2), groups.get(1).get(0).id);
			assertNull(groups.get(2));
			assertEquals(2, groups.get(3).size());
			// Even an empty JSON object yields two type limits.
			assertEquals(2, new af_JSONNotifications("{}").getTypeLimits(c).size());
		} finally {
			af_db.release();
		}
	}

	@Test
	public void expiredNotificationsAreDroppedOnLoad() throws Exception {
		// Expiry dates are in seconds since the epoch.
		final long now = System.currentTimeMillis() / 1000;
		final af_db db = af_db.getDBSync(c);
		try {
			final af_JSONNotifications json = new af_JSONNotifications("{\"notifications\":["
					+ n(1, 2, 2, now - 10) + "," + n(2, 2, 2, now + 1000) + "," + n(3, 2, 2, 0) + "]}");
			db.updateBatch(new af_ListTypeLimits().group(json.getNotifications(c, db)));
			// Only id 1 is dropped, so 0 means no expiry; with the same type and priority, id 3
			// (release 3) comes before id 2 (release 2).
			assertEquals(Arrays.asList(3, 2), Arrays.asList(db.getNotifications(c, false).get(0).id, db.getNotifications(c, false).get(1).id));
			assertEquals(2, db.getNotifications(c, false).size());
		} finally {
			af_db.release();
		}
	}
}
