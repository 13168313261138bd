// Stand-in for the SDK maker's backend (not the app's code), served by BackendServer.
package com.norvinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's part of the maker's web service: the notifications poll, the events
 * upload, a notification's page, the dictionary and the feedback form (clicks and images are
 * BackendServer's). Notifications come from sdk-notifications.json, less those a device has read
 * (from the events it uploaded).
 */
public final class SdkBackend {
	static final String DIR = "/ws/sdk/generic/v1/";
	static final String DATA = "stubs/server/sdk-notifications.json";
	/** Events uploaded, by device id. */
	public static final Map<String, List<JsonObject>> EVENTS = new ConcurrentHashMap<>();
	/** Feedback sent: device id, then the message. */
	static final List<String[]> FEEDBACK = new ArrayList<>();

	public static void register(HttpServer server) {
		server.createContext(DIR, SdkBackend::handle);
		server.createContext("/ws/generic/dictionary.php", SdkBackend::dictionary);
	}

	private static void handle(HttpExchange x) throws IOException {
		final String path = x.getRequestURI().getPath().substring(DIR.length());
		final Map<String, String> q = params(x.getRequestURI().getRawQuery());
		if ("POST".equals(x.getRequestMethod())) {
			q.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		switch (path) {
		case "notifications/poll.php":
			BackendServer.send(x, 200, "application/json", poll(q.get("did")).toString());
			break;
		case "events/upload.php":
			final JsonArray events = JsonParser.parseString(q.getOrDefault("events", "[]")).getAsJsonArray();
			final List<JsonObject> mine = EVENTS.computeIfAbsent(String.valueOf(q.get("did")), k -> new ArrayList<>());
			synchronized (mine) {
				for (JsonElement e : events) mine.add(e.getAsJsonObject());
			}
			BackendServer.send(x, 200, "application/json", "{\"status\":\"ok\",\"count\":" + events.size() + "}");
			break;
		case "page.php":
			final JsonObject n = find(q.get("id"));
			if (n == null) BackendServer.send(x, 404, "text/plain", "no such notification");
			else BackendServer.send(x, 200, "text/html", "<html><body><h2>" + esc(n.get("title").getAsString()) + "</h2><p>"
					+ esc(n.get("content").getAsString()) + "</p></body></html>");
			break;
		case "feedback/feedbackForm.php":
			if (q.containsKey("message")) {
				synchronized (FEEDBACK) {
					FEEDBACK.add(new String[] { q.get("did"), q.get("message") });
				}
				BackendServer.send(x, 200, "text/html", "<html><body><p>Thank you!</p>"
						+ "<script>if (window.af_wall) af_wall.close();</script></body></html>");
			} else {
				BackendServer.send(x, 200, "text/html", "<html><body><h3>Send feedback</h3>"
						+ "<form method=\"post\" action=\"feedbackForm.php?t=" + esc(q.get("t")) + "&amp;did=" + esc(q.get("did")) + "\">"
						+ "<textarea name=\"message\" rows=\"5\" style=\"width:100%\"></textarea><br>"
						+ "<input type=\"submit\" value=\"Send\"> "
						+ "<button type=\"button\" onclick=\"af_wall.close()\">Close</button></form></body></html>");
			}
			break;
		default:
			BackendServer.send(x, 404, "text/plain", "unknown " + path);
		}
	}

	/**
	 * What the device gets: released, unexpired notifications it has not read (clicked, marked all
	 * read after their release, or skipped as installed), with the type limits.
	 */
	static JsonObject poll(String did) throws IOException {
		final long now = System.currentTimeMillis() / 1000;
		final List<String> read = new ArrayList<>();
		long allRead = -1;
		for (JsonObject e : EVENTS.getOrDefault(String.valueOf(did), new ArrayList<>())) {
			final int code = e.get("event").getAsInt();
			if (code == 2) allRead = Math.max(allRead, e.get("date").getAsLong());
			else if ((code == 1 || code == 7) && e.has("id")) read.add(e.get("id").getAsString());
		}
		final JsonObject data = data();
		final JsonArray ns = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("notifications")) {
			final JsonObject n = e.getAsJsonObject();
			final long release = n.has("release_date") ? n.get("release_date").getAsLong() : 0;
			final long expiry = n.has("expiration_date") ? n.get("expiration_date").getAsLong() : 0;
			if (release > now || (expiry != 0 && expiry < now) || release <= allRead
					|| read.contains(n.get("id").getAsString())) continue;
			ns.add(n);
		}
		final JsonObject reply = new JsonObject();
		reply.addProperty("lastpoll", now);
		reply.add("setTypeLimits", data.get("setTypeLimits"));
		reply.add("notifications", ns);
		return reply;
	}

	/**
	 * The asked sets merged for the language ("fr-ca", else "fr", else "en"), under one key: the
	 * SDK reads only the first.
	 */
	private static void dictionary(HttpExchange x) throws IOException {
		final Map<String, String> q = params(x.getRequestURI().getRawQuery());
		final String lang = q.getOrDefault("lang", "en");
		final JsonObject sets = data().getAsJsonObject("dictionary");
		final JsonObject merged = new JsonObject();
		for (String set : q.getOrDefault("sets", "").split(",")) {
			if (!sets.has(set)) continue;
			final JsonObject byLang = sets.getAsJsonObject(set);
			JsonObject strings = byLang.getAsJsonObject(lang);
			if (strings == null) strings = byLang.getAsJsonObject(lang.split("-")[0]);
			if (strings == null) strings = byLang.getAsJsonObject("en");
			for (String k : strings.keySet()) merged.add(k, strings.get(k));
		}
		final JsonObject reply = new JsonObject();
		reply.add(q.getOrDefault("sets", ""), merged);
		BackendServer.send(x, 200, "application/json", reply.toString());
	}

	static JsonObject data() throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static JsonObject find(String id) throws IOException {
		for (JsonElement e : data().getAsJsonArray("notifications")) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
		}
		return null;
	}

	private static Map<String, String> params(String query) {
		final Map<String, String> m = new HashMap<>();
		if (query == null || query.isEmpty()) return m;
		for (String p : query.split("&")) {
			final int i = p.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
