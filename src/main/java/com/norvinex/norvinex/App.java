/*
 * Holds, for the life of the process, the last activity class and the current stream, which
 * activities set and read through getApplication(); nothing is persisted, so both are null again
 * after a restart.
 */
package com.norvinex.norvinex;

import android.app.Application;
import android.widget.AdapterView;

import com.norvinex.norvinex.data.AFStream;

/**
 * The application: remembers the last screen shown and the stream the user opened.
 */
public class App extends Application {
	private Class<?> mLastClass = null;
	private AFStream mCurrentStream = null;

	public void setLastClass(Class<?> c) {
		mLastClass = c;
	}

	public Class<?> getLastClass() {
		return mLastClass;
	}

	public void setCurrentStream(AFStream s, AdapterView<?> parent) {
		mCurrentStream = s;
	}

	public AFStream getCurrentStream() {
		return mCurrentStream;
	}
}
