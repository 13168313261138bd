// Stand-in for the maker's web service (not the app's code): a small working server on loopback.
package com.norvinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's web service, on loopback: the app's web services under api/, the click
 * redirect and the store page it leads to, app-mix and video pages, and placeholder images (any
 * .png, .jpg or .ico path). Replies are computed from catalogue.json and from what devices sent.
 * Requests for other hosts arrive here with their own Host header and path (see af_Network).
 */
public final class BackendServer {
	static final String DATA = "stubs/server/catalogue.json";
	static final String[] APP_KEYS = { "id", "title", "packageName", "rating", "price", "oldprice", "creator", "category", "version", "vcode", "mature", "asin" };

	static final class Device {
		final Map<String, String> info = new ConcurrentHashMap<>();
		final Set<String> favorites = Collections.synchronizedSet(new LinkedHashSet<String>());
		final Map<String, JsonObject> synced = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	}

	static final class User {
		String afuid, facebookid, username = "", wall = "1", buddy = "1";
		final Set<String> devices = Collections.synchronizedSet(new LinkedHashSet<String>());
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JsonObject data;
	private final Map<String, JsonObject> apps = new LinkedHashMap<>();
	final Map<String, Device> devices = new ConcurrentHashMap<>();
	final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, String> otherIds = new ConcurrentHashMap<>();
	private final Map<String, Integer> searches = new ConcurrentHashMap<>();

	private BackendServer(int port) throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("apps")) {
			apps.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setExecutor(executor);
		server.createContext("/api/", this::api);
		server.createContext("/", this::other);
		SdkBackend.register(server);
		server.start();
	}

