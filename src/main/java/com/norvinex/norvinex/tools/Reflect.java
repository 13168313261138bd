package com.norvinex.norvinex.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection tools.
 * Some useful Android API members are not available on every API level,
 * so they are looked up with Java Reflection and used only if they exist.
 * 
 * The following members are looked up : 
 *  Activity.overridePendingTransition : animates different activities.
 *  ApplicationInfo.FLAG_EXTERNAL_STORAGE : determines if application is on SD card.
 *  Build.VERSION.SDK_INT : Api level.
 *  PackageInfo.firstInstallTime : Installation date.
 *  ActivityManager.killBackgroundProcesses : kills the background processes of a package.
 *
 */
public class Reflect {

	public static final String TAG = "Reflect";

	// Reflection objects

	private static Method mActivity_overridePendingTransition = null;
	private static Field mApplicationInfo_FLAG_EXTERNAL_STORAGE = null;
	private static Field mOS_SDK_INT = null;
	private static Field mPackageInfo_FIRST_INSTALL = null;
	private static Method mActivityManager_killBackgroundProcesses = null;

	/**
	 * Each member is looked up once at class load. A missing member leaves its field null, and the
	 * entry points check for that before use.
	 */
	private static void initCompatibility() {
		try {
			mActivity_overridePendingTransition = Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE });
		} catch (NoSuchMethodException e) {
			// Failure, must be an older Android device
		}

		try {
			mApplicationInfo_FLAG_EXTERNAL_STORAGE = ApplicationInfo.class.getDeclaredField("FLAG_EXTERNAL_STORAGE");
		} catch (SecurityException e1) {
		} catch (NoSuchFieldException e) {
		}

		try {
			mOS_SDK_INT = Build.VERSION.class.getDeclaredField("SDK_INT");
		} catch (SecurityException e1) {
		} catch (NoSuchFieldException e) {
		}

		try {
			mPackageInfo_FIRST_INSTALL = PackageInfo.class.getDeclaredField("firstInstallTime");
		} catch (SecurityException e1) {
		} catch (NoSuchFieldException e) {
		}
		
		try {
			mActivityManager_killBackgroundProcesses = ActivityManager.class.getMethod("killBackgroundProcesses", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			// Failure, must be an older Android device
		}

	}

    static {   
    	initCompatibility();  
    };

	/*
	 *  
	 * Entry points
	 * 
	 */

	/*
	 * Animates different activities.
	 * 
	 * Rethrows unchecked exceptions and errors thrown by the underlying method,
	 * wraps any other cause in a RuntimeException.
	 * An {@link IllegalAccessException} is only printed.
	 * 
	 * @param activity 
	 * @param enterAnim Activity in component resource id
	 * @param exitAnim Activity out component resource id
	 * 
	 * @throws IOException if the reflected method throws a {@link IOException} (unlikely)
	 */
	private static void overridePendingTransition(Activity activity, final int enterAnim, final int exitAnim) throws IOException {
		try {
			// The method reference must be non-null here; tryoverridePendingTransition checks this
			// before calling.
			mActivity_overridePendingTransition.invoke(activity, enterAnim, exitAnim);
		} catch (InvocationTargetException ite) {
			// Unwraps the invoked method's exception so callers see the real cause, not the
			// reflection wrapper.
			Throwable cause = ite.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		}
	}

	
	
	/**
	 * Animates transition if the method is available.
	 * If the overridePendingTransition fails with an IOException, it is only logged
	 * and the app runs with the default transition.
	 * 
	 * @param activity 
	 * @param enterAnim Activity in component resource id
	 * @param exitAnim Activity out component resource id
	 */
	public static void tryoverridePendingTransition(Activity activity, final int enterAnim, final int exitAnim) {
		if(mActivity_overridePendingTransition != null) {
			try {
				Reflect.overridePendingTransition(activity, enterAnim, exitAnim);
			} catch (IOException e) {
				Log.e(TAG, "overridePendingTransition failed");
			}
		} else {
			Log.e(TAG, "overridePendingTransition not supported");
		}
	}

	/**
	 * Kills a background process of an app,
	 * falls back to restartPackage if killBackgroundProcesses is not available
	 * 
	 * @param manager the activity manager
	 * @param packageName package of the app to kill
	 */
	public static void trykillBackgroundProcesses(ActivityManager manager, String packageName) {
		// Exceptions from the reflective call are ignored, and restartPackage is not tried in that
		// case.
		if(mActivityManager_killBackgroundProcesses != null) {
			try {
				mActivityManager_killBackgroundProcesses.invoke(manager, packageName);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} else {
			// restartPackage is used only when killBackgroundProcesses was not found.
			manager.restartPackage(packageName);
		}
	}

	/** 
	 * Determines where the app is installed
	 * 
	 * @param flags the {@link ApplicationInfo} flags of the app
	 * @return -1 if API level is not supported
	 * 			0 if the external storage flag is not set and API is supported
	 * 			1 if the external storage flag is set and API is supported
	 */
	public static int tryGetStorage(int flags) {
		if(mApplicationInfo_FLAG_EXTERNAL_STORAGE != null) {
			try {
				// The constant is static, so it is read with a null receiver. ANDing it with flags
				// gives 1 when that bit is set, otherwise 0.
				return (mApplicationInfo_FLAG_EXTERNAL_STORAGE.getInt(null) & flags) != 0 ? 1 : 0;
			} catch (IllegalArgumentException e) {
				Log.e(TAG,"Storage on SD not supported");
			} catch (IllegalAccessException e) {
				Log.e(TAG,"Storage on SD not supported");
			} 
		} else {
			Log.d(TAG,"Storage on SD not supported");
		}
		return -1;
	}

	/**
	 * Gets the first install time of an app
	 * 
	 * @param inf retrieved with getPackageInfo
	 * @return -1 if API level is not supported
	 * 			epoch in ms otherwise
	 */
	public static long tryGetFirstTime(PackageInfo inf) {
		if(mPackageInfo_FIRST_INSTALL != null) {
			try {
				return mPackageInfo_FIRST_INSTALL.getLong(inf);
			} catch (IllegalArgumentException e) {
				Log.e(TAG,"FirstInstall not supported");
			} catch (IllegalAccessException e) {
				Log.e(TAG,"FirstInstall not supported");
			} 
		}
		else {
			Log.d(TAG,"Storage on SD not supported");
		}
		return -1;
	}

	/**
	 * Determines the SDK version of the OS
	 * 
	 * @return 3 if API level is not supported
	 */
	public static int tryGetSDK() {
		// Any lookup or read failure leaves this fallback of 3, so an unknown level is treated as
		// an old one.
		int sdk = 3;
		if(mOS_SDK_INT != null) {
			try {
				sdk = mOS_SDK_INT.getInt(null);
			} catch (IllegalArgumentException e) {
				Log.e(TAG,"SDK_INT not supported");
			} catch (IllegalAccessException e) {
				Log.e(TAG,"SDK_INT not supported");
			} catch (NullPointerException e) {
				Log.e(TAG,"SDK_INT not supported");
			}
		} else {
			Log.d(TAG,"SDK_INT not supported");
		}
		return sdk;
	}

	/**
	 * Returns the memory class in megabytes. It defaults to 16 when the level is 4 or lower, when
	 * the lookup fails, or when the result is not positive.
	 */
	public static int getHeapSize(Context c)
	{
		int heapSize = 16;
		// getMemoryClass exists only from API level 5, so it is looked up by reflection and only
		// above level 4.
		if(Reflect.tryGetSDK() > 4) {
			ActivityManager manager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
			try {
				Method method = ActivityManager.class.getDeclaredMethod("getMemoryClass");
				Integer memoryClass = (Integer)method.invoke(manager);
				if (memoryClass > 0) {
					heapSize = memoryClass;
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return heapSize;
	}
}
