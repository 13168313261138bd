/*
 * Holds a cached response body in memory, and abort does nothing, so bytes written so far stay.
 */
package com.norvinex.norvinex.tools.simpleCache;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CacheRequest;

public class CCCacheRequest extends CacheRequest {
	final ByteArrayOutputStream body = new ByteArrayOutputStream();

	@Override
	public OutputStream getBody() {
		return body;
	}

	@Override
	public void abort() {
	}
}
