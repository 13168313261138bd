/*
 * Stores notifications and user events in a local SQLite database, shared as one reference-counted
 * instance. getDBSync opens the database or reuses the open one and counts the caller; each call
 * must be matched by release, which closes the database when the count returns to zero.
 * Notifications are stored as their raw JSON metadata plus mutable columns (read, priority,
 * printCount, lastPrinted). Reading them deletes expired rows first, then rebuilds each object by
 * parsing that JSON again. Events are appended to a second table and read back or cleared in bulk,
 * while the two AsyncTasks write off the main thread and release their reference when done.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.norvinex.appbooster.jar.af_NotificationsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class af_db {
	private static final String TAG = "af_db";
	
	private static final String APPBOOSTER_DB_NAME = "appbooster.db";
	private static final int APPBOOSTER_DB_VERSION = 1;
	
	private static af_db sThis = null;
	/**
	 * Number of callers holding the instance from getDBSync that have not yet called release.
	 */
	private static int sCount = 0;
	private final SQLiteDatabase mDatabase;
	private final af_DbHelper mHelper;
	
	public static synchronized af_db getDBSync(Context c){
		if(sThis == null) {
			sThis = new af_db(c);
		}
		sCount++;
		return sThis;
	}
	
	/**
	 * Closing only at zero keeps the connection open while any other holder still uses it. A close
	 * failure is logged and the instance is dropped anyway, so the next getDBSync opens a fresh
	 * one.
	 */
	public static synchronized void release(){
		sCount--;
		if(sCount == 0 && sThis != null) {
			try {
				sThis.mDatabase.close();
			} catch(RuntimeException e) {
				Log.e(TAG, "", e);
			}
			sThis = null;
		}
	}
	
	private static final String DB_NOTIF_TABLE = "af_notifications";
	
	private static final String DB_EVENTS_TABLE = "af_events";
	/**
	 * One row of the events table; event is stored as text but read back as an int.
	 */
	class af_event {
		String id;
		int event;
		long timestamp;
		String target_appid;
		
		public af_event(String id, int event, long timestamp, String target_appid) {
			this.id = id;
			this.event = event;
			this.timestamp = timestamp;
			this.target_appid = target_appid;
		}
	}
	
	private static final String SQL_GET_ALL_NOTIFICATIONS = "SELECT * FROM " + DB_NOTIF_TABLE + " ORDER BY release_date DESC";
	private static final String SQL_GET_UNREAD_NOTIFICATIONS = "SELECT * FROM " + DB_NOTIF_TABLE + " WHERE read = 0" + " ORDER BY release_date DESC";
	private static final String SQL_GET_ALL_EVENTS = "SELECT * FROM " + DB_EVENTS_TABLE;
	
	private af_db(Context context)
	{
    	mHelper = new af_DbHelper(context);
        // getWritableDatabase creates the file and runs onCreate on first use, so both tables
        // exist before any method runs.
        mDatabase = mHelper.getWritableDatabase();
	}
	
	private final class af_DbHelper extends SQLiteOpenHelper {
		
		/**
		 * af_id, the server id, is the primary key, so a second insert for the same id fails and
		 * updateBatch switches to an update.
		 */
		private static final String REQ_DB_CREATE_NOTIFICATIONS = "create table " + DB_NOTIF_TABLE + " ( af_id integer primary key, "
				+ " read int,"  + "type int, metadata text, "
				+ "creation_date long, release_date long, "
				+ " expiration_date long, priority int, printCount int, lastPrinted long);";
		
		private static final String REQ_DB_CREATE_EVENTS = "create table " + DB_EVENTS_TABLE + " ( id integer primary key autoincrement, "
				+ "af_id text, event text, creation_date long, target_appid text);";
		
		
		public af_DbHelper(Context context) {
			super(context, APPBOOSTER_DB_NAME, null, APPBOOSTER_DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(REQ_DB_CREATE_NOTIFICATIONS);
			db.execSQL(REQ_DB_CREATE_EVENTS);
		}

		/**
		 * The schema version is 1, so this has nothing to migrate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Walks every notification of every type in the map, with times in seconds. insertOrThrow
	 * raises SQLException when the af_id row exists, and that row is then overwritten with the
	 * same values, including read and printCount from the object. In the update branch, rowId
	 * holds the number of rows changed, not a row id.
	 */
	public synchronized void updateBatch(af_ArrayList tmpns) {
		long current_timestamp = System.currentTimeMillis() / 1000;
		boolean log = af_NotificationsManager.isLoggingEnabled();
		
		for(int type : tmpns.keySet()) {
			for(af_Notification n : tmpns.get(type)) {
				long rowId;
				ContentValues cvAdd = new ContentValues();
				cvAdd.put("af_id", n.id);
				cvAdd.put("metadata", n.metadata);
				cvAdd.put("release_date", n.release_date);
				cvAdd.put("creation_date", current_timestamp);
				cvAdd.put("read", n.read);
				cvAdd.put("priority", n.priority);
				cvAdd.put("type", n.type);
				cvAdd.put("printCount", n.printCount);
				cvAdd.put("lastPrinted", n.lastPrinted);
				cvAdd.put("expiration_date", n.expiration_date);
				try{
					rowId = mDatabase.insertOrThrow(DB_NOTIF_TABLE, null, cvAdd);
					if(log) Log.i(TAG, "Added notification " + n.id + ": " + rowId);
				}
				catch(SQLException se) {
					// row already exists: update it instead
					rowId = mDatabase.update(DB_NOTIF_TABLE, cvAdd, "af_id = " + n.id, null);
					if(log) Log.i(TAG, "Updated notification " + n.id + ": " + rowId);
				}
			}
		}
	}
	
	/**
	 * Expects params[0] to be a Context. Records one event 2 with no notification id, then marks
	 * every unread notification read. The release in finally balances the getDBSync even if a step
	 * throws.
	 */
	public static class setEventAllReadAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			Context c = (Context) params[0];
			af_db DB = af_db.getDBSync(c);
			try {
				// Fetching the unread notifications also deletes expired rows.
				List<af_Notification> unread = DB.getNotifications(c, true);
				ContentValues cvAdd;
				long rowId;
				
			
				cvAdd = new ContentValues();
				cvAdd.put("af_id", (String)null);
				cvAdd.put("event", 2);
				cvAdd.put("target_appid",(String) null);
				cvAdd.put("creation_date", System.currentTimeMillis() / 1000);
				rowId = DB.mDatabase.insert(DB_EVENTS_TABLE, "id", cvAdd);
				if(af_NotificationsManager.isLoggingEnabled()) Log.i(TAG, "Added allRead Event: " + rowId);
				
				for(af_Notification n : unread) {
					DB.setRead(n);
				}
			} catch(RuntimeException se) {
				Log.e(TAG, "", se);
			}
			finally {
				release();
			}
			return null;
		}
	}
	
	/**
	 * Priority 999 places a dropToBottom notification after lower priorities under compareTo.
	 */
	private synchronized void setRead(af_Notification n) {
		ContentValues cvUpd = new ContentValues();
		if(n.dropToBottom)cvUpd.put("priority", 999);
		cvUpd.put("read", 1);

		int rowsAffected = mDatabase.update(DB_NOTIF_TABLE, cvUpd, "af_id=?", new String[]{n.id.toString()});
		if(af_NotificationsManager.isLoggingEnabled()) Log.i(TAG, "Updated notification " + n.id + ": " + rowsAffected);
	}
	
	/**
	 * Expects params as a Context, a notification (may be null), an event string and a Boolean
	 * setRead. setRead is only unboxed when the notification is non-null, and the read update runs
	 * before the event insert.
	 */
	public static final class setEventAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			Context c = (Context) params[0];
			af_Notification n = (af_Notification) params[1];
			String event = (String) params[2];
			Boolean setRead = (Boolean) params[3];
			af_db DB = af_db.getDBSync(c);
			try {
				if(n != null && setRead)
					DB.setRead(n);
				DB.setEvent(n, event);
			} catch(RuntimeException se) {
				Log.e(TAG, "", se);
			}
			finally {
				release();
			}
			return null;
		}
	}
	
	/**
	 * Expiration values are in seconds, and 0 means no expiry. For example, with now at 2000, a
	 * row expiring at 1500 is deleted, while rows at 0 or 2500 stay. Results come with the newest
	 * release_date first.
	 */
	public synchronized af_List getNotifications(Context c, boolean onlyUnread) {
		boolean log = af_NotificationsManager.isLoggingEnabled();
		String whereClause = "expiration_date != 0 AND expiration_date < " + System.currentTimeMillis() / 1000;
		int r = mDatabase.delete(DB_NOTIF_TABLE, whereClause, null);
		if(log) Log.i(TAG, "[sql] DELETE from " + DB_NOTIF_TABLE + " WHERE " + whereClause); 
		
		if(log) Log.i(TAG, "[" + r + "] rows were removed");
		return _getNotifications(c, onlyUnread ? SQL_GET_UNREAD_NOTIFICATIONS : SQL_GET_ALL_NOTIFICATIONS);
	}
	
	private af_List _getNotifications(Context c, String sql) {
		boolean log = af_NotificationsManager.isLoggingEnabled();
		
		Cursor cursor = mDatabase.rawQuery(sql, null);
		if(log) Log.i(TAG, "[sql] " + sql);
		af_Notification ao;
		af_List nLists = null;
		if (cursor != null) {
			nLists = new af_List();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				ao = buildNotificationFromCursor(c, cursor);
				// Rows whose metadata fails to parse come back null and are skipped rather than
				// ending the scan.
				if(ao != null) {
					if(log) Log.i(TAG, "Found " + ao.id + " <" + ao.type + ">");
					nLists.add(ao);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		if(log) Log.i(TAG, "[" + nLists.size() + "] rows were found");
		return nLists;
	}
	

	/**
	 * Parsing the stored JSON restores the server fields. Then the columns that change locally
	 * after download replace the parsed values, and any error is logged and gives null.
	 */
	private af_Notification buildNotificationFromCursor(Context c, Cursor cursor) {
		try {
			String metadata = cursor.getString(cursor.getColumnIndex("metadata"));
			try {
				af_JSONNotifications json = new af_JSONNotifications(metadata);
				af_Notification notification = json.getNotification(c);
				notification.metadata = metadata;
				notification.read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
				notification.priority = cursor.getInt(cursor.getColumnIndex("priority"));
				notification.lastPrinted = cursor.getLong(cursor.getColumnIndex("lastPrinted"));
				notification.printCount = cursor.getInt(cursor.getColumnIndex("printCount"));
				return notification;
			} catch (JSONException e) {
				Log.e(TAG, "Failed to restore notification");
			}
		} catch(Exception e) {
			Log.e(TAG, "", e);
		}
		return null;
	}
	
	public synchronized void setEvent(af_Notification n, String event) {
		ContentValues cvAdd = new ContentValues();
		// A null notification records an event with null af_id and target_appid.
		cvAdd.put("af_id", n != null ? n.id : null );
		cvAdd.put("event", event);
		cvAdd.put("target_appid", n != null && n.target_appid != null ? n.target_appid : null);
		cvAdd.put("creation_date", System.currentTimeMillis() / 1000);
		try{
			// Passing "id" as the null-column hack lets insert proceed even when every other value
			// is null. Failures are logged, so a lost event never throws to the caller.
			long rowId = mDatabase.insert(DB_EVENTS_TABLE, "id", cvAdd);
			if(af_NotificationsManager.isLoggingEnabled()) Log.i(TAG, "Added Event " + (n!= null? n.id : "null") + ": " + rowId);
		}
		catch(RuntimeException ise) {
			Log.e(TAG, "", ise);
		}
	}
	
	
	/**
	 * Returns events in table order, with each event text read back through getInt.
	 */
	public synchronized List<af_event> getEvents() {
		boolean log = af_NotificationsManager.isLoggingEnabled();
		
		Cursor cursor = mDatabase.rawQuery(SQL_GET_ALL_EVENTS, null);
		if(log) Log.i(TAG, "[sql] " + SQL_GET_ALL_EVENTS);
		
		af_event p;
		List<af_event> nEvents = null;
		if (cursor != null) {
			nEvents = new ArrayList<af_event>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				p = new af_event(
						cursor.getString(cursor.getColumnIndex("af_id")),
						cursor.getInt(cursor.getColumnIndex("event")),
						cursor.getLong(cursor.getColumnIndex("creation_date")),
						cursor.getString(cursor.getColumnIndex("target_appid"))
				);
				nEvents.add(p);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		if(log) Log.i(TAG, "[" + nEvents.size() + "] rows were found");
		return nEvents;
	}
	
	public synchronized void clearEvents() {
		// The where clause "1" matches every row, so all events are removed and their count is
		// returned.
		int r = mDatabase.delete(DB_EVENTS_TABLE, "1", null);
		if(af_NotificationsManager.isLoggingEnabled()) {
			Log.i(TAG, "[sql] DELETE FROM \"" + DB_EVENTS_TABLE + "\"");		
			Log.i(TAG, "[" + r + "] rows were removed");
		}
	}
}
