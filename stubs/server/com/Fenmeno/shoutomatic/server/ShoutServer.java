/*
 * Replacement for the app's server, which can't be had: a small HTTP server on loopback that
 * keeps users, API keys, shouts, follows, favourites, listens, shares, orders, error reports and
 * uploaded files in memory and answers the app's .../api/private/ paths from that state. It starts
 * from stubs/server/data/seed.json and the files beside it. See README.
 */
package com.Fenmeno.shoutomatic.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public collection below is read and changed by the request handlers. handle is synchronized
 * on this object and the HTTP server runs its exchanges on one default thread, so requests are
 * handled one at a time; other code that touches the collections while the server runs has to lock
 * the same object to keep in step.
 */
public class ShoutServer {
	/**
	 * handle strips this prefix before route sees the path, and baseURL ends with it, so a client
	 * can append a path such as users/login.json directly.
	 */
	public static final String API = "/api/private/";
	/**
	 * This is a relative path, so it resolves against the process's working directory, and the
	 * server has to be started from the directory that holds stubs/.
	 */
	private static final File DATA = new File("stubs/server/data");

	/** An answer that is not 200: its status and JSON object body. */
	static class Refusal extends RuntimeException {
		/**
		 * handle sends this status with the message as the error field.
		 */
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static class UserRec {
		/**
		 * firstName through website start empty rather than null, so fullName and userJSON can
		 * join and write them as they are; avatar stays null until one is seeded or uploaded.
		 */
		public String id, username, password, firstName = "", lastName = "", bio = "", location = "", website = "", avatar;
		public boolean approvedToSell;
		/**
		 * This holds the ids of the users this one follows; a set, so following twice counts once.
		 */
		public final Set<String> following = new HashSet<String>();
		public JSONObject sharingInfo = new JSONObject();

		/**
		 * It joins first and last name with a space and trims, so a missing half leaves no stray
		 * space, e.g. first "Kai" and last "" gives "Kai"; with both empty it falls back to
		 * username.
		 */
		String fullName() {
			String name = (firstName + " " + lastName).trim();
			return name.length() > 0 ? name : username;
		}
	}

	public static class ShoutRec {
		/**
		 * type defaults to "p", which the streams treat as public; "d" shouts carry a target user,
		 * and "c" shouts take their id and target from an order.
		 */
		public String id, creator, name, type = "p", target, replyTo, audio, image, redirectURL, redirectID;
		/**
		 * These are boxed so that null can mean no location; shoutJSON writes a location object
		 * only when latitude is set.
		 */
		public Double latitude, longitude;
		public long created;
		public int length;
		public boolean featured, readByTarget;
		/**
		 * This maps a counter name from the count/ path to its value; "listen" also feeds the
		 * listens metric and the popular sort.
		 */
		public final Map<String, Integer> counts = new HashMap<String, Integer>();
		public final Set<String> favoritedBy = new HashSet<String>();
		/**
		 * This is a list of "service:userId" entries, so repeated shares each count toward the
		 * shares metric.
		 */
		public final List<String> sharedTo = new ArrayList<String>();
	}

	public static class OrderRec {
		/**
		 * status starts as "purchased", and create sets it to "delivered" once the seller records
		 * the shout, which then reuses the order id as its own.
		 */
		public String id, seller, buyer, title, message, status = "purchased";
		public long purchased;
		public boolean expired;
	}

	/**
	 * LinkedHashMap keeps insertion order, which is the order in which search, follower and
	 * following lists come back and are paged.
	 */
	public final Map<String, UserRec> users = new LinkedHashMap<String, UserRec>();
	/**
	 * This maps each issued key to a user id; login and register each add a new key without
	 * dropping older ones, so one user can hold several working keys.
	 */
	public final Map<String, String> apiKeys = new HashMap<String, String>();
	/**
	 * These are kept in insertion order; the streams sort a copy by created time, and shout()
	 * finds one by id with a linear scan.
	 */
	public final List<ShoutRec> shouts = new ArrayList<ShoutRec>();
	public final Map<String, OrderRec> orders = new LinkedHashMap<String, OrderRec>();
	/**
	 * Files are keyed by bare file name and served under /media/<name>; shout audio and image
	 * fields and user avatars hold these names.
	 */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Each report's answered id is its 1-based position in this list.
	 */
	public final List<JSONObject> errorReports = new ArrayList<JSONObject>();
	/** New users follow this one, whose only shout welcomes them. */
	public String welcomeUser;

	private final HttpServer http;
	/**
	 * newID uses this counter; it is shared by every prefix, so ids stay distinct within a run
	 * whatever the random tail.
	 */
	private int nextID = 1;

