/*
 * Stores the app catalogue, each stream's seen-app history, recent searches and invite ids in one
 * SQLite database, shared as a reference-counted singleton. Each app row keeps the app's full Gson
 * JSON. It also copies a few fields (pname key, title, install time, vcode, svcode, movableOnSD)
 * into columns that the queries filter and sort on. Reads rebuild an AFApp from the JSON and load
 * its icon, and some reads then overwrite versionCode from vcode. Most SQL is built by string
 * concatenation, with names and JSON quoted by escape. Callers pair each getDBSync with a release,
 * and the database closes when the count returns to zero.
 */
package com.norvinex.norvinex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AFDB {
	private final static String TAG = "AFDB";
	/**
	 * Changing the name would open a new, empty database; raising the version makes
	 * SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private final static String NORVINEX_DB_NAME = "appsfirev3.db";
	private final static int NORVINEX_DB_VERSION = 2;
	/**
	 * Rows written by one union statement; SQLite takes at most 500 selects in a compound statement.
	 */
	private final static int UNION_BATCH = 100;

	/**
	 * Shared instance, guarded by the class lock through the synchronized static methods.
	 */
	private static AFDB _this = null;
	private SQLiteDatabase mDatabase;

	private Gson mGson = new Gson();
	private NorviNexDbHelper mHelper;

	/**
	 * Opens the database, creating or upgrading it if needed, when the instance is built; only the
	 * first caller's Context reaches the helper, and later callers' Contexts are ignored.
	 */
	private AFDB(Context c) {
		mHelper = new NorviNexDbHelper(c);
		mDatabase = mHelper.getWritableDatabase();
	}

	/**
	 * Number of getDBSync calls not yet matched by release.
	 */
	private static int count = 0;

	/**
	 * Creates the instance on first use and counts every call, even when the instance already
	 * exists; for example, two getDBSync calls need two release calls before the database closes.
	 */
	public static synchronized AFDB getDBSync(Context c) {
		if (_this == null)
			_this = new AFDB(c);
		++count;
		return _this;
	}

	/**
	 * Closes only when the count drops to exactly zero, then clears the instance so the next
	 * getDBSync reopens the database; a close failure is logged and the instance is still dropped.
	 */
	public static synchronized void release() {
		--count;
		if (count == 0 && _this != null) {
			try {
				_this.mDatabase.close();
			} catch (SQLiteException e) {
				Log.e(TAG, "", e);
			}
			_this = null;
		}
	}

	/**
	 * The string must be JSON describing an AFApp; the icon is loaded with the given Context
	 * before the app is returned.
	 */
	private AFApp buildAppFromGson(Context c, String s) {
		AFApp app = mGson.fromJson(s, AFApp.class);
		app.loadIcon(c);
		return app;
	}

	/**
	 * Wraps the value in single quotes and doubles any embedded quote, e.g. O'Neil becomes
	 * 'O''Neil', ready to splice into SQL.
	 */
	private String escape(String s) {
		return DatabaseUtils.sqlEscapeString(s);
	}

	/**
	 * Writes the apps in one statement per UNION_BATCH apps. Rows are keyed on the pname primary
	 * key, so an existing row is replaced rather than duplicated. svcode is not listed, so a
	 * replaced row gets it null. An empty list does nothing.
	 */
	public void insertOrUpdateApps(List<AFApp> apps) {
		// With 250 apps this runs three statements, covering indexes 0-99, 100-199 and 200-249.
		for (int from = 0; from < apps.size(); from += UNION_BATCH) {
			StringBuilder sb = new StringBuilder(
					"insert or replace into apps (appid, pname,title, firstInstallTime, status, movableOnSD, vcode, json) ");
			boolean first = true;
			for (AFApp app : apps.subList(from, Math.min(from + UNION_BATCH, apps.size()))) {
				if (first) {
					// Only the first select names its columns; later union rows supply values by
					// position, so both branches must keep the insert list's column order. Install
					// time, status, movability and version are written as quoted text, which
					// SQLite stores as a number in an INTEGER column when the text looks numeric.
					sb.append("select ").append(app.id)
							.append(" as appid,").append(escape(app.pname))
							.append(" as pname,").append(escape(app.title))
							.append(" as title,'").append(app.firstInstallTime)
							.append("' as firstInstallTime,'").append(app.status)
							.append("' as status,'").append(app.movableOnSD)
							.append("' as movableOnSD,'")
							.append(app.versionCode)
							.append("' as vcode,").append(escape(mGson.toJson(app)))
							.append(" as json ");
					first = false;
				} else {
					// "union" drops rows that are fully identical, so an app listed twice in one
					// batch is written once.
					sb.append("union select ").append(app.id).append(",")
							.append(escape(app.pname)).append(",")
							.append(escape(app.title)).append(",'")
							.append(app.firstInstallTime).append("','")
							.append(app.status).append("','")
							.append(app.movableOnSD).append("','")
							.append(app.versionCode).append("',")
							.append(escape(mGson.toJson(app))).append(" ");
				}
			}
			mDatabase.execSQL(sb.toString());
		}
	}

	/**
	 * Touches only existing rows: json and svcode are rewritten for the row with the same pname,
	 * and an app with no row updates nothing. Every item must be an AFApp, or the cast throws.
	 */
	public void syncMyApps(List<AFObject> items) {
		for (AFObject oapp : items) {
			AFApp app = (AFApp) oapp;
			ContentValues cv = new ContentValues();
			cv.put("json", mGson.toJson(app));
			cv.put("svcode", app.serverVersionCode);
			mDatabase.update("apps", cv,
					String.format("pname=%s", escape(app.pname)), null);
		}
	}

	/**
	 * Mutates the caller's list. DEL apps are deleted from the table and removed from the list,
	 * NEW and UPD become NORMAL, and other statuses stay as they are. The remaining apps are then
	 * written back, and deleting first keeps removed apps out of that rewrite.
	 */
	public void setToNormal(List<AFApp> apps) {
		Iterator<AFApp> it = apps.iterator();
		while (it.hasNext()) {
			AFApp app = it.next();
			switch (app.status) {
			case DEL: {
				mDatabase.delete("apps",
						String.format("pname=%s", escape(app.pname)), null);
				it.remove();
			}
				break;
			case NEW:
			case UPD:
				app.status = AFApp.STATUS.NORMAL;
				break;
			}
		}
		insertOrUpdateApps(apps);
	}

	/**
	 * Returns null when no row has this pname; a found app comes back marked DEL.
	 */
	public AFApp getAppFromPname(Context c, String pname) {
		AFApp app = null;
		Cursor cursor = mDatabase
				.query("apps", new String[] { "json" }, String.format(
						"pname=%s", escape(pname)), null, null, null, null,
						null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				app = buildAppFromGson(c, cursor.getString(0));
				app.status = AFApp.STATUS.DEL;
			}
			cursor.close();
		}
		return app;
	}

	/**
	 * Returns rows whose pname is in the list, sorted by title; an empty or all-null list becomes
	 * IN (''), which matches only a row with an empty pname.
	 */
	public List<AFApp> getAppsFromPnames(Context c, List<String> pnames) {
		List<AFApp> apps = new ArrayList<AFApp>();
		Cursor cursor = mDatabase.query("apps",
				new String[] { "json" }, getAppsPnamesJoiner(pnames, true),
				null, null, null, "title ASC", null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				apps.add(buildAppFromGson(c, cursor.getString(0)));
				cursor.moveToNext();
			}
			cursor.close();
			return apps;
		}

		return apps;
	}

	/**
	 * Complement of getAppsFromPnames: an empty list gives NOT IN (''), which returns every row
	 * except one with an empty pname.
	 */
	public List<AFApp> getAppsExceptPnames(Context c, List<String> pnames) {
		List<AFApp> apps = new ArrayList<AFApp>();
		Cursor cursor = mDatabase.query("apps",
				new String[] { "json" }, getAppsPnamesJoiner(pnames, false),
				null, null, null, "title ASC", null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				apps.add(buildAppFromGson(c, cursor.getString(0)));
				cursor.moveToNext();
			}
			cursor.close();
			return apps;
		}

		return apps;
	}

	/**
	 * Builds pname [NOT] IN (...) from the escaped non-null names; for example, [a, null, b] gives
	 * pname IN ('a','b'). addSeparator also records whether any name was written, and if none was,
	 * '' is added so the clause is never IN ().
	 */
	private String getAppsPnamesJoiner(List<String> pnames, boolean in) {
		StringBuilder selection = new StringBuilder("pname ");
		if (!in)
			selection.append("NOT ");
		selection.append("IN (");
		boolean addSeparator = false;
		for (String pname : pnames) {
			if (pname != null) {
				if (addSeparator) {
					selection.append(",");
				} else {
					addSeparator = true;
				}
				selection.append(escape(pname));
			}
		}
		if (!addSeparator)
			selection.append("''");
		selection.append(")");

		return selection.toString();
	}

	/**
	 * Returns the ten apps with the latest firstInstallTime, excluding this application's own
	 * package, with versionCode taken from the vcode column. Each returned pname is appended to
	 * alreadyAddedPnames when that list is given. An IllegalStateException is logged, and the apps
	 * read up to that point are returned.
	 */
	public List<AFApp> getLastAdded(Context c, List<String> alreadyAddedPnames) {
		List<AFApp> apps = new ArrayList<AFApp>();
		try {
			Cursor cursor = mDatabase.query("apps", new String[] { "json",
					"pname", "vcode" },
					String.format("pname != %s", escape(c.getPackageName())),
					null, null, null, "firstInstallTime DESC", "10");

			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					AFApp app = buildAppFromGson(c, cursor.getString(0));
					app.versionCode = cursor.getInt(2);
					apps.add(app);
					if (alreadyAddedPnames != null)
						alreadyAddedPnames.add(cursor.getString(1));
					cursor.moveToNext();
				}
				cursor.close();
				return apps;
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "", e);
		}

		return apps;
	}

	/**
	 * Returns apps whose movableOnSD column equals 1, sorted by title, and records their pnames in
	 * the same way as getLastAdded.
	 */
	public List<AFApp> getMovabled(Context c, List<String> alreadyAddedPnames) {
		List<AFApp> apps = new ArrayList<AFApp>();
		Cursor cursor = mDatabase.query("apps", new String[] { "json", "pname" },
			"movableOnSD = 1", null, null, null, "title ASC", null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				apps.add(buildAppFromGson(c, cursor.getString(0)));
				if (alreadyAddedPnames != null)
					alreadyAddedPnames.add(cursor.getString(1));
				cursor.moveToNext();
			}
			cursor.close();
			return apps;
		}

		return apps;
	}

	/**
	 * Returns apps whose stored vcode is below the server's svcode, with both positive; vcode 5
	 * with svcode 7 qualifies, while a row with a null svcode never matches, because comparisons
	 * with NULL are not true.
	 */
	public List<AFApp> getOutdated(Context c, List<String> alreadyAddedPnames) {
		List<AFApp> apps = new ArrayList<AFApp>();
		Cursor cursor = mDatabase.query("apps", new String[] { "json", "pname", "vcode" },
			"vcode > 0 AND svcode > 0 AND  vcode < svcode", null, null, null, "title ASC", null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AFApp app = buildAppFromGson(c, cursor.getString(0));
				app.versionCode = cursor.getInt(2);
				apps.add(app);
				if (alreadyAddedPnames != null)
					alreadyAddedPnames.add(cursor.getString(1));
				cursor.moveToNext();
			}
			cursor.close();
			return apps;
		}

		return apps;
	}

	/**
	 * Decodes like buildAppFromGson, but sets versionCode from vcode before the icon loads.
	 */
	public List<AFApp> getAllApps(Context c) {
		List<AFApp> apps = new ArrayList<AFApp>();
		Cursor cursor = mDatabase.query("apps", new String[] { "json",
				"vcode" }, null, null, null, null, "title ASC", null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AFApp app = mGson.fromJson(cursor.getString(0), AFApp.class);
				app.versionCode = cursor.getInt(1);
				app.loadIcon(c);
				apps.add(app);
				cursor.moveToNext();
			}
			cursor.close();
			return apps;
		}

		return apps;
	}

	/**
	 * Removes from the given list every app whose pname already has a row, reading all pnames
	 * once; contains then scans that list once per item. Each element must be an AFApp.
	 */
	public void filter(List<AFObject> apps) {
		Iterator<AFObject> i = apps.iterator();
		List<String> alls = getAllPnames();
		while (i.hasNext()) {
			AFApp a = (AFApp) i.next();
			if (alls.contains(a.pname))
				i.remove();
		}
	}

	/**
	 * Compares this stream's apps with those recorded over an hour earlier (times in epoch
	 * seconds), flags unseen AFApp items as new_ and returns how many were flagged. Nothing is
	 * flagged when no older record exists, so a first load shows no badges, and neither does a
	 * reload within the hour: saved at t=10000 and reloaded at t=12000, the cutoff is 8400, and
	 * 10000 is not older. Non-AFApp items are never recorded.
	 */
	public int addNewBadges(String id, List<AFObject> apps) {
		long currentTimestamp = System.currentTimeMillis() / 1000;
		int nb_new = 0;
		List<AFObject> appstoinsert = new ArrayList<AFObject>();
		List<String> prevs = getPreviousAppsinStream(id, currentTimestamp - 3600);
		for (AFObject app : apps) {
			if (!prevs.contains(app.id)) {
				if (app instanceof AFApp) {
					if (prevs.size() > 0) {
						((AFApp) app).new_ = true;
						++nb_new;
					}
					appstoinsert.add(app);
				}
			} else if (app instanceof AFApp) {
				// Seen before: recorded again, since the stream's rows were all wiped.
				appstoinsert.add(app);
			}
		}
		setAppsinStream(id, appstoinsert, currentTimestamp);
		return nb_new;
	}

	/**
	 * Reads the appids recorded for this stream before the given time, then deletes all of the
	 * stream's rows, newer ones included, so the caller must write the current set back
	 * afterwards.
	 */
	private List<String> getPreviousAppsinStream(String id, long time) {
		ArrayList<String> appids = new ArrayList<String>();
		Cursor cursor = mDatabase.rawQuery(String.format(
				"select appid from streams where id = %s and time < %d",
				escape(id), time), null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				appids.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
		}
		mDatabase.delete("streams", String.format("id = %s", escape(id)), null);
		return appids;
	}

	/**
	 * Returns every pname in the apps table, in no set order.
	 */
	private List<String> getAllPnames() {
		ArrayList<String> pnames = new ArrayList<String>();
		Cursor cursor = mDatabase.rawQuery("select pname from apps", null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				pnames.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
			return pnames;
		}
		return pnames;
	}

	/**
	 * Records each item's id under the stream id with one shared timestamp, batched like
	 * insertOrUpdateApps; union drops an id repeated within a batch. An empty list writes nothing,
	 * so the stream is left with no rows.
	 */
	private void setAppsinStream(String id, List<AFObject> apps, long time) {
		if (apps.size() > 0) {
			for (int from = 0; from < apps.size(); from += UNION_BATCH) {
				StringBuilder sb = new StringBuilder(
						"insert into streams (id, appid, time) ");
				boolean first = true;
				for (AFObject app : apps.subList(from, Math.min(from + UNION_BATCH, apps.size()))) {
					if (first) {
						sb.append("select ").append(escape(id)).append(" as id,")
								.append(escape(app.id)).append(" as appid, ").append(time)
								.append(" as time");
						first = false;
					} else {
						sb.append(" union select ").append(escape(id)).append(",")
								.append(escape(app.id)).append(", ").append(time);
					}
				}
				mDatabase.execSQL(sb.toString());
			}
		} else {
			Log.w(TAG, "empty " + id);
		}
	}

	/**
	 * Appends a row for each call; repeated queries are kept and only collapsed when getSearches
	 * reads them.
	 */
	public void AddSearch(String query) {
		ContentValues cvAdd = new ContentValues();
		cvAdd.put("query", query);
		mDatabase.insert("searches", "_id", cvAdd);
	}

	/**
	 * Returns up to ten distinct past queries, newest first by _id.
	 */
	public List<String> getSearches() {
		List<String> queries = new ArrayList<String>();
		Cursor cursor = mDatabase
				.rawQuery(
						"select distinct query from searches order by _id DESC LIMIT 10",
						null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				queries.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
			return queries;
		}
		return queries;
	}

	/**
	 * Stores the id with the current time in seconds; the same id can be stored more than once.
	 */
	public void addInvite(String fbuid) {
		long currentTimestamp = System.currentTimeMillis() / 1000;
		ContentValues cvAdd = new ContentValues();
		cvAdd.put("fbuid", fbuid);
		cvAdd.put("time", currentTimestamp);
		mDatabase.insert("invites", "_id", cvAdd);
	}

	/**
	 * Prunes before reading, so every call also shrinks the table. The cutoff is now minus 60 *
	 * 3600 * 24 = 5,184,000 seconds; with now = 6,000,000 it is 816,000.
	 */
	public List<String> getInvited() {
		long currentTimestamp = System.currentTimeMillis() / 1000;
		ArrayList<String> fbuids = new ArrayList<String>();
		// invites older than 60 days are forgotten
		mDatabase.delete("invites", "time < " + (currentTimestamp - 60 * 3600
				* 24), null);
		// The condition 1 is always true, so every remaining invite is read.
		Cursor cursor = mDatabase.rawQuery(
				"select fbuid from invites where 1", null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				fbuids.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
			return fbuids;
		}
		return fbuids;
	}

	/**
	 * Creates all four tables on first open of a new database.
	 */
	class NorviNexDbHelper extends SQLiteOpenHelper {
		public NorviNexDbHelper(Context context) {
			super(context, NORVINEX_DB_NAME, null, NORVINEX_DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(REQ_DB_CREATE_STREAMS);
			db.execSQL(REQ_DB_CREATE_SEARCHES);
			db.execSQL(REQ_DB_CREATE_APPS2);
			db.execSQL(REQ_DB_CREATE_INVITES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version-1 database is migrated: the apps table is dropped and rebuilt with
			// the current schema, losing its rows, while streams, searches and invites are kept.
			// Any other old version changes nothing.
			if (oldVersion == 1) {
				db.execSQL("drop table apps");
				db.execSQL(REQ_DB_CREATE_APPS2);
			}
		}

		/**
		 * pname is the primary key that insert or replace and the pname= lookups rely on; json
		 * holds the whole app, and the other columns copy fields for filtering and sorting.
		 */
		private final String REQ_DB_CREATE_APPS2 = "create table apps "
				+ "(appid integer, pname text primary key, "
				+ "title text, firstInstallTime INTEGER, status INTEGER, movableOnSD INTEGER, vcode INTEGER, svcode INTEGER, json text);";

		/**
		 * No unique constraint, so one stream and appid can appear in several rows.
		 */
		private final String REQ_DB_CREATE_STREAMS = "create table streams "
				+ "(_id integer primary key autoincrement,"
				+ "id text, appid text, time  INTEGER);";

		private final String REQ_DB_CREATE_SEARCHES = "create table searches "
				+ "(_id integer primary key autoincrement,"
				+ "query text);";

		private final String REQ_DB_CREATE_INVITES = "create table invites "
				+ "(_id integer primary key autoincrement,"
				+ "fbuid text, time INTEGER);";
	}
}
