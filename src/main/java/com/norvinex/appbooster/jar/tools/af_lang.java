/*
 * Supplies localized user-interface strings through one lazily created, process-wide instance. A
 * built-in English or French JSON dictionary is chosen from the device language. An optional
 * downloaded dictionary for the language-country pair is cached as a file in the app's files
 * directory. init loads that cached file if it exists, and otherwise starts a background download.
 * The download only writes the file, so its strings are used after buildRemoteDict reads it on a
 * later init. getLocalizedString looks in the downloaded dictionary first and falls back to the
 * built-in one.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class af_lang {
	
	private static final String TAG = "af_lang";
	
	/**
	 * Created by the first getInstance call and returned by every later one; forceUpdate and init
	 * start their download tasks through it.
	 */
	private static volatile af_lang sThis = null;
	
	/**
	 * Dictionary parsed from the cached download; while it is null, lookups use only the built-in
	 * strings.
	 */
	private JSONObject mLang=null;
	/**
	 * Built-in dictionary; it stays null only until buildAssetDict runs or if parsing the constant
	 * fails.
	 */
	private JSONObject mDefaultLang=null;
	
	private final Context mContext;
	/**
	 * Lowercased codes from the default locale at construction, e.g. French in France gives "fr",
	 * "fr" and "fr-fr"; the dash form keys both the download query and the cache file name.
	 */
	private final String mIsoLang;
	private final String mIsoCountry;
	private final String mIsoLangDashCountry;
	
	/**
	 * Built-in strings for every language except French; the %d in YOUHAVEXNOTIFICATIONS is left
	 * for the caller to format.
	 */
	final String default_lang_string_en = "{"+
			"	\"NOTIFICATION\" : \"Notification\","+
			"	\"NOTIFICATIONS\" : \"Notifications\","+
			"	\"YOUHAVENOTIFICATIONS\" : \"You have new notifications\","+
			"	\"YOUHAVEXNOTIFICATIONS\" : \"You have %d new notifications\","+
			"	\"YOUDONOTHAVENOTIFICATIONS\" : \"You do not have new notifications\","+
			"	\"SENDFEEDBACK\" : \"Send feedback\","+
			"	\"POWEREDBY\" : \"powered by\","+
			"	\"CLOSE\" : \"Close\","+
			"	\"BACK\" : \"Back\","+
			"	\"VIEW\" : \"View\","+
			"	\"MORE\" : \"More\","+
			"	\"ALLREAD\" : \"Mark as Read\","+
			"	\"LOADING\" : \"Loading...\","+
			"	\"PROMPT_GO_TO_NORVINEX\" : \"Visit sdkvendor.example?\","+
			"	\"SPONSORED\" : \"Promoted\""+
			"}";
	
	/**
	 * French built-in strings, with the same keys as the English set so fallbacks line up.
	 */
	final String default_lang_string_fr =
			"{"+
			"	\"NOTIFICATION\" : \"Notification\","+
			"	\"NOTIFICATIONS\" : \"Notifications\","+
			"	\"YOUHAVENOTIFICATIONS\" : \"Vous avez des notifications\","+
			"	\"YOUHAVEXNOTIFICATIONS\" : \"Vous avez %d nouvelles notifications\","+
			"	\"YOUDONOTHAVENOTIFICATIONS\" : \"Vous n'avez pas de notifications\","+
			"	\"SENDFEEDBACK\" : \"Envoyer un Avis\","+
			"	\"POWEREDBY\" : \"propuls\u00e9 par \","+
			"	\"CLOSE\" : \"Fermer\","+
			"	\"BACK\" : \"Retour\","+
			"	\"VIEW\" : \"Voir\","+
			"	\"MORE\" : \"Plus\","+
			"	\"ALLREAD\" : \"Tout lu\","+
			"	\"LOADING\" : \"Chargement...\","+
			"	\"PROMPT_GO_TO_NORVINEX\" : \"Ceci vous enverra vers sdkvendor.example. Continuer ?\","+
			"	\"SPONSORED\" : \"Sponsoris\u00e9\""+
			"}";
	
	private static final String DICT_URL = "https://sdk.sdkvendor.example/ws/generic/dictionary.php?sets=COMMON,SDK";
	
	/**
	 * The locale is read once here, so a later change of device locale does not affect this
	 * instance.
	 */
	private af_lang (final Context context) {
		this.mContext = context;
		this.mIsoLang = Locale.getDefault().getLanguage().toLowerCase();
		this.mIsoCountry = Locale.getDefault().getCountry().toLowerCase();
		this.mIsoLangDashCountry = this.mIsoLang+"-"+this.mIsoCountry;
	}
	
	/**
	 * Downloads the dictionary for the current language-country and overwrites the cached file; it
	 * never touches mLang.
	 */
	private final class GetRemoteDictAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
        	// download the file from the remote server
        	final File internalFileDir = af_lang.this.mContext.getFilesDir();
    		if (internalFileDir != null) {
    			final String content = af_Network.getRequest(DICT_URL+"&lang="+af_lang.this.mIsoLangDashCountry);
    			// Null or empty responses are skipped, so an existing cache file is not replaced
    			// by nothing.
    			if (content != null && !content.equals("")) {
    				// dump it locally
					final File langf = new File(internalFileDir.getAbsolutePath()+"/af_lang_"+af_lang.this.mIsoLangDashCountry+".json");
					try {
						final FileWriter writer = new FileWriter(langf);
						try {
							writer.write(content);
							writer.flush();
						} finally {
							writer.close();
						}
					} catch (IOException e) {
						// Write failures are only logged.
						Log.e(TAG, e.getMessage());
					}
    			}
    		}
			return null;
        }
    }
	
	private void buildAssetDict() {
		try {
			// Only the language code decides, so French from any country gets the French set.
			if (this.mIsoLang.equalsIgnoreCase("fr")) {
				this.mDefaultLang = new JSONObject(this.default_lang_string_fr);
			} else {
				this.mDefaultLang = new JSONObject(this.default_lang_string_en);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks and returns the object under the
	 * top-level first key, e.g. {"X":{"CLOSE":"..."}} yields the inner object; it returns null on
	 * read or parse errors, on an empty object, or when that first value is not an object.
	 */
	private JSONObject buildDict(final InputStream iS) {
		
		try {
			final InputStreamReader iSR = new InputStreamReader(iS,"UTF-8");
			final BufferedReader bR = new BufferedReader(iSR);
			String string = new String();
			char[] inputBuffer = new char[1024];
			int charsRead = 0;
			try {
				while ((charsRead = bR.read(inputBuffer)) > 0) {
					string += String.copyValueOf(inputBuffer, 0, charsRead);
				}
			} finally {
				bR.close();
				iSR.close();
			}
			final JSONObject wrapper = new JSONObject(string);
			final Iterator<String> keys = wrapper.keys();
			// The loop returns on its first pass, so only the first key the iterator yields is
			// used.
			while (keys.hasNext()) {
				return wrapper.getJSONObject(keys.next());
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns true only when the cache file exists and buildDict returns an object; a failed parse
	 * also sets mLang to null.
	 */
	private boolean buildRemoteDict() {
		boolean foundRemoteDict = false;
		final File internalFileDir = this.mContext.getFilesDir();
		if (internalFileDir != null) {
			try {
				final File langf = new File(internalFileDir.getAbsolutePath()+"/af_lang_"+this.mIsoLangDashCountry+".json");
				if (langf.exists()) {
					this.mLang = buildDict(new FileInputStream(langf));
					if (this.mLang != null) {
						foundRemoteDict = true;
					}
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (SecurityException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return foundRemoteDict;
	}
	
	public void forceUpdate (String locale) {
		// Compared with the bare language code, so "fr" triggers a download but "fr-fr" does not.
		if (this.mIsoLang.equals(locale)) {
			sThis.new GetRemoteDictAsyncTask().execute();
		}
	}
	
	/**
	 * A key missing from the download falls back to the built-in value, and a key missing from
	 * both gives "", which is optString's default.
	 */
	public String getLocalizedString (String key) {
		if (this.mDefaultLang == null) {
			this.buildAssetDict();
		}
		if (this.mLang == null) {
			return this.mDefaultLang.optString(key);
		} else {
			return this.mLang.optString(key,this.mDefaultLang.optString(key));
		}
		
	}

	/**
	 * Later calls ignore their context and return the existing instance.
	 */
	public static af_lang getInstance (final Context context) {
		if (sThis == null) {
			sThis = new af_lang(context);
			sThis.buildAssetDict();
		}

		return sThis;
	}
	
	public static void init (final Context context) {
		if (!getInstance(context).buildRemoteDict()) {
			sThis.new GetRemoteDictAsyncTask().execute();
		}
	}
	
}