	public static BackendServer start(int port) throws IOException {
		AndroidUrlContent.install();
		return new BackendServer(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** What the device sent under this key with ws_register or ws_pushtoken, or null. */
	public String deviceInfo(String deviceId, String key) {
		final Device d = devices.get(deviceId);
		return d == null ? null : d.info.get(key);
	}

	/** What the device sent, in order: each as the request's name and its parameters or path. */
	public List<String> events(String deviceId) {
		final Device d = devices.get(deviceId);
		return d == null ? new ArrayList<String>() : d.events;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Backend stand-in on " + s.baseUrl());
		Thread.currentThread().join();
	}

	private void api(HttpExchange x) throws IOException {
		final Map<String, String> p = params(x.getRequestURI().getRawQuery());
		p.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		final String name = x.getRequestURI().getPath().substring(5);
		final Device d = devices.computeIfAbsent(p.containsKey("deviceid") ? p.get("deviceid") : String.valueOf(p.get("id")), k -> new Device());
		switch (name) {
		case "streams":
			send(x, 200, "application/json", streams(p).toString());
			return;
		case "stream":
			final JsonArray items = stream(p.get("id"), p.get("param"), d);
			if (items == null) {
				send(x, 404, "text/plain", "no such stream");
			} else {
				final JsonObject reply = new JsonObject();
				reply.add("items", items);
				send(x, 200, "application/json", reply.toString());
			}
			return;
		case "search":
			send(x, 200, "application/json", search(dec(p.getOrDefault("term", "")).toLowerCase(), p.getOrDefault("price", "0"), d).toString());
			return;
		case "metadatas":
			final JsonObject meta = metadatas(dec(p.getOrDefault("id", "")), d);
			send(x, meta == null ? 404 : 200, "application/json", meta == null ? "{}" : meta.toString());
			return;
		case "setfav":
			if ("1".equals(p.get("flag"))) d.favorites.add(p.get("itemid"));
			else d.favorites.remove(p.get("itemid"));
			break;
		case "sync":
			for (JsonElement group : JsonParser.parseString(p.get("json")).getAsJsonArray()) {
				final String status = str(group.getAsJsonObject(), "status");
				for (JsonElement a : group.getAsJsonObject().getAsJsonArray("listapp")) {
					if (status.equals("DEL")) d.synced.remove(str(a.getAsJsonObject(), "pname"));
					else d.synced.put(str(a.getAsJsonObject(), "pname"), a.getAsJsonObject());
				}
			}
			break;
		case "register":
		case "pushtoken":
			for (String k : new String[] { "appID", "sdk", "push" }) {
				if (p.containsKey(k)) d.info.put(k, p.get(k));
			}
			for (String k : new String[] { "device", "os", "appversion" }) {
				d.info.put(k, dec(p.getOrDefault(k, "")));
			}
			break;
		case "afauth":
			send(x, 200, "text/plain", UUID.randomUUID().toString().replace("-", ""));
			return;
		case "afgk":
			final String r = afgk(p);
			send(x, r == null ? 404 : 200, "text/plain", r == null ? "no such user" : r);
			return;
		case "click":
		case "installandclick":
		case "appshare":
		case "install":
			d.events.add(name + " " + p);
			break;
		default:
			send(x, 404, "text/plain", "unknown " + name);
			return;
		}
		send(x, 200, "text/plain", "ACK");
	}

	private JsonObject streams(Map<String, String> p) {
		final String lang = p.getOrDefault("lang", "en");
		final boolean fb = !p.getOrDefault("fbuid", "").isEmpty();
		final JsonArray sections = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("sections")) {
			final JsonObject s = e.getAsJsonObject();
			final String id = str(s, "id");
			if ((s.has("fbuid") && s.get("fbuid").getAsBoolean() != fb)
					|| (id.startsWith("snapdragon-") && !p.containsKey("snapdragon"))
					|| (id.equals("aotd") && !"1".equals(p.get("forceaotd")) && !lang.equals("en"))) continue;
			final JsonObject o = new JsonObject();
			for (String k : new String[] { "id", "title", "img", "mode", "filtered", "organization" }) {
				if (s.has(k)) o.add(k, s.get(k));
			}
			if (s.has("bylang")) o.addProperty("param", lang);
			sections.add(o);
		}
		final JsonObject reply = new JsonObject();
		reply.add("sections", sections);
		if (data.getAsJsonObject("countries").has(lang)) reply.add("country_name", data.getAsJsonObject("countries").get(lang));
		return reply;
	}

	/**
	 * The items of a stream, or null for an unknown one.
	 */
	private JsonArray stream(String id, String param, Device d) {
		final JsonArray items = new JsonArray();
		if ("favorites".equals(id)) {
			for (String aid : new ArrayList<>(d.favorites)) {
				if (apps.containsKey(aid)) items.add(app(apps.get(aid), d, "app"));
			}
		} else if ("myapps".equals(id)) {
			for (JsonObject s : new ArrayList<>(d.synced.values())) {
				items.add(myapp(s, d));
			}
		} else if ("vipsapplist".equals(id)) {
			final JsonObject person = find("people", "cid", param);
			if (person == null) return null;
			for (JsonElement aid : person.getAsJsonArray("apps")) items.add(app(apps.get(aid.getAsString()), d, "app"));
		} else if ("aotd".equals(id)) {
			final JsonArray aotd = data.getAsJsonArray("aotd");
			items.add(app(apps.get(aotd.get(LocalDate.now().getDayOfYear() % aotd.size()).getAsString()), d, "aotd"));
		} else {
			final JsonObject s = find("sections", "id", id);
			if (s == null || s.has("mode")) return null;
			if (id.equals("vips") || s.has("fbuid")) {
				for (JsonElement e : data.getAsJsonArray("people")) {
					if (id.equals("vips") || e.getAsJsonObject().has("fbid")) items.add(person(e.getAsJsonObject(), d));
				}
				return items;
			}
			final List<JsonObject> list = new ArrayList<>();
			for (JsonObject a : apps.values()) {
				if ((!s.has("price") || isFree(a) == str(s, "price").equals("free"))
						&& (!s.has("category") || str(s, "category").equals(str(a, "category")))
						&& (!s.has("bylang") || (a.has("lang") ? str(a, "lang") : "en").equals(param))) list.add(a);
			}
			list.sort("date".equals(str(s, "sort")) ? Comparator.comparing((JsonObject a) -> str(a, "date")).reversed()
					: Comparator.comparingDouble((JsonObject a) -> -a.get("rating").getAsDouble()));
			for (JsonObject a : list.subList(0, Math.min(10, list.size()))) items.add(app(a, d, "app"));
		}
		return items;
	}

	private JsonObject search(String term, String price, Device d) {
		if (!term.isEmpty()) searches.merge(term, 1, Integer::sum);
		final JsonArray found = new JsonArray();
		final Set<String> matching = new LinkedHashSet<>();
		for (JsonObject a : apps.values()) {
			if ((str(a, "title") + "\n" + str(a, "creator") + "\n" + str(a, "category")).toLowerCase().contains(term)) {
				matching.add(str(a, "id"));
				if (price.equals("0") || isFree(a) == price.equals("2")) found.add(app(a, d, "app"));
			}
		}
		final JsonArray mixes = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("appmixes")) {
			final JsonObject m = e.getAsJsonObject();
			boolean hit = str(m, "title").toLowerCase().contains(term);
			final JsonArray mixApps = new JsonArray();
			for (JsonElement aid : m.getAsJsonArray("apps")) {
				hit |= matching.contains(aid.getAsString());
				mixApps.add(app(apps.get(aid.getAsString()), d, "app"));
			}
			if (!hit) continue;
			final JsonObject o = new JsonObject();
			o.add("id", m.get("id"));
			o.add("cid", m.get("cid"));
			o.add("title", m.get("title"));
			o.addProperty("img", "mix_" + str(m, "id")); // an icon name, as AFImages.loadIcon reads it
			o.addProperty("source", baseUrl() + "mix/" + str(m, "id"));
			o.add("apps", mixApps);
			mixes.add(o);
		}
		final List<String> top = new ArrayList<>(searches.keySet());
		top.sort(Comparator.comparing((String t) -> -searches.get(t)));
		for (JsonElement t : data.getAsJsonArray("top_searches")) {
			if (!top.contains(t.getAsString())) top.add(t.getAsString());
		}
		final JsonArray tops = new JsonArray();
		top.subList(0, Math.min(10, top.size())).forEach(tops::add);
		final JsonObject reply = new JsonObject();
		reply.add("apps", found);
		reply.add("appmixes", mixes);
		reply.add("top_searches", tops);
		return reply;
	}