	/** Starts on a free loopback port with the seed data loaded. */
	public ShoutServer() throws IOException, JSONException {
		// The seed is loaded before the server starts listening, so no request sees half-loaded
		// data; a missing or malformed seed.json makes the constructor throw.
		load(new JSONObject(new String(Files.readAllBytes(new File(DATA, "seed.json").toPath()), StandardCharsets.UTF_8)));
		// Port 0 asks the system for a free port and backlog 0 takes its default; binding to the
		// loopback address keeps the server off other interfaces.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Anything handle does not answer itself, such as a NumberFormatException from a
		// non-numeric limit or coordinate, is printed and answered with a 500.
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "{\"error\":\"server error\"}", "application/json");
			}
		});
		// With no executor set, HttpServer runs every exchange on the one thread that start
		// creates.
		http.start();
	}

	public String baseURL() {
		return String.format("http://127.0.0.1:%d%s", http.getAddress().getPort(), API);
	}

	public void stop() {
		// A delay of 0 closes the listener without waiting for exchanges in progress.
		http.stop(0);
	}

	/**
	 * Users load first, then shouts, then orders through addOrder, which draws from newID, so seed
	 * orders get ids beginning o1, o2 and so on in file order; last, every entry in DATA not
	 * ending in .json is read and served under its bare name, so DATA should hold no subfolders.
	 */
	private void load(JSONObject seed) throws JSONException, IOException {
		// The getX calls throw JSONException on a missing key, which aborts construction; the optX
		// calls below default instead, e.g. optString gives "" and optBoolean false.
		welcomeUser = seed.getString("welcome_user");
		JSONArray seedUsers = seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			JSONObject u = seedUsers.getJSONObject(i);
			UserRec user = addUser(u.getString("id"), u.getString("username"), u.getString("password"));
			user.firstName = u.optString("first_name");
			user.lastName = u.optString("last_name");
			user.bio = u.optString("bio");
			user.location = u.optString("location");
			user.website = u.optString("website");
			// The null default leaves avatar null when the seed has none, so userJSON then omits
			// avatar and thumbnail.
			user.avatar = u.optString("avatar", null);
			user.approvedToSell = u.optBoolean("approved_to_sell");
			// optJSONArray gives null for a missing list, which the loop test below allows for.
			JSONArray follows = u.optJSONArray("following");
			for (int f = 0; follows != null && f < follows.length(); f++)
				user.following.add(follows.getString(f));
			if (u.has("sharing_info"))
				user.sharingInfo = u.getJSONObject("sharing_info");
		}
		JSONArray seedShouts = seed.getJSONArray("shouts");
		for (int i = 0; i < seedShouts.length(); i++) {
			JSONObject s = seedShouts.getJSONObject(i);
			ShoutRec shout = new ShoutRec();
			shout.id = s.getString("id");
			shout.creator = s.getString("creator");
			shout.name = s.getString("name");
			shout.type = s.optString("type", "p");
			shout.target = s.optString("target", null);
			shout.replyTo = s.optString("reply_to", null);
			shout.audio = s.optString("audio", null);
			shout.image = s.optString("image", null);
			shout.length = s.optInt("length");
			shout.featured = s.optBoolean("featured");
			// Seed listens become the "listen" counter that count/<id>/listen/android/ then
			// increments.
			shout.counts.put("listen", s.optInt("listens"));
			// Dates must have the form yyyy-MM-dd'T'HH:mm:ss'Z' that parseDate reads as UTC; any
			// other form aborts loading.
			shout.created = parseDate(s.getString("created"));
			// longitude is read only when latitude exists, and must then be present too, since
			// getDouble throws on a missing key.
			if (s.has("latitude")) {
				shout.latitude = s.getDouble("latitude");
				shout.longitude = s.getDouble("longitude");
			}
			shout.redirectURL = s.optString("redirect_url", null);
			shouts.add(shout);
		}
		JSONArray seedOrders = seed.getJSONArray("orders");
		for (int i = 0; i < seedOrders.length(); i++) {
			JSONObject o = seedOrders.getJSONObject(i);
			// addOrder stamps the current time and a fresh id; the next line replaces the time
			// with the seed date.
			OrderRec order = addOrder(o.getString("seller"), o.getString("buyer"), o.getString("title"), o.getString("message"));
			order.purchased = parseDate(o.getString("purchased"));
			order.expired = o.optBoolean("expired");
		}
		for (File file : DATA.listFiles()) {
			if (!file.getName().endsWith(".json"))
				files.put(file.getName(), Files.readAllBytes(file.toPath()));
		}
	}

	/**
	 * put replaces any user with the same id, along with that user's follows; username uniqueness
	 * is checked only in register.
	 */
	public UserRec addUser(String id, String username, String password) {
		UserRec user = new UserRec();
		user.id = id;
		user.username = username;
		user.password = password;
		users.put(id, user);
		return user;
	}

	/** A personal shout that the buyer has paid the seller for; the seller has yet to record it. */
	public OrderRec addOrder(String seller, String buyer, String title, String message) {
		OrderRec order = new OrderRec();
		order.id = newID("o");
		order.seller = seller;
		order.buyer = buyer;
		order.title = title;
		order.message = message;
		// load overwrites this with the seed's date for seeded orders.
		order.purchased = System.currentTimeMillis();
		orders.put(order.id, order);
		return order;
	}

	/**
	 * This returns the first shout with the id in insertion order, or null, which existingShout
	 * turns into a 404.
	 */
	public ShoutRec shout(String id) {
		for (ShoutRec shout : shouts) {
			if (shout.id.equals(id))
				return shout;
		}
		return null;
	}

	private String newID(String prefix) {
		// For example, when nextID is 3, newID("s") gives "s3" followed by the first eight
		// characters of a random UUID.
		return prefix + (nextID++) + UUID.randomUUID().toString().substring(0, 8);
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange exchange) throws IOException {
		// getPath is already percent-decoded, so media names are looked up in decoded form.
		String path = exchange.getRequestURI().getPath();
		// Media requests need no API key; the content type depends only on the extension, and
		// anything that is neither .png nor .wav goes out as audio/3gpp.
		if (path.startsWith("/media/")) {
			byte[] body = files.get(path.substring("/media/".length()));
			if (body == null)
				send(exchange, 404, "{\"error\":\"No such file\"}", "application/json");
			else
				send(exchange, 200, body, path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav" : "audio/3gpp");
			return;
		}
		if (!path.startsWith(API)) {
			send(exchange, 404, "{\"error\":\"Unknown path\"}", "application/json");
			return;
		}
		try {
			// Request is built inside the try, so a Refusal from multipart parsing also gets its
			// own status, e.g. 400 for a body without its closing boundary; route returns a
			// JSONObject or JSONArray, and its toString is the body.
			Object answer = route(new Request(exchange, path.substring(API.length())));
			send(exchange, 200, answer.toString(), "application/json");
		} catch (Refusal refusal) {
			// JSONObject.quote turns the message into an escaped JSON string literal.
			send(exchange, refusal.status, "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}", "application/json");
		} catch (JSONException e) {
			// A JSONException, e.g. a bad seed-style date or a JSON put failing, is answered as
			// 400 with its message.
			send(exchange, 400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}", "application/json");
		}
	}

	private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
	}

	/**
	 * This is the one place responses go out, and it runs once per exchange: headers first, then
	 * the body, and closing the stream ends the exchange.
	 */
	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length fixes Content-Length; for an empty body, 0 makes HttpServer use chunked
		// encoding, which still sends no bytes.
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A request's method, path below the API, signed-in user, query and body fields and files. */
	class Request {
		/**
		 * base is the media URL prefix for this request; profile and shout URLs are derived from
		 * it by swapping its /media/ segment.
		 */
		final String method, path, base;
		final UserRec user;
		final Map<String, String> fields = new HashMap<String, String>();
		final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

		Request(HttpExchange exchange, String path) throws IOException {
			method = exchange.getRequestMethod();
			this.path = path;
			String host = exchange.getRequestHeaders().getFirst("Host");
			base = "http://" + (host != null ? host : "127.0.0.1") + "/media/";
			// The header value is the key itself, with no scheme word before it; a missing or
			// unknown key leaves user null, and routes that need a user refuse later through
			// signedIn.
			String key = exchange.getRequestHeaders().getFirst("AUTHORIZATION");
			user = key != null && apiKeys.containsKey(key) ? users.get(apiKeys.get(key)) : null;
			// The query is parsed first, so a body field with the same name overwrites it.
			parseForm(exchange.getRequestURI().getRawQuery());
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole body is read into memory before parsing; the loop ends when read returns
			// -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			// The boundary comes from the header with optional quotes, e.g. boundary="xyz" gives
			// xyz; without a boundary parameter the replace leaves the whole header, and the body
			// check then answers 400. Other bodies are read as ISO-8859-1, one char per byte, so
			// percent escapes pass untouched to decode.
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body.toByteArray(), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			else
				parseForm(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
		}

		/**
		 * Repeated names keep the last value; an empty value is stored here, but field() reports
		 * it as absent.
		 */
		private void parseForm(String form) {
			if (form == null || form.isEmpty())
				return;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				// A pair with no '=' or with nothing before it, such as "=x", is dropped.
				if (eq > 0)
					fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}

		/** Strict: every part has a named Content-Disposition, and the body ends with "--boundary--". */
		private void parseMultipart(byte[] body, String boundary) {
			// ISO-8859-1 maps each byte to one char and back, so string offsets equal byte offsets
			// and file parts come back as their exact bytes.
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String delimiter = "--" + boundary;
			if (!text.startsWith(delimiter + "\r\n"))
				throw new Refusal(400, "Malformed multipart body");
			// at now points just past the first delimiter and its CRLF, at the start of the first
			// part's headers.
			int at = delimiter.length() + 2;
			while (true) {
				// A part's content ends at the CRLF before the next delimiter, so that CRLF is not
				// part of the value.
				int end = text.indexOf("\r\n" + delimiter, at);
				if (end < 0)
					throw new Refusal(400, "Malformed multipart body: no closing boundary");
				// The blank line ending the headers must come before the part's end; otherwise the
				// part has no header block.
				int headersEnd = text.indexOf("\r\n\r\n", at);
				if (headersEnd < 0 || headersEnd > end)
					throw new Refusal(400, "Malformed multipart body: a part has no headers");
				// Only the name and an optional filename are read, and other headers such as
				// Content-Type are ignored; a part with a filename attribute, even an empty one,
				// goes to uploads as raw bytes, and one without goes to fields as UTF-8 text.
				Matcher name = Pattern.compile("(?i)Content-Disposition: *form-data; *name=\"([^\"]*)\"(; *filename=\"([^\"]*)\")?")
						.matcher(text.substring(at, headersEnd));
				if (!name.find())
					throw new Refusal(400, "Malformed multipart body: a part has no name");
				// Adding 4 skips the CRLF pair that ends the headers.
				String content = text.substring(headersEnd + 4, end);
				if (name.group(2) != null)
					uploads.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
				else
					fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				// This skips the CRLF and the delimiter just found; what follows is "--" for the
				// closing delimiter or a CRLF before the next part.
				at = end + 2 + delimiter.length();
				if (text.startsWith("--", at))
					return;
				if (!text.startsWith("\r\n", at))
					throw new Refusal(400, "Malformed multipart body");
				at += 2;
			}
		}

		/**
		 * A sent empty value and an absent one both give null here; code that must tell them apart
		 * reads fields directly, as updateProfile does.
		 */
		String field(String name) {
			String value = fields.get(name);
			return value != null && !value.isEmpty() ? value : null;
		}

		/**
		 * The default is 10 and 0 gives empty lists; a value that is not a number throws
		 * NumberFormatException, which is not a Refusal and so becomes a 500.
		 */
		int limit() {
			String limit = field("limit");
			return limit != null ? Integer.parseInt(limit) : 10;
		}

		/**
		 * Routes call this where a key is required; routes that only read user also serve
		 * anonymous callers, with user null.
		 */
		UserRec signedIn() {
			if (user == null)
				throw new Refusal(401, "Please sign in first.");
			return user;
		}
	}

	/**
	 * URLDecoder also turns '+' into a space; a malformed escape such as a lone '%' throws
	 * IllegalArgumentException, and the raw text is then kept.
	 */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Paths are tested in order and the first match wins, so the fixed names users/current.json,
	 * users/search.json and shouts/create.json, and the -stream paths, have to stay ahead of the
	 * users/<id>.json and shouts/<id>.json patterns, which would otherwise take them as ids. Only
	 * a few routes look at the method.
	 */
	private Object route(Request r) throws JSONException {
		Matcher m;
		if (r.path.equals("users/login.json"))
			return login(r);
		if (r.path.equals("users/register.json"))
			return register(r);
		if (r.path.equals("users/current.json")) {
			// A PUT updates first, so the answer already shows the new profile; any other method
			// only reads, and both need sign-in.
			if (r.method.equals("PUT"))
				updateProfile(r);
			return userJSON(r.signedIn(), r.user, r, true);
		}
		// Search ignores before and after and takes the first limit matches in user insertion
		// order; with no query, contains is false for everyone and the list is empty.
		if (r.path.equals("users/search.json")) {
			List<UserRec> found = new ArrayList<UserRec>();
			for (UserRec user : users.values()) {
				if (contains(user.fullName(), r.field("query")) || contains(user.username, r.field("query")))
					found.add(user);
			}
			return usersJSON(found, r);
		}
		// The followed user is looked up first, so an unknown id gives 404 even without a key;
		// DELETE unfollows, any other method follows, and both are no-ops when the set already
		// agrees.
		if ((m = match("users/follow/([^/]+)/", r.path)) != null) {
			UserRec followed = user(m.group(1));
			if (r.method.equals("DELETE"))
				r.signedIn().following.remove(followed.id);
			else
				r.signedIn().following.add(followed.id);
			return userJSON(followed, r.user, r, false);
		}
		// followers lists the users whose following set holds this id, and following lists the
		// users this one follows, both in insertion order and paged with after moving forward.
		if ((m = match("users/([^/]+)/(followers|following)\\.json", r.path)) != null) {
			UserRec of = user(m.group(1));
			List<UserRec> list = new ArrayList<UserRec>();
			for (UserRec user : users.values()) {
				if (m.group(2).equals("followers") ? user.following.contains(of.id) : of.following.contains(user.id))
					list.add(user);
			}
			return usersJSON(page(list, r, true), r);
		}
		// self is true only when the viewer asks for their own id, which adds the private parts
		// that userJSON writes.
		if ((m = match("users/([^/]+)\\.json", r.path)) != null)
			return userJSON(user(m.group(1)), r.user, r, r.user != null && r.user.id.equals(m.group(1)));
		if ((m = match("shouts/([a-z]+(?:-[a-z]+)*)-stream\\.json", r.path)) != null)
			return stream(m.group(1), r);
		if ((m = match("shouts/replies/([^/]+)\\.json", r.path)) != null) {
			r.signedIn();
			return shoutsJSON(page(replies(existingShout(m.group(1)).id), r, false), r);
		}
		if (r.path.equals("shouts/create.json"))
			return create(r);
		if ((m = match("shouts/([^/]+)\\.json", r.path)) != null)
			return shoutRequest(existingShout(m.group(1)), r);
		// Any lower-case counter name is accepted without sign-in and starts at 1 on first use;
		// the answer is the new value, e.g. a shout seeded with 5 listens answers count 6 to
		// count/<id>/listen/android/.
		if ((m = match("count/([^/]+)/([a-z]+)/android/", r.path)) != null) {
			ShoutRec shout = existingShout(m.group(1));
			Integer count = shout.counts.get(m.group(2));
			shout.counts.put(m.group(2), count == null ? 1 : count + 1);
			return json("count", shout.counts.get(m.group(2)));
		}
		if ((m = match("share/to-(facebook|twitter)/([^/]+)\\.json", r.path)) != null) {
			r.signedIn();
			ShoutRec shout = existingShout(m.group(2));
			shout.sharedTo.add(m.group(1) + ":" + r.user.id);
			return json("shared", m.group(1));
		}
		// The six fields are copied with their raw values, and a missing one is not stored, since
		// JSONObject.put with null leaves the key out; only traceback is required, and a report
		// without it is not kept.
		if (r.path.equals("error/create.json")) {
			JSONObject report = new JSONObject();
			for (String key : new String[] { "class_name", "message", "traceback", "version", "device", "url" })
				report.put(key, r.fields.get(key));
			if (r.field("traceback") == null)
				throw new Refusal(400, "A report needs a traceback.");
			errorReports.add(report);
			// The id is the report count after adding, so the first report gets 1.
			return json("id", errorReports.size());
		}
		throw new Refusal(404, "Unknown path " + r.path);
	}

	/**
	 * matches() needs the whole path to fit the pattern, not just a prefix of it.
	 */
	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	/**
	 * This is a case-insensitive substring test, and false when either side is null.
	 */
	private static boolean contains(String text, String query) {
		return text != null && query != null && text.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
	}

	/**
	 * An unknown id becomes a 404 answer here, so callers can use the result directly.
	 */
	private UserRec user(String id) {
		UserRec user = users.get(id);
		if (user == null)
			throw new Refusal(404, "No such Shouter.");
		return user;
	}

	private ShoutRec existingShout(String id) {
		ShoutRec shout = shout(id);
		if (shout == null)
			throw new Refusal(404, "No such Shout.");
		return shout;
	}

	// ---- users ----

	private JSONObject login(Request r) throws JSONException {
		// Usernames match ignoring case and passwords exactly; String.valueOf gives "null" for a
		// missing username, so equalsIgnoreCase gets an argument, and a missing password never
		// matches. Each success issues a new key.
		for (UserRec user : users.values()) {
			if (user.username.equalsIgnoreCase(String.valueOf(r.field("username"))) && user.password.equals(r.field("password")))
				return json("api_key", newKey(user));
		}
		throw new Refusal(401, "Wrong user name or password.");
	}

	private JSONObject register(Request r) throws JSONException {
		String name = r.field("username"), password = r.field("password");
		if (name == null || password == null)
			throw new Refusal(400, "A user name and a password are needed.");
		// Uniqueness is checked ignoring case, as login matches names, so no two registered
		// accounts can share a login name.
		for (UserRec user : users.values()) {
			if (user.username.equalsIgnoreCase(name))
				throw new Refusal(409, "That user name is taken.");
		}
		UserRec user = addUser(newID("u"), name, password);
		// New users follow welcomeUser from the start, so that user's public shouts show in their
		// home stream.
		user.following.add(welcomeUser);
		return json("api_key", newKey(user));
	}

	public String newKey(UserRec user) {
		String key = UUID.randomUUID().toString();
		apiKeys.put(key, user.id);
		return key;
	}

	/**
	 * fields is read directly rather than through field(), so an empty value clears a text field
	 * while a missing one keeps the old value.
	 */
	private void updateProfile(Request r) {
		UserRec user = r.signedIn();
		user.firstName = value(r.fields.get("first_name"), user.firstName);
		user.lastName = value(r.fields.get("last_name"), user.lastName);
		user.location = value(r.fields.get("location"), user.location);
		user.website = value(r.fields.get("website"), user.website);
		user.bio = value(r.fields.get("bio"), user.bio);
		byte[] avatar = r.uploads.get("avatar");
		// Each upload gets a new file name, so earlier avatar files stay in files.
		if (avatar != null && avatar.length > 0) {
			user.avatar = newID("avatar") + ".png";
			files.put(user.avatar, avatar);
		}
	}

	private static String value(String sent, String old) {
		return sent != null ? sent : old;
	}

	private JSONArray usersJSON(List<UserRec> list, Request r) throws JSONException {
		JSONArray array = new JSONArray();
		// This cuts the list at limit, a cut that page has already made for the paged lists.
		for (int i = 0; i < list.size() && i < r.limit(); i++)
			array.put(userJSON(list.get(i), r.user, r, false));
		return array;
	}

	/** A user as the viewer sees them; one's own adds notifications, sharing and orders. */
	JSONObject userJSON(UserRec user, UserRec viewer, Request r, boolean self) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", user.id);
		json.put("private", false);
		// is_following is whether the viewer follows this user, and is_follower whether this user
		// follows the viewer; both are false without a viewer.
		json.put("is_following", viewer != null && viewer.following.contains(user.id));
		json.put("is_follower", viewer != null && user.following.contains(viewer.id));
		json.put("first_name", user.firstName);
		json.put("last_name", user.lastName);
		json.put("full_name", user.fullName());
		json.put("bio", user.bio);
		json.put("location", user.location);
		json.put("website", user.website);
		if (user.avatar != null) {
			json.put("avatar", r.base + user.avatar);
			json.put("thumbnail", r.base + user.avatar);
		}
		json.put("profile_url", r.base.replace("/media/", "/users/") + user.id);
		// Counts are recomputed on every call by scanning all users and shouts; shout_count counts
		// only type "p".
		int followers = 0, shoutCount = 0;
		for (UserRec other : users.values())
			followers += other.following.contains(user.id) ? 1 : 0;
		for (ShoutRec shout : shouts)
			shoutCount += shout.creator.equals(user.id) && shout.type.equals("p") ? 1 : 0;
		json.put("follower_count", followers);
		json.put("following_count", user.following.size());
		json.put("shout_count", shoutCount);
		json.put("approved_to_sell", user.approvedToSell);
		json.put("max_record_length", 90);
		if (self) {
			int unread = 0;
			// Unread means a "d" shout aimed at this user that the direct stream has not yet
			// returned on a page.
			for (ShoutRec shout : shouts)
				unread += shout.type.equals("d") && user.id.equals(shout.target) && !shout.readByTarget ? 1 : 0;
			json.put("notifications", json("direct_shouts", unread));
			json.put("sharing_info", user.sharingInfo);
			json.put("post_shout_redirect", json("record_id", "redirect-" + user.id));
			json.put("commerce", commerceJSON(user, r));
		}
		return json;
	}

	private JSONObject commerceJSON(UserRec user, Request r) throws JSONException {
		JSONObject sold = new JSONObject(), purchased = new JSONObject();
		// Orders are keyed by id in each object; a user who is both seller and buyer of one order
		// sees it in both.
		for (OrderRec order : orders.values()) {
			if (order.seller.equals(user.id))
				sold.put(order.id, orderJSON(order, r));
			if (order.buyer.equals(user.id))
				purchased.put(order.id, orderJSON(order, r));
		}
		JSONObject personalShouts = new JSONObject();
		personalShouts.put("sold", sold);
		personalShouts.put("purchased", purchased);
		JSONObject commerce = new JSONObject();
		commerce.put("personal_shouts", personalShouts);
		return commerce;
	}

	private JSONObject orderJSON(OrderRec order, Request r) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("title", order.title);
		json.put("message", order.message);
		json.put("status", order.status);
		json.put("purchased", formatDate(order.purchased));
		json.put("expired", order.expired);
		// a party whose account is gone is left out
		if (users.containsKey(order.buyer))
			json.put("buyer", userJSON(users.get(order.buyer), null, r, false));
		// Both parties are rendered with no viewer and self false, so their follow flags are false
		// and their private parts are left out.
		if (users.containsKey(order.seller))
			json.put("seller", userJSON(users.get(order.seller), null, r, false));
		return json;
	}

	// ---- shouts ----

	private Object stream(String name, Request r) throws JSONException {
		List<ShoutRec> list = new ArrayList<ShoutRec>();
		// Names starting with "public" allow anonymous callers, so me may be null there; every
		// other name needs sign-in.
		UserRec me = name.startsWith("public") ? r.user : r.signedIn();
		for (ShoutRec shout : newestFirst()) {
			boolean isPublic = shout.type.equals("p");
			boolean in;
			// home takes one's own and followed users' public shouts; public uses the user_id
			// field instead of the caller; public-reply looks shout_id up for each shout tested,
			// so a missing id gives 404 once there is a shout to test; search matches the shout
			// name or the creator's full name. An unknown name reaches its throw only inside the
			// loop, so with no shouts at all it gives an empty list.
			if (name.equals("home"))
				in = isPublic && (shout.creator.equals(me.id) || me.following.contains(shout.creator));
			else if (name.equals("user"))
				in = isPublic && shout.creator.equals(me.id);
			else if (name.equals("favorite"))
				in = shout.favoritedBy.contains(me.id);
			else if (name.equals("live") || name.equals("popular"))
				in = isPublic;
			else if (name.equals("featured"))
				in = isPublic && shout.featured;
			else if (name.equals("public"))
				in = isPublic && shout.creator.equals(r.field("user_id"));
			else if (name.equals("public-reply"))
				in = isPublic && existingShout(r.field("shout_id")).id.equals(shout.replyTo);
			else if (name.equals("direct"))
				in = shout.type.equals("d") && me.id.equals(shout.target);
			else if (name.equals("search"))
				in = isPublic && (contains(shout.name, r.field("query")) || contains(users.get(shout.creator).fullName(), r.field("query")));
			else
				throw new Refusal(404, "Unknown stream " + name);
			if (in)
				list.add(shout);
		}
		// Collections.sort is stable, so shouts with equal listens keep the newest-first order.
		if (name.equals("popular")) {
			Collections.sort(list, new Comparator<ShoutRec>() {
				public int compare(ShoutRec a, ShoutRec b) {
					return listens(b) - listens(a);
				}
			});
		}
		// Only the shouts on the returned page are marked read, so each page the target fetches
		// lowers the unread count in userJSON by its size.
		List<ShoutRec> page = page(list, r, false);
		if (name.equals("direct")) {
			for (ShoutRec shout : page)
				shout.readByTarget = true;
		}
		return shoutsJSON(page, r);
	}

	private static int listens(ShoutRec shout) {
		Integer count = shout.counts.get("listen");
		return count == null ? 0 : count;
	}

	/**
	 * This sorts a copy, so the shouts list keeps its insertion order.
	 */
	private List<ShoutRec> newestFirst() {
		List<ShoutRec> list = new ArrayList<ShoutRec>(shouts);
		Collections.sort(list, new Comparator<ShoutRec>() {
			public int compare(ShoutRec a, ShoutRec b) {
				return Long.compare(b.created, a.created);
			}
		});
		return list;
	}

	/**
	 * Only public replies are counted, newest first.
	 */
	private List<ShoutRec> replies(String shoutID) {
		List<ShoutRec> list = new ArrayList<ShoutRec>();
		for (ShoutRec shout : newestFirst()) {
			if (shoutID.equals(shout.replyTo) && shout.type.equals("p"))
				list.add(shout);
		}
		return list;
	}

	/**
	 * One page of an ordered list: "before" an item gives the ones after it in the order (older
	 * shouts), "after" an item the ones before it (newer shouts), or, for a list of users that
	 * is paged forward, the ones after it; then at most "limit".
	 */
	private <T> List<T> page(List<T> list, Request r, boolean afterPagesForward) {
		// Items are matched by id, and an unknown before or after id is ignored rather than
		// refused.
		List<String> ids = new ArrayList<String>();
		for (T item : list)
			ids.add(item instanceof ShoutRec ? ((ShoutRec) item).id : ((UserRec) item).id);
		int from = 0, to = list.size();
		// For shouts newest first with ids s5, s4, s3, s2, s1, before=s4 sets from to 2, giving
		// s3, s2, s1; after=s2 sets to to 3, giving s5, s4, s3; both together give s3.
		if (r.field("before") != null && ids.contains(r.field("before")))
			from = ids.indexOf(r.field("before")) + 1;
		if (r.field("after") != null && ids.contains(r.field("after"))) {
			// For users a, b, c, after=a gives b and c; when before is also sent, after's position
			// wins for from.
			if (afterPagesForward)
				from = ids.indexOf(r.field("after")) + 1;
			else
				to = ids.indexOf(r.field("after"));
		}
		// Math.max keeps subList from getting an end below its start, e.g. before=s2 with after=s4
		// gives from 4 and to 1, so an empty page.
		List<T> page = new ArrayList<T>(list.subList(from, Math.max(from, to)));
		// The cut is a view of the fresh copy, not of the caller's list.
		return page.size() > r.limit() ? page.subList(0, r.limit()) : page;
	}

	private JSONArray shoutsJSON(List<ShoutRec> list, Request r) throws JSONException {
		JSONArray array = new JSONArray();
		for (ShoutRec shout : list)
			array.put(shoutJSON(shout, r, false));
		return array;
	}

	/**
	 * detail adds the replies and the parent shout, each built with detail false, so nesting stops
	 * one level down.
	 */
	JSONObject shoutJSON(ShoutRec shout, Request r, boolean detail) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("shout_id", shout.id);
		json.put("shout_name", shout.name);
		json.put("shout_type", shout.type);
		json.put("creator", userJSON(users.get(shout.creator), r.user, r, false));
		json.put("created", formatDate(shout.created));
		json.put("length", shout.length);
		json.put("text_only", false);
		// mp3_url points at the stored file whatever its format; create stores recordings as
		// <id>.3gp, which /media/ serves as audio/3gpp.
		if (shout.audio != null)
			json.put("mp3_url", r.base + shout.audio);
		if (shout.image != null) {
			JSONObject image = new JSONObject();
			image.put("preview", r.base + shout.image);
			image.put("shout_stream", r.base + shout.image);
			json.put("image", image);
		}
		if (shout.latitude != null) {
			JSONObject location = new JSONObject();
			location.put("address", "");
			location.put("city_name", "");
			location.put("country_code", "");
			location.put("country_name", "");
			location.put("id", "loc-" + shout.id);
			// Coordinates go out as strings with six decimals and a dot under Locale.US, e.g. 51.5
			// becomes "51.500000".
			location.put("latitude", String.format(Locale.US, "%.6f", shout.latitude));
			location.put("longitude", String.format(Locale.US, "%.6f", shout.longitude));
			location.put("postal_code", "");
			location.put("region_name", "");
			json.put("location", location);
		}
		// JSONObject.NULL makes a missing redirect appear as JSON null; plain null would leave the
		// key out.
		json.put("post_shout_redirect", json("redirect_url", shout.redirectURL != null ? shout.redirectURL : JSONObject.NULL));
		json.put("is_favorite", r.user != null && shout.favoritedBy.contains(r.user.id));
		List<ShoutRec> replies = replies(shout.id);
		boolean hasReplied = false;
		for (ShoutRec reply : replies)
			hasReplied |= r.user != null && reply.creator.equals(r.user.id);
		json.put("has_replied", hasReplied);
		json.put("short_url", r.base.replace("/media/", "/s/") + shout.id);
		json.put("full_url", r.base.replace("/media/", "/shouts/") + shout.id);
		JSONObject metrics = new JSONObject();
		metrics.put("listens", listens(shout));
		metrics.put("favorites", shout.favoritedBy.size());
		metrics.put("shares", shout.sharedTo.size());
		metrics.put("replies", replies.size());
		json.put("metrics", metrics);
		if (detail) {
			json.put("replies", shoutsJSON(replies, r));
			if (shout.replyTo != null && shout(shout.replyTo) != null)
				json.put("reply_to", shoutJSON(shout(shout.replyTo), r, false));
		}
		return json;
	}

	/**
	 * PUT sets or clears the caller's favourite and answers with the detailed shout; DELETE by the
	 * creator removes it and answers with its id; other methods only read. Deleting leaves its
	 * files and the replies that point to it.
	 */
	private JSONObject shoutRequest(ShoutRec shout, Request r) throws JSONException {
		if (r.method.equals("PUT")) {
			// is_favorite is checked before sign-in, so a bad value gives 400 even without a key.
			if ("true".equals(r.field("is_favorite")))
				shout.favoritedBy.add(r.signedIn().id);
			else if ("false".equals(r.field("is_favorite")))
				shout.favoritedBy.remove(r.signedIn().id);
			else
				throw new Refusal(400, "is_favorite must be true or false.");
		} else if (r.method.equals("DELETE")) {
			if (!shout.creator.equals(r.signedIn().id))
				throw new Refusal(403, "Only its Shouter can delete a Shout.");
			// This leaves shouts only; entries in files and its counts are not touched.
			shouts.remove(shout);
			return json("deleted", shout.id);
		}
		return shoutJSON(shout, r, true);
	}

	/**
	 * The recording must be the multipart file part named file; a missing or empty one is refused
	 * before any state changes.
	 */
	private JSONObject create(Request r) throws JSONException {
		UserRec me = r.signedIn();
		byte[] audio = r.uploads.get("file");
		if (audio == null || audio.length == 0)
			throw new Refusal(400, "A Shout needs its recording.");
		ShoutRec shout = new ShoutRec();
		shout.type = r.field("shout_type") != null ? r.field("shout_type") : "p";
		// A "c" shout fulfils the caller's order named by the id field: the order must exist, be
		// sold by the caller and still be "purchased"; it then turns "delivered", and the shout
		// takes the order's id and its buyer as target.
		if (shout.type.equals("c")) {
			OrderRec order = orders.get(r.field("id"));
			if (order == null || !order.seller.equals(me.id) || !order.status.equals("purchased"))
				throw new Refusal(400, "There is no pending order " + r.field("id") + " for you.");
			order.status = "delivered";
			shout.id = order.id;
			shout.target = order.buyer;
		} else {
			shout.id = newID("s");
			// A "d" shout needs a target field naming an existing user, or the answer is 404.
			if (shout.type.equals("d"))
				shout.target = user(r.field("target")).id;
		}
		shout.creator = me.id;
		shout.name = r.field("shout_name") != null ? r.field("shout_name") : "";
		// response_to must name an existing shout, or the answer is 404.
		if (r.field("response_to") != null)
			shout.replyTo = existingShout(r.field("response_to")).id;
		shout.created = System.currentTimeMillis();
		// Files are named after the shout id, e.g. s3 with its random tail plus .3gp; an image is
		// stored the same way with .png.
		shout.audio = shout.id + ".3gp";
		files.put(shout.audio, audio);
		byte[] image = r.uploads.get("image_file");
		if (image != null && image.length > 0) {
			shout.image = shout.id + ".png";
			files.put(shout.image, image);
		}
		// Both coordinates have to be sent; a value that is not a number throws
		// NumberFormatException, answered as 500.
		if (r.field("latitude") != null && r.field("longitude") != null) {
			shout.latitude = Double.parseDouble(r.field("latitude"));
			shout.longitude = Double.parseDouble(r.field("longitude"));
		}
		shout.redirectURL = r.field("redirect_url");
		shout.redirectID = r.field("redirect_id");
		shouts.add(shout);
		JSONObject answer = new JSONObject();
		answer.put("shout", shoutJSON(shout, r, true));
		// The shouter sees themselves with self true, so the answer has their private parts and a
		// shout_count that includes a new "p" shout.
		answer.put("shouter", userJSON(me, me, r, true));
		return answer;
	}

	// ---- helpers ----

	private static JSONObject json(String key, Object value) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
	}

	/**
	 * Each call builds a new formatter, so no SimpleDateFormat is shared between calls; times are
	 * written and read in UTC with a literal Z.
	 */
	private static SimpleDateFormat utc() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static String formatDate(long millis) {
		return utc().format(new Date(millis));
	}

	/**
	 * A ParseException is rewrapped as JSONException, so a bad seed date aborts load the same way
	 * malformed JSON does.
	 */
	static long parseDate(String date) throws JSONException {
		try {
			return utc().parse(date).getTime();
		} catch (java.text.ParseException e) {
			throw new JSONException("Bad date " + date);
		}
	}
}
