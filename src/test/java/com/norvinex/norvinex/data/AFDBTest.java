/*
 * Robolectric tests of the AFDB store. Each test takes the shared instance from getDBSync and
 * releases it afterwards, then writes apps, streams, searches or invites and reads them back.
 * Rules that depend on elapsed time are checked without waiting by age, which opens appsfirev3.db
 * directly and moves a table's stored times into the past.
 */
package com.norvinex.norvinex.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AFDBTest {
	Context c;
	AFDB db;

	@Before
	public void open() {
		c = RuntimeEnvironment.getApplication();
		db = AFDB.getDBSync(c);
	}

	@After
	public void close() {
		AFDB.release();
	}

	/**
	 * Builds an app with the installed version in versionCode and the server's version in
	 * serverVersionCode; the other fields keep their defaults.
	 */
	static AFApp app(String id, String pname, String title, int vcode, int svcode) {
		AFApp a = new AFApp();
		a.id = id;
		a.pname = pname;
		a.title = title;
		a.versionCode = vcode;
		a.serverVersionCode = svcode;
		return a;
	}

	static List<String> pnames(List<AFApp> apps) {
		List<String> l = new ArrayList<String>();
		for (AFApp a : apps) l.add(a.pname);
		return l;
	}

	/**
	 * Subtracts the given number of seconds from the time column of every row in the table,
	 * through a second connection to the same file. The tests pass 3601 for just over an hour and
	 * 61 days' worth for invites.
	 */
	void age(String table, long seconds) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(c.getDatabasePath("appsfirev3.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL("update " + table + " set time = time - ?", new Object[] { seconds });
		d.close();
	}

	@Test
	public void appsAreStoredOncePerPackageAndReadByTitle() {
		db.insertOrUpdateApps(Arrays.asList(app("1", "p.b", "Beta", 3, 0), app("2", "p.a", "Alpha", 1, 0)));
		// A second insert under the same package name updates the stored row instead of adding
		// one, so Beta ends with version 4. getAllApps orders by title, which puts p.a before p.b.
		db.insertOrUpdateApps(Arrays.asList(app("1", "p.b", "Beta", 4, 0)));
		List<AFApp> all = db.getAllApps(c);
		assertEquals(Arrays.asList("p.a", "p.b"), pnames(all));
		assertEquals(4, all.get(1).versionCode);
	}

	@Test
	public void outdatedAppsHaveAHigherServerVersion() {
		db.insertOrUpdateApps(Arrays.asList(app("1", "p.old", "Old", 1, 0), app("2", "p.new", "New", 5, 0),
				app("3", "p.unsynced", "Unsynced", 1, 0)));
		// After the sync, p.old has server version 2 over installed version 1 and counts as
		// outdated. p.new's server version 4 is below its installed 5, and p.unsynced keeps server
		// version 0, so neither is outdated. getOutdated also fills the given list with the
		// package names.
		db.syncMyApps(Arrays.<AFObject>asList(app("1", "p.old", "Old", 1, 2), app("2", "p.new", "New", 5, 4)));
		List<String> out = new ArrayList<String>();
		assertEquals(Arrays.asList("p.old"), pnames(db.getOutdated(c, out)));
		assertEquals(Arrays.asList("p.old"), out);
	}

	@Test
	public void filterRemovesStoredApps() {
		db.insertOrUpdateApps(Arrays.asList(app("1", "p.installed", "I", 1, 0)));
		// Only the candidate that matches the stored app is removed, and the list is changed in
		// place.
		List<AFObject> items = new ArrayList<AFObject>(Arrays.asList(app("1", "p.installed", "I", 0, 0), app("2", "p.other", "O", 0, 0)));
		db.filter(items);
		assertEquals(1, items.size());
		assertEquals("p.other", ((AFApp) items.get(0)).pname);
	}

	@Test
	public void appsAddedSinceTheLastSightAreNew() {
		// The first sighting of stream s reports 0 new apps. After the stream is aged past an
		// hour, B, absent from the earlier sighting, counts as new and gets new_ set while A does
		// not. A further sighting with no additions reports 0.
		assertEquals(0, db.addNewBadges("s", Arrays.<AFObject>asList(app("1", "p.a", "A", 0, 0))));
		age("streams", 3601);
		AFApp seen = app("1", "p.a", "A", 0, 0), added = app("2", "p.b", "B", 0, 0);
		assertEquals(1, db.addNewBadges("s", Arrays.<AFObject>asList(seen, added)));
		assertFalse(seen.new_);
		assertTrue(added.new_);
		age("streams", 3601);
		assertEquals(0, db.addNewBadges("s", Arrays.<AFObject>asList(app("1", "p.a", "A", 0, 0), app("2", "p.b", "B", 0, 0))));
	}

	@Test
	public void severalHundredAppsAreSavedAndRecordedInAStream() {
		List<AFApp> apps = new ArrayList<AFApp>();
		// All 600 apps go in through one call and are read back. The stream records all of them,
		// so adding one more after an hour gives exactly 1 new app.
		for (int i = 0; i < 600; i++) apps.add(app(String.valueOf(i), "p.app" + i, "App " + i, 1, 0));
		db.insertOrUpdateApps(apps);
		assertEquals(600, db.getAllApps(c).size());
		assertEquals(0, db.addNewBadges("mine", new ArrayList<AFObject>(apps)));
		age("streams", 3601);
		apps.add(app("600", "p.app600", "App 600", 1, 0));
		assertEquals(1, db.addNewBadges("mine", new ArrayList<AFObject>(apps)));
	}

	@Test
	public void searchesAreTheTenLatestDistinct() {
		for (int i = 0; i < 12; i++) db.AddSearch("q" + i);
		// q5 is searched again and moves to the front once rather than appearing twice. Of the
		// twelve distinct queries, the two oldest, q0 and q1, fall off the ten-entry list.
		db.AddSearch("q5");
		List<String> s = db.getSearches();
		assertEquals(10, s.size());
		assertEquals(Arrays.asList("q5", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3", "q2"), s);
	}

	@Test
	public void invitesAreForgottenAfterSixtyDays() {
		db.addInvite("old");
		// The first invite is aged by 61 days before the second is added, so only the recent one
		// is still returned.
		age("invites", 61L * 24 * 3600);
		db.addInvite("recent");
		assertEquals(Arrays.asList("recent"), db.getInvited());
	}
}
