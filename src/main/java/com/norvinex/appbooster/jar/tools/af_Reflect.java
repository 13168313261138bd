/*
 * Reads Configuration.screenLayout and DisplayMetrics.densityDpi through reflection, resolving
 * each Field once in the static initializer. The has_ methods report whether a field was found.
 * The try_get_ methods read it, logging and returning a default when the field is missing or the
 * read fails.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Field;

public final class af_Reflect {
	
	public static final String TAG = "af_Reflect";
	
	private static Field sConfigurationScreenLayout = null;
	private static Field sDisplayMetricsDensityDpi = null;
	
	public static final int SCREENLAYOUT_SIZE_SMALL = 0x00000001;
	public static final int SCREENLAYOUT_SIZE_MASK = 0x0000000f;
	
	public static final int DENSITY_LOW = 120;
	 
	static {
		// A missing field or denied access leaves the Field null, which the getters treat as
		// unsupported.
		try {
			sConfigurationScreenLayout = Configuration.class.getDeclaredField("screenLayout");
		}
		catch (SecurityException nsfe) { }
		catch (NoSuchFieldException nfe) { }
		try {
			sDisplayMetricsDensityDpi = DisplayMetrics.class.getDeclaredField("densityDpi");
		}
		catch (SecurityException nsfe) { }
		catch (NoSuchFieldException nfe) {}
	}
	
	public static boolean has_screenLayout() {
		return sConfigurationScreenLayout != null;
	}

	public static int try_get_screenLayout(Configuration c) {
		if(sConfigurationScreenLayout != null) {
			try {
				return sConfigurationScreenLayout.getInt(c);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "screenLayout not supported");
			} catch (IllegalAccessException e) {
				Log.e(TAG, "screenLayout not supported");
			} catch (NullPointerException e) {
				Log.e(TAG, "screenLayout not supported");
			}
		} else Log.i(TAG, "screenLayout not supported");
		// The fallback is SCREENLAYOUT_SIZE_SMALL, which still yields 1 after masking with
		// SCREENLAYOUT_SIZE_MASK.
		return af_Reflect.SCREENLAYOUT_SIZE_SMALL;
	}
	
	public static boolean has_densityDpi() {
		return sDisplayMetricsDensityDpi != null;
	}
	
	public static int try_get_densityDpi(DisplayMetrics dm) {
		if(sDisplayMetricsDensityDpi != null) {
			try {
				return sDisplayMetricsDensityDpi.getInt(dm);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "densityDpi not supported");
			} catch (IllegalAccessException e) {
				Log.e(TAG, "densityDpi not supported");
			} catch (NullPointerException e) {
				Log.e(TAG, "densityDpi not supported");
			}
		} else Log.i(TAG, "densityDpi not supported");
			
		// The fallback is DENSITY_LOW, 120 dpi.
		return DENSITY_LOW;
	}
}
