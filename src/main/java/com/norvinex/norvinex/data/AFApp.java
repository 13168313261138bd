package com.norvinex.norvinex.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.norvinex.norvinex.tools.Reflect;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One application with its package, version, screen support and catalogue data. The PackageInfo
 * constructor fills it from the package manager.
 */
public final class AFApp extends AFObject {

	private static 	final String TAG = "AFApp";

	/**
	 * The intern application icon
	 */
	public transient Drawable icon_local = null;
	/**
	 * The package name of the application
	 */
	public String pname;
	
	/**
	 * Boolean that indicates that this application is new
	 */
	public boolean new_ = false;

	/**
	 * An integer denoting how installing the application on SD card arrive
	 */
	public int movableOnSD = 0;
	/**
	 * Life cycle status of an app.
	 *
	 */
	public enum STATUS {
		/**
		 * A normal application.
		 */
		NORMAL,
		
		/**
		 * The application has been deleted.
		 */
		DEL,
		/**
		 * The application is new.
		 */
		NEW,
		/**
		 * The application has been updated.
		 */
		UPD
	}
	
	/**
	 * The status of the application 
	 */
	public STATUS status = STATUS.NORMAL;

	/**
	 * The ASIN refering to the android market
	 */
	public String ASIN = null;

	public String downloadurl = null;

	/**
	 * Is the application a favorite
	 */
	public boolean favorite = false;



	/**
	 * The version name of the application
	 */
	public String versionName;
	/**
	 * The version code of the application
	 */
	public int    versionCode;
	/**
	 * The version code of the application on the server
	 */
	public int    serverVersionCode;
	/**
	 * The minimum version of SDK required to run the application
	 */
	public int    minSDKVersion = 0;
	/**
	 * Does the applications supports the screen size format
	 */
	public Boolean smallScreens = null;
	public Boolean normalScreens = null;
	public Boolean largeScreens = null;
	public Boolean xlargeScreen = null;
	/**
	 * Does the application support different pixel dencities
	 */
	public Boolean anyDensity = null;

	/**
	 * Is the application installed on the phone
	 */
	public Boolean exists = true;
	/**
	 * Size in bytes of the APK file at sourceDir.
	 */
	public long size;

	/**
	 * The application metadata such as the videos, screens or the description
	 */
	public List<AFMetadatas> metadatas = null;
	/**
	 * The creator of the application
	 */
	public String creator; ///name of publisher
	/**
	 * The application category
	 */
	public String category;
	/**
	 * The application price
	 */
	public String price;
	public String oldprice;
	/**
	 * The application rating
	 */
	public float rating;
	public int descPos = 0;
	
	/**
	 * Holds the first-install value divided by 1000.
	 */
	public long firstInstallTime;

	private long getSize(String sourcedir) {
		File apkfile = new File(sourcedir);
		// File.length() returns 0 when the file does not exist.
		return apkfile.length() ;
	}
	
	/**
	 * All fields keep their declared defaults, including status NORMAL.
	 */
	public AFApp() {
		
	}

	public AFApp(Context context, PackageInfo pInfo) {
		// The value is divided by 1000, so 1500000000000 becomes 1500000000.
		firstInstallTime = Reflect.tryGetFirstTime(pInfo) / 1000;
		
		pname = pInfo.packageName;
		// The concatenation turns the CharSequence label into a String.
		title =  "" + pInfo.applicationInfo.loadLabel(context.getPackageManager());

		// This must follow the pname assignment because loadIcon looks the package up by pname.
		loadIcon(context);
		
		// A version code of 0 or a missing name shows "??", but the code is still copied below.
		if ( pInfo.versionCode == 0 || pInfo.versionName == null )
			versionName = "??";
		else
			versionName = pInfo.versionName;

		versionCode = pInfo.versionCode;
		size = getSize(pInfo.applicationInfo.sourceDir);
		// Every new instance built this way is marked NEW, and callers may overwrite it.
		status = STATUS.NEW;
	}
	
	
	/**
	 * If the package is missing or memory runs out, icon_local keeps its previous value, which
	 * starts as null.
	 */
	public void loadIcon(Context context) {
		try {
			icon_local = context.getPackageManager().getPackageInfo(pname, PackageManager.GET_META_DATA).applicationInfo.loadIcon(context.getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Unable to load icon for application " + title);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Unable to load icon for application", e);
		}
	}


	/**
	 * A tuple containing application's metadata
	 *
	 */
	public static class AFMetadatas {

		public static final int TYPE_DESC = 1,
				TYPE_VIDEO = 2,
				TYPE_SCREEN = 3;

		public Integer type;
		public String data;

		public AFMetadatas(Integer type, String data) {
			this.type = type;
			this.data = data;
		}
	}

	/**
	 * Only identity, version and compatibility fields are written. JSONObject.put drops a key
	 * whose value is null, so unknown screen flags are left out.
	 */
	public static JSONObject toJSonObject(AFApp app) throws JSONException {
		JSONObject jso = new JSONObject();
		jso.put("pname", 		app.pname);
		jso.put("title", 		app.title);
		jso.put("favorite", 	app.favorite);
		jso.put("minSDKVersion", app.minSDKVersion);
		jso.put("smallScreens", app.smallScreens);
		jso.put("normalScreens", app.normalScreens);
		jso.put("largeScreens", app.largeScreens);
		jso.put("xlargeScreen", app.xlargeScreen);
		jso.put("anyDensity", 	app.anyDensity);
		if (app.versionName != null)
			jso.put("versionName", 	app.versionName);
		jso.put("versionCode", 	app.versionCode);
		return jso;
	}
}