	private JsonObject metadatas(String pname, Device d) {
		final JsonObject a = find("apps", "packageName", pname);
		if (a == null) return null;
		final JsonObject o = app(a, d, "app");
		o.add("description", a.get("description"));
		final JsonArray screens = new JsonArray();
		for (int i = 1; i <= a.get("screens").getAsInt(); i++) {
			screens.add(baseUrl() + "img/shot_" + str(a, "id") + "_" + i + ".png?app=" + str(a, "id"));
		}
		o.add("screens", screens);
		if (a.has("video")) o.addProperty("video", baseUrl() + "www.youtube.com/watch?v=" + str(a, "video"));
		return o;
	}

	private String afgk(Map<String, String> p) {
		final String fb = p.get("facebookid");
		User u = p.containsKey("afid") ? users.get(String.valueOf(p.get("afid"))) : null;
		if (fb != null && u == null) {
			for (User v : users.values()) {
				if (fb.equals(v.facebookid)) u = v;
			}
		}
		switch (String.valueOf(p.get("f"))) {
		case "logInUserWithFacebookID":
			return u == null ? "0" : "1";
		case "createUserFromFacebook":
			synchronized (users) {
				if (u == null) {
					u = new User();
					u.afuid = String.valueOf(5001 + users.size());
					u.facebookid = fb;
					users.put(u.afuid, u);
				}
			}
			u.devices.add(p.get("deviceid"));
			return u.afuid;
		case "linkDeviceToUser":
			if (u != null) u.devices.add(p.get("deviceid"));
			return u == null ? null : "ACK";
		case "getUserIDFromFacebookID":
			return u == null ? null : u.afuid;
		case "logUserOutWithID":
			return u == null ? null : "ACK";
		case "androidBootProc1":
			if (u == null) return "{}";
			final JsonObject o = new JsonObject();
			o.addProperty("username", u.username);
			o.addProperty("shared_selection", u.username.isEmpty() ? "" : baseUrl() + "u/" + u.username);
			o.addProperty("avatarURL", baseUrl() + "img/avatar_" + u.afuid + ".png");
			o.addProperty("publishToFBWall", u.wall);
			o.addProperty("getBuddyNotifications", u.buddy);
			return o.toString();
		case "setUserPreferences":
			if (u == null) return null;
			u.wall = p.getOrDefault("publishToFBWall", u.wall);
			u.buddy = p.getOrDefault("getBuddyNotifications", u.buddy);
			return "ACK";
		case "setUsername":
			synchronized (users) {
				for (User v : users.values()) {
					if (v != u && v.username.equalsIgnoreCase(p.get("username"))) return "0";
				}
				if (u == null) return "0";
				u.username = p.get("username");
				return "1";
			}
		default:
			return null;
		}
	}

