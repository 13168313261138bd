/*
 * Provides a persistent random device id and HTTP calls that each build a new client, run one
 * request and close it. tweakUrl fills the URL placeholders; getRequest and postRequest return a
 * body only for 2xx; getappps finds where a redirect chain ends. Every client's route planner
 * sends its connections to the host and port taken from norvinex.server.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Device id and HTTP helpers. Every connection goes, as plain HTTP, to the backend named by the
 * system property norvinex.server; each request keeps its own URL and Host header.
 */
public final class af_Network {

	private static final String TAG = "af_Network";
	private static final String DEVICEID_KEY = "af_deviceid";

	/**
	 * Synchronized so two first callers cannot generate and store different ids.
	 */
	public static synchronized String getDeviceID(final Context c) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		String id = sp.getString(DEVICEID_KEY, null);
		if (id == null) {
			// 32 hex digits, a random UUID without its dashes; commit writes before returning, so
			// later callers read the same id.
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(DEVICEID_KEY, id).commit();
		}
		return id;
	}

	public static String tweakUrl(final Context c, final String url, final Integer id, final int type) {
		if (url == null) {
			return null;
		}
		// [SDKTOKEN] becomes the package name and [DID] the device id.
		return url.replace("[SDKTOKEN]", c.getPackageName()).replace("[DID]", getDeviceID(c));
	}

	/**
	 * Follows the click URL through its redirects and returns the URL reached, or null.
	 */
	public static String getappps(final Context c, final String url) {
		if (url == null) {
			return null;
		}
		try (CloseableHttpClient client = getNewHttpClient()) {
			final HttpClientContext context = HttpClientContext.create();
			final HttpGet get = new HttpGet(url);
			// The entity is consumed so the connection is released before the client closes.
			EntityUtils.consume(client.execute(get, context).getEntity());
			// resolve gives the request URI when no redirect happened; otherwise it gives the last
			// redirect location, made absolute against the target host.
			return URIUtils.resolve(get.getURI(), context.getTargetHost(), context.getRedirectLocations()).toString();
		} catch (IOException e) {
			Log.e(TAG, "getappps " + url, e);
		} catch (URISyntaxException e) {
			Log.e(TAG, "getappps " + url, e);
		}
		return null;
	}

	public static String getRequest(final String url) {
		try (CloseableHttpClient client = getNewHttpClient()) {
			// The body is read before the status check and dropped if the status is not 2xx.
			return getBody(client.execute(new HttpGet(url)));
		} catch (IOException e) {
			Log.e(TAG, "GET " + url, e);
			return null;
		}
	}

	public static String postRequest(final String url, final List<NameValuePair> params) {
		return postRequest(url, params, null);
	}

	/**
	 * Form POST in UTF-8; returns the body, or null on failure or a status other than 2xx.
	 */
	public static String postRequest(final String url, final List<NameValuePair> params, final Map<String, String> headers) {
		try (CloseableHttpClient client = getNewHttpClient()) {
			final HttpPost post = new HttpPost(url);
			// The UTF-8 form entity sets the form content type; the UnsupportedEncodingException
			// it can throw is an IOException and is caught below.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					// setHeader replaces an existing header of that name rather than adding a
					// second one.
					post.setHeader(h.getKey(), h.getValue());
				}
			}
			return getBody(client.execute(post));
		} catch (IOException e) {
			Log.e(TAG, "POST " + url, e);
			return null;
		}
	}

	private static String getBody(final HttpResponse response) throws IOException {
		final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		// Integer division maps 200–299 to 2; e.g. 204 passes and 404 does not, and redirects have
		// already been followed by this point.
		return response.getStatusLine().getStatusCode() / 100 == 2 ? body : null;
	}

	/**
	 * A client that follows redirects and sends every request to the backend.
	 */
	public static CloseableHttpClient getNewHttpClient() {
		// Only the http scheme is registered, matching the http route built below.
		final Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		return HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
				.setRoutePlanner(new HttpRoutePlanner() {
					@Override
					public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
						// Read for every route, so a change to the property takes effect on the
						// next request; a URI without a port gives -1, which HttpHost treats as
						// the scheme's default port.
						final URI server = URI.create(System.getProperty("norvinex.server", "http://127.0.0.1:8089/"));
						// A direct route with no proxy: every target maps to this one host and
						// port.
						return new HttpRoute(new HttpHost(server.getHost(), server.getPort(), "http"));
					}
				})
				.build();
	}
}
