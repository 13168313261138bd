/*
 * Holds one application's info, memory usage, an optional icon and a checked flag, all set by
 * callers.
 */
package com.norvinex.norvinex.data;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Debug;

public class KillInfo {
	public ApplicationInfo ai;
	public Debug.MemoryInfo mi;
	public Drawable icon = null;
	public boolean checked;
}
