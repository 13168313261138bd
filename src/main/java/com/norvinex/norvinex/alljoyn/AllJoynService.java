/*
 * Bound service that hands clients a plain Binder with no methods, and reports whether the AllJoyn
 * bus classes can be loaded on this device.
 */
package com.norvinex.norvinex.alljoyn;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service that the screens able to share apps nearby bind to while they live.
 */
public class AllJoynService extends Service {

	private final IBinder mBinder = new Binder();

	/**
	 * Nearby sharing needs the AllJoyn bus library on the device.
	 */
	public static boolean isDeviceCompatible() {
		try {
			// A ClassNotFoundException here means the library is absent, so sharing is reported as
			// unsupported.
			Class.forName("org.alljoyn.bus.BusAttachment");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