	/**
	 * The click redirect, the store page it leads to, app-mix and video pages, and images.
	 */
	private void other(HttpExchange x) throws IOException {
		final String path = x.getRequestURI().getPath();
		final Map<String, String> q = params(x.getRequestURI().getRawQuery());
		final String[] seg = path.split("/");
		if (path.startsWith("/+") && seg.length >= 2 && apps.containsKey(seg[1].substring(1))) {
			if (seg.length > 4) devices.computeIfAbsent(seg[4], k -> new Device()).events.add("doclick " + path);
			x.getResponseHeaders().set("Location", "http://play.google.com/store/apps/details?id=" + str(apps.get(seg[1].substring(1)), "packageName"));
			send(x, 302, "text/plain", "");
		} else if (path.equals("/store/apps/details") && find("apps", "packageName", q.get("id")) != null) {
			page(x, str(find("apps", "packageName", q.get("id")), "title"), str(find("apps", "packageName", q.get("id")), "description"));
		} else if (path.startsWith("/mix/") && find("appmixes", "id", path.substring(5)) != null) {
			final StringBuilder b = new StringBuilder();
			for (JsonElement aid : find("appmixes", "id", path.substring(5)).getAsJsonArray("apps")) {
				b.append(str(apps.get(aid.getAsString()), "title")).append(". ");
			}
			page(x, str(find("appmixes", "id", path.substring(5)), "title"), b.toString());
		} else if (path.endsWith("/www.youtube.com/watch")) {
			page(x, "Video " + q.get("v"), "");
		} else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".ico")) {
			final String name = seg[seg.length - 1].replaceAll("\\.(png|jpg|ico)$", "");
			final int w = Math.min(800, Integer.parseInt(q.getOrDefault("w", "72")));
			final int h = Math.min(800, Integer.parseInt(q.getOrDefault("h", "72")));
			final int[] pixels = new int[w * h];
			Arrays.fill(pixels, name.endsWith("_gray") ? 0xff9e9e9e : Color.HSBtoRGB((float) (name.hashCode() * 0.6180339887 % 1), 0.55f, 0.85f)); // golden-ratio steps: neighbouring names get hues far apart
			final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, w, h, pixels, 0, w);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			x.getResponseHeaders().set("Content-Type", "image/png");
			x.sendResponseHeaders(200, out.size());
			try (OutputStream o = x.getResponseBody()) {
				o.write(out.toByteArray());
			}
		} else {
			send(x, 404, "text/plain", "not found " + path);
		}
	}

	private JsonObject app(JsonObject a, Device d, String nature) {
		final JsonObject o = new JsonObject();
		o.addProperty("nature", nature);
		for (String k : APP_KEYS) {
			if (a.has(k)) o.add(k, a.get(k));
		}
		o.addProperty("img", baseUrl() + "img/app_" + str(a, "id") + ".png");
		if (a.has("asin")) o.addProperty("downloadurl", "amzn://apps/android?asin=" + str(a, "asin"));
		o.addProperty("favorite", d.favorites.contains(str(a, "id")) ? "1" : "0");
		return o;
	}

	/**
	 * A synced app: the catalogue's entry when there is one, else what the device sent.
	 */
	private JsonObject myapp(JsonObject s, Device d) {
		final JsonObject a = find("apps", "packageName", str(s, "pname"));
		if (a != null) return app(a, d, "app");
		final JsonObject o = new JsonObject();
		o.addProperty("nature", "app");
		o.addProperty("id", otherIds.computeIfAbsent(str(s, "pname"), k -> String.valueOf(900001 + otherIds.size())));
		o.add("title", s.get("title"));
		o.add("packageName", s.get("pname"));
		if (s.has("versionName")) o.add("version", s.get("versionName"));
		o.add("vcode", s.get("versionCode"));
		o.addProperty("favorite", d.favorites.contains(o.get("id").getAsString()) ? "1" : "0");
		return o;
	}

	private JsonObject person(JsonObject p, Device d) {
		final JsonObject o = new JsonObject();
		o.addProperty("nature", "person");
		o.add("id", p.get("cid"));
		o.add("cid", p.get("cid"));
		o.add("title", p.get("title"));
		o.addProperty("img", baseUrl() + "img/person_" + str(p, "cid") + ".png");
		if (p.has("twitter")) o.add("twitter", p.get("twitter"));
		if (p.has("fbid")) o.add("fbid", p.get("fbid"));
		o.add("action", p.get("action"));
		o.add("app", p.getAsJsonArray("apps").isEmpty() ? new JsonObject() : app(apps.get(p.getAsJsonArray("apps").get(0).getAsString()), d, "app"));
		return o;
	}

	private JsonObject find(String list, String key, String value) {
		for (JsonElement e : data.getAsJsonArray(list)) {
			if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	private static boolean isFree(JsonObject a) {
		return str(a, "price").equals("0");
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : "";
	}

	/**
	 * The second decoding of the values that the app encodes before the form does.
	 */
	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		final Map<String, String> m = new HashMap<>();
		if (query == null || query.isEmpty()) return m;
		for (String p : query.split("&")) {
			final int i = p.indexOf('=');
			m.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
		}
		return m;
	}

	private static void page(HttpExchange x, String title, String text) throws IOException {
		send(x, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2><p>" + text + "</p></body></html>");
	}

	static void send(HttpExchange x, int status, String type, String body) throws IOException {
		final byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
