/*
 * Answers search-suggestion queries by running a backend search on the calling thread. It stores
 * the result as the shared searchStream object and returns one cursor row per app, with title,
 * creator, icon URI, search action and intent data. Icons are served from cache files named after
 * the app id. iconUri starts a background download when the file is empty or missing and hands out
 * a content URI at once, and openFile serves the file read-only only once it has bytes. Insert,
 * delete and update are not supported.
 */
package com.norvinex.norvinex.tools;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFObject;
import com.norvinex.norvinex.data.AFStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;

/**
 * Search suggestions: the apps the backend finds for the typed text. They are kept as the
 * "searchStream" that SearchActivity opens, and each row's intent data is "<app id>:::<query>".
 * Icons are written to files by DrawableManager and served back as content://.../icon/<app id>.
 */
public class SuggestionsProvider extends ContentProvider {

	private static final String TAG = "SuggestionsProvider";
	private static final String AUTHORITY = "com.norvinex.norvinex.suggestions";

	private static final String[] COLUMNS = {
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_ICON_1,
		SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA,
		SearchManager.SUGGEST_COLUMN_QUERY };

	private final DrawableManager mIcons = new DrawableManager();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The text comes from the first selection argument when there is one, otherwise from the
		// URI's last path segment.
		String query = (selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : uri.getLastPathSegment();
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Blank text, or a URI that ends at the suggestion path with nothing typed after it,
		// returns an empty cursor without calling the backend.
		if (query == null || query.trim().length() == 0 || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query))
			return cursor;
		query = query.trim();

		List<AFObject> apps;
		try {
			// A JSON error is logged and gives an empty cursor.
			apps = WebServices.getSearch(getContext(), query, "full", 0).getApps();
		} catch (JSONException e) {
			Log.e(TAG, "can't get JSON Search " + e.getMessage());
			return cursor;
		}

		// The title is search_Apps formatted with the count and the query, for example 3 and
		// "maps"; each query replaces the previous searchStream.
		Config.setObject("searchStream", new AFStream(String.format(
				getContext().getString(R.string.search_Apps), apps.size(), query),
				"search_apps", null, "search", apps, AFStream.MODE.APPS));

		for (int i = 0; i < apps.size(); i++) {
			AFObject app = apps.get(i);
			// The row index is the _ID, and each object must be an AFApp to supply its creator.
			// App id 42 with the query "maps" gives the intent data "42:::maps".
			cursor.addRow(new Object[] { i, app.title, ((AFApp) app).creator, iconUri(app, i),
					Intent.ACTION_SEARCH, app.id + ":::" + query, query });
		}
		// The cursor is requeried whenever the URI stored as suggestionsURI is notified.
		cursor.setNotificationUri(getContext().getContentResolver(), (Uri) Config.getObject("suggestionsURI"));
		return cursor;
	}

	/**
	 * Starts writing the icon file when it is not there yet; the search UI reloads the rows when
	 * DrawableManager notifies that it is written.
	 */
	private String iconUri(AFObject app, int index) {
		// An app without an icon URL gets a null icon column.
		if (app.icon_url == null)
			return null;
		File file = iconFile(app.id);
		// File.length is 0 for a missing file and for an empty one, so both start a download.
		if (file.length() == 0)
			mIcons.fetchDrawableOnThread(app.icon_url, file, index, getContext().getContentResolver());
		// The URI is returned before the file exists, and openFile rejects it until the bytes are
		// written.
		return "content://" + AUTHORITY + "/icon/" + app.id;
	}

	private File iconFile(String id) {
		// The cache directory can be cleared by the system, and a cleared icon is downloaded again
		// on the next query.
		return new File(getContext().getCacheDir(), "suggest_" + id + ".png");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The last path segment is the app id, matching the URI built in iconUri.
		File file = iconFile(uri.getLastPathSegment());
		if (file.length() == 0)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Only URIs whose first segment is icon are PNG; everything else has the suggestion MIME
		// type.
		return uri.getPathSegments().size() > 0 && "icon".equals(uri.getPathSegments().get(0)) ? "image/png" : SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
