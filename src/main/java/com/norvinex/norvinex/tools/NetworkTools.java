/*
 * Static wrappers that forward each call unchanged to af_Network's form POST and its HTTP client
 * factory.
 */
package com.norvinex.norvinex.tools;

import com.norvinex.appbooster.jar.tools.af_Network;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;

/**
 * HTTP helpers of the app; the requests go through af_Network, which sends them to the backend.
 */
public final class NetworkTools {

	/**
	 * Form POST in UTF-8; returns the body, or null on failure.
	 */
	public static String postRequest(String url, List<NameValuePair> params, Map<String, String> headers) {
		// Encoding, headers and failure handling are all af_Network's; this method adds nothing to
		// the result.
		return af_Network.postRequest(url, params, headers);
	}

	/**
	 * A client that follows redirects; the caller shuts its connection manager down.
	 */
	public static HttpClient getNewHttpClient() {
		return af_Network.getNewHttpClient();
	}
}
