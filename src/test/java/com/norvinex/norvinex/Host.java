/*
 * Shares one BackendServer across every test class and gives tests a polling wait that drains the
 * Robolectric main looper, so callbacks posted by background work run before each condition check.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvinex.server.BackendServer;

import java.util.concurrent.Callable;

/** Test helper: the backend stand-in that the app is pointed at, and waits on the app's background work. */
public final class Host {

	/**
	 * Static, so every test class in the run reuses the same server; it is started on the first
	 * backend() call only.
	 */
	private static BackendServer server;

	/** Starts the backend stand-in once for the test run and points the app at it. */
	public static synchronized BackendServer backend() throws Exception {
		if (server == null) {
			server = BackendServer.start(0);
		}
		// Set on every call, not only at start, so a test that points the property elsewhere can
		// call backend() to restore it.
		System.setProperty("norvinex.server", server.baseUrl());
		return server;
	}

	/** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so a condition that already holds returns even past the
			// deadline; otherwise the failed assertion ends the loop with "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
