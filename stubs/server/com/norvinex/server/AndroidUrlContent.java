// Host stand-in (not the app's code): URLConnection.getContent() as Android gives it.
package com.norvinex.server;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Host stand-in (not the app's code): on Android, URLConnection.getContent() gives the body's
 * InputStream whatever its type; the JDK's desktop module turns images into ImageProducers instead.
 * Installed once per run, before the app reads any image this way.
 */
final class AndroidUrlContent {
	private static boolean installed;

	static synchronized void install() {
		if (!installed) {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
			installed = true;
		}
	}
}
