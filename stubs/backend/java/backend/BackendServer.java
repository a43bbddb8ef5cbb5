/*
 * Local stand-in for the app's web back end, which cannot be had: the app's API hosts
 * (api.redlaser.com, api.staging.redlaser.com, dev1.redlaser.com), the search hosts, the tracking
 * host data.redlaser.com, the Mocha checkout hosts and the PayPal payment page, autosug.ebay.com,
 * the bit.ly URL shortener, the aisle411.ws in-store map service, the rover install tracker, the
 * test-locations host, the share-list pages and the image hosts. Not the real service: own code
 * written from the app's callers and parsers; every answer is computed from the request and the
 * data file stubs/backend/data.json. It listens on 127.0.0.1 port 80 (http) and 443 (https, with a
 * certificate made at start by keytool and trusted through javax.net.ssl.trustStore); the JVM
 * reaches it by name through -Djdk.net.hosts.file=stubs/backend/hosts.
 *
 * Not rebuilt: ads answer with no ad; tracking and install pings answer 200 and are kept for
 * tests (getTrackingEvents, getInstallPings); checkout is billing and stays unpaid until a test
 * calls setPaid(true).
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public final class BackendServer implements HttpHandler {

	/**
	 * The running servers and what tests read or set are kept JVM-wide in the system properties,
	 * so that every class loader (each Robolectric sandbox loads its own copy of this class) sees
	 * one server: { HttpServer, HttpsServer, List tracking events, List install pings, AtomicBoolean paid,
	 * List request URLs }.
	 */
	private static final String STATE = "backend.BackendServer.state";
	private static final String PASS = "backend";
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** A test sets this system property to have tracking and rover pings answer that HTTP status (kept all the same). */
	public static final String TRACKING_STATUS = "backend.tracking.status";

	private final JSONObject mData;
	private final Object[] mState;
	private final Map<String, JSONObject> mLists = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, JSONObject> mCarts = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Short links live only in this list, which belongs to one server instance. After stop() and a
	 * new start, an old hash leads either to whichever long URL took that index again or to a 404.
	 * bit.ly, by contrast, keeps its links on the service.
	 */
	private final List<String> mShortUrls = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger mSeq = new AtomicInteger(1000);

	private BackendServer(JSONObject data, Object[] state) {
		mData = data;
		mState = state;
	}

	/** Starts the server on first call; later calls do nothing while it runs. */
	public static void start() {
		synchronized (System.getProperties()) {
			Object[] state = state();
			if (state[0] != null) {
				return;
			}
			try {
				File dir = new File(System.getProperty("backend.dir", "stubs/backend"));
				JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
				BackendServer handler = new BackendServer(data, state);
				ExecutorService pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend");
					t.setDaemon(true);
					return t;
				});
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				http.createContext("/", handler);
				http.setExecutor(pool);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(tls(new File(dir, "hosts"))));
				https.createContext("/", handler);
				https.setExecutor(pool);
				http.start();
				https.start();
				warmUp(https.getHttpsConfigurator().getSSLContext());
				state[0] = http;
				state[1] = https;
			} catch (Exception e) {
				throw new IllegalStateException("back-end stand-in did not start", e);
			}
		}
	}

	/** Stops the server and forgets what it received and the paid switch. */
	public static void stop() {
		synchronized (System.getProperties()) {
			Object[] state = (Object[]) System.getProperties().remove(STATE);
			if (state != null && state[0] != null) {
				((HttpServer) state[0]).stop(0);
				((HttpServer) state[1]).stop(0);
			}
		}
	}

	/** Each tracking event that arrived (one JSON object each, as the app posted it), oldest first. */
	public static List<String> getTrackingEvents() {
		return received(2);
	}

	/** The full URL of each install ping (installping and rover pixels) that arrived, oldest first. */
	public static List<String> getInstallPings() {
		return received(3);
	}

	/** The full URL of every request that arrived, oldest first. */
	public static List<String> getRequests() {
		return received(5);
	}

	/** Forgets the tracking events, install pings and requests received so far. */
	public static void clearReceived() {
		list(2).clear();
		list(3).clear();
		list(5).clear();
	}

	/** Checkout is unpaid unless a test switches it to paid here. */
	public static void setPaid(boolean paid) {
		((AtomicBoolean) state()[4]).set(paid);
	}

	public static void main(String[] args) {
		start();
		System.out.println("back-end stand-in listening on 127.0.0.1:80 and :443");
	}

	private static Object[] state() {
		synchronized (System.getProperties()) {
			Object[] state = (Object[]) System.getProperties().get(STATE);
			if (state == null) {
				state = new Object[] { null, null, Collections.synchronizedList(new ArrayList<String>()),
						Collections.synchronizedList(new ArrayList<String>()), new AtomicBoolean(false),
						Collections.synchronizedList(new ArrayList<String>()) };
				System.getProperties().put(STATE, state);
			}
			return state;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> list(int i) {
		return (List<String>) state()[i];
	}

	private static List<String> received(int i) {
		List<String> list = list(i);
		synchronized (list) {
			return new ArrayList<String>(list);
		}
	}

	/**
	 * Makes a key pair whose certificate names every host of the hosts file, with keytool, and
	 * trusts that certificate JVM-wide through javax.net.ssl.trustStore.
	 */
	private static SSLContext tls(File hostsFile) throws Exception {
		StringBuilder san = new StringBuilder();
		for (String line : Files.readAllLines(hostsFile.toPath())) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < words.length; i++) {
				san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(words[i]);
			}
		}
		File dir = Files.createTempDirectory("backend-tls").toFile();
		dir.deleteOnExit();
		File keys = new File(dir, "server.p12");
		keys.deleteOnExit();
		String javaHome = System.getenv("JAVA_HOME") != null ? System.getenv("JAVA_HOME") : System.getProperty("java.home");
		Process keytool = new ProcessBuilder(javaHome + "/bin/keytool", "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=backend stand-in", "-ext", san.toString(),
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
				.redirectErrorStream(true).start();
		String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys.toPath())) {
			key.load(in, PASS.toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("backend", key.getCertificate("backend"));
		File trustFile = new File(dir, "trust.p12");
		trustFile.deleteOnExit();
		try (OutputStream o = Files.newOutputStream(trustFile.toPath())) {
			trust.store(o, PASS.toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(key, PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/**
	 * Shakes hands once with the https server while a Conscrypt provider (Robolectric puts one
	 * first) is set aside, so that the JDK's own TLS classes initialise with the JDK's elliptic
	 * curve parameters, which Conscrypt's do not all cover.
	 */
	private static void warmUp(SSLContext context) throws IOException {
		Provider conscrypt = Security.getProvider("Conscrypt");
		int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
		if (conscrypt != null) {
			Security.removeProvider("Conscrypt");
		}
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", 443)) {
			socket.startHandshake();
		} finally {
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, position);
			}
		}
	}

	// ---------------------------------------------------------------- requests and answers

	/** One request: lower-case host without port, raw path, full URL and the decoded parameters. */
	private static final class Req {
		String host;
		String path;
		String url;
		final Map<String, String> q = new HashMap<String, String>();

		String get(String name) {
			return q.get(name);
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(q.get(name).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}
	}

	private static final class Reply {
		int status = 200;
		String type;
		byte[] body;
		String location;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req();
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host;
			URI uri = ex.getRequestURI();
			req.url = (ex instanceof HttpsExchange ? "https://" : "http://") + host + uri.getRawPath()
					+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
			req.host = host.replaceAll(":\\d+$", "").toLowerCase();
			req.path = uri.getRawPath();
			params(req.q, uri.getRawQuery());
			list(5).add(req.url);
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("POST".equals(ex.getRequestMethod())) {
				params(req.q, new String(body, StandardCharsets.UTF_8));
			}
			reply = route(req);
			if (Boolean.getBoolean("backend.log")) {
				System.out.println("backend " + ex.getRequestMethod() + " " + req.url + " -> " + reply.status);
			}
		} catch (Exception e) {
			reply = text(500, "back-end stand-in error: " + e);
		}
		if (reply.location != null) {
			ex.getResponseHeaders().set("Location", reply.location);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	/** Adds the name=value pairs of a query or form body; a name seen before keeps its first value. */
	private static void params(Map<String, String> q, String raw) {
		if (raw == null || raw.length() == 0) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (!q.containsKey(decode(name))) {
				q.put(decode(name), decode(value));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private Reply route(Req req) throws Exception {
		switch (req.host) {
		case "api.redlaser.com":
		case "api.staging.redlaser.com":
		case "dev1.redlaser.com":
			return api(req.path.substring(1), req);
		case "api.search.redlaser.com":
		case "api3.redlaser.com":
			return search(req);
		case "data.redlaser.com":
			return tracking(req);
		case "mocha.redlaser.com":
		case "mochatestapi.ebay.com":
			return mocha(req);
		case "www.paypal.com":
			return paypal(req);
		case "autosug.ebay.com":
			return autosuggest(req);
		case "aisle411.ws":
			return aisle411(req);
		case "rover.tracker.example":
			list(3).add(req.url);
			return text(Integer.getInteger(TRACKING_STATUS, 200), "OK");
		case "testlocations.example":
			return testLocations();
		case "bit.ly":
		case "api-ssl.bitly.com":
		case "api.bitly.com":
			return shortener(req);
		case "www.product-lists.example":
		case "www.scanapp.example":
			return sharePage(req);
		default:
			return image(req);
		}
	}

	private Reply api(String name, Req req) throws Exception {
		switch (name) {
		case "applaunch":
			return json(o("sample_upcs", mData.getJSONArray("sample_upcs")));
		case "installping":
			list(3).add(req.url);
			return json(o("status", "OK"));
		case "prodinfo":
			return prodinfo(req);
		case "offers":
			return offers(req);
		case "productreviews":
			return reviews(req);
		case "relatedprod":
			return related(req);
		case "popprod":
			return popular(req);
		case "addlist":
			return addlist(req);
		case "ads":
			return json(new JSONObject());
		case "merchantinfo":
			return merchantInfo(req);
		case "merchantdeals":
			return json(page(dealsWhere(req.get("merchantId"), null, null, false), req));
		case "topdeals":
			return json(page(dealsWhere(null, null, null, true), req));
		case "recommendeddeals":
			return recommendedDeals(req);
		case "getdeals":
			return getDeals(req);
		case "circular":
			return circular(req);
		case "nearbystores":
			return nearbyStores(req);
		case "locdetail":
			return locDetail(req);
		case "checkin":
			return checkin(req);
		case "nearby":
			return geofences(req);
		case "pushreg":
			return json(o("status", req.get("token") != null && req.get("token").length() > 0 ? "OK" : "ERROR no token"));
		default:
			return text(404, "unknown call " + name);
		}
	}

	// ---------------------------------------------------------------- products

	/** Digits of a scanned code as an EAN-13 (a 12-digit UPC-A gets its leading 0), or null. */
	private static String ean(String code) {
		if (code == null || !code.matches("\\d{12,13}")) {
			return null;
		}
		return code.length() == 12 ? "0" + code : code;
	}

	private JSONObject product(String code) throws JSONException {
		String ean = ean(code);
		JSONArray products = mData.getJSONArray("products");
		for (int i = 0; ean != null && i < products.length(); i++) {
			if (products.getJSONObject(i).getString("ean").equals(ean)) {
				return products.getJSONObject(i);
			}
		}
		return null;
	}

	private String img(String kind, String name) throws JSONException {
		return mData.getString("image_base") + kind + "/" + name + ".png";
	}

	/** A product as the related, popular and search lists show it. */
	private JSONObject item(JSONObject p) throws JSONException {
		return o("ean", p.getString("ean"), "title", p.getString("title"), "imgurl", img("products", p.getString("ean")),
				"market_price", p.getJSONObject("market_price"));
	}

	/** Unknown code: an empty body, which the parser turns into no product info. */
	private Reply prodinfo(Req req) throws JSONException {
		JSONObject p = product(req.get("barcode"));
		if (p == null) {
			return text(200, "");
		}
		return json(o("ean", p.getString("ean"), "title", p.getString("title"), "imgurl", img("products", p.getString("ean")),
				"description", p.getString("description"), "source", p.getString("source")));
	}

	/**
	 * Online offers in one section, store offers in another, nearest store first with its
	 * distance in miles from loc. Unknown code: no sections.
	 */
	private Reply offers(Req req) throws JSONException {
		JSONObject p = product(req.get("barcode"));
		if (p == null) {
			return json(o("offers", new JSONArray()));
		}
		double[] here = latlon(req.get("loc"));
		JSONArray online = new JSONArray();
		List<JSONObject> local = new ArrayList<JSONObject>();
		JSONArray offers = p.getJSONArray("offers");
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.getJSONObject(i);
			JSONObject out = o("merchant", merchant(offer.getString("merchant_id")).getString("merchant"),
					"merchant_id", offer.getString("merchant_id"), "link", offer.getString("link"),
					"price", o("value", offer.getString("price"), "currency", offer.getString("currency")),
					"condition", offer.getString("condition"), "iac_flow", offer.optInt("iac_flow", 0));
			if (!offer.has("location_id")) {
				online.put(out);
				continue;
			}
			JSONObject store = store(offer.getString("merchant_id"), offer.getString("location_id"));
			out.put("location", o("name", store.getString("location_name"), "address", store.getString("address"),
					"city", store.getString("city"), "state", store.getString("state"), "postal", store.getString("postal"),
					"phone", store.getString("phone"), "latlon", store.getString("latlon"),
					"internal_storeid", offer.optString("internal_storeid")));
			if (here != null) {
				double miles = metres(here, latlon(store.getString("latlon"))) / 1609.344;
				out.put("distance", o("value", Math.round(miles * 100) / 100.0));
			}
			local.add(out);
		}
		Collections.sort(local, Comparator.comparingDouble(x -> x.optJSONObject("distance") == null ? 0 : x.optJSONObject("distance").optDouble("value")));
		JSONArray sections = new JSONArray();
		if (online.length() > 0) {
			sections.put(o("header", "Online", "logoid", "googlelogo_24", "section_type", "online", "offers", online));
		}
		if (!local.isEmpty()) {
			sections.put(o("header", "Nearby stores", "section_type", "local", "offers", new JSONArray(local)));
		}
		JSONObject answer = o("title", p.getString("title"), "description", p.getString("description"),
				"imgurl", img("products", p.getString("ean")), "offers", sections);
		if (p.has("details")) {
			answer.put("details", p.getJSONObject("details"));
		}
		if (p.has("extended_details")) {
			answer.put("extended_details", p.getJSONArray("extended_details"));
		}
		return json(answer);
	}

	/** One page of the reviews of all review sets; the combined score is the mean out of 5. */
	private Reply reviews(Req req) throws JSONException {
		JSONObject p = product(req.get("barcode"));
		String ean = p != null ? p.getString("ean") : String.valueOf(req.get("barcode"));
		JSONArray sets = p != null ? p.getJSONArray("reviews") : new JSONArray();
		int size = req.getInt("pagesize", 10);
		int from = (req.getInt("pagenum", 1) - 1) * size;
		int count = 0;
		double sum = 0;
		JSONArray pageSets = new JSONArray();
		for (int i = 0; i < sets.length(); i++) {
			JSONObject set = sets.getJSONObject(i);
			JSONArray reviews = set.getJSONArray("reviews");
			JSONArray shown = new JSONArray();
			for (int j = 0; j < reviews.length(); j++, count++) {
				sum += reviews.getJSONObject(j).getDouble("score") * 5 / set.getInt("maxscore");
				if (count >= from && count < from + size) {
					shown.put(reviews.getJSONObject(j));
				}
			}
			if (shown.length() > 0) {
				pageSets.put(o("source", set.getString("source"), "maxscore", set.getInt("maxscore"), "reviews", shown));
			}
		}
		JSONObject answer = o("ean", ean, "numreviews", count);
		if (count > 0) {
			answer.put("combinedscore", Math.round(sum / count * 10) / 10.0);
			answer.put("reviewsets", pageSets);
		}
		return json(answer);
	}

	/**
	 * list=group: one entry per known barcode sent, echoed as sent, with up to count related
	 * products. Otherwise one flat list of up to count products related to the barcodes sent.
	 */
	private Reply related(Req req) throws JSONException {
		String[] codes = split(req.get("barcodes"));
		int count = req.getInt("count", 5);
		boolean group = "group".equals(req.get("list"));
		JSONArray products = new JSONArray();
		Set<String> seen = new HashSet<String>();
		for (String code : codes) {
			seen.add(ean(code));
		}
		for (String code : codes) {
			JSONObject p = product(code);
			if (p == null) {
				continue;
			}
			JSONArray items = new JSONArray();
			JSONArray related = p.getJSONArray("related");
			for (int i = 0; i < related.length(); i++) {
				if (group ? items.length() < count : products.length() < count && seen.add(related.getString(i))) {
					(group ? items : products).put(item(product(related.getString(i))));
				}
			}
			if (group) {
				products.put(o("ean", code, "related_products", items));
			}
		}
		return json(o("products", products));
	}

	private Reply popular(Req req) throws JSONException {
		JSONArray codes = mData.getJSONArray("popular");
		JSONArray products = new JSONArray();
		for (int i = 0; i < codes.length() && i < req.getInt("count", 25); i++) {
			products.put(item(product(codes.getString(i))));
		}
		JSONObject list = mData.getJSONObject("popular_list");
		return json(o("list_id", list.getString("list_id"), "list_ver", list.getString("list_ver"), "products", products));
	}

	/** Keywords match titles (every word) or the barcode; an unknown keyword gives no results. */
	private Reply search(Req req) throws JSONException {
		if (req.get("q") == null) {
			return json(o("status", "OK")); // the result-tap log
		}
		String keyword = req.get("q").trim().toLowerCase();
		JSONArray results = new JSONArray();
		JSONArray products = mData.getJSONArray("products");
		for (int i = 0; keyword.length() > 0 && i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			boolean match = p.getString("ean").equals(ean(keyword));
			if (!match) {
				match = true;
				for (String word : keyword.split("\\s+")) {
					match &= p.getString("title").toLowerCase().contains(word);
				}
			}
			if (match) {
				results.put(o("title", p.getString("title"), "ean", p.getString("ean"), "img_url", img("products", p.getString("ean"))));
			}
		}
		return json(o("products", o("results", results)));
	}

	/** Titles starting with the typed text first, then titles with a word starting with it. */
	private Reply autosuggest(Req req) throws JSONException {
		String typed = req.get("kwd") == null ? "" : req.get("kwd").trim().toLowerCase();
		List<String> first = new ArrayList<String>();
		List<String> then = new ArrayList<String>();
		JSONArray products = mData.getJSONArray("products");
		for (int i = 0; typed.length() > 0 && i < products.length(); i++) {
			String title = products.getJSONObject(i).getString("title");
			if (title.toLowerCase().startsWith(typed)) {
				first.add(title);
			} else if ((" " + title.toLowerCase()).contains(" " + typed)) {
				then.add(title);
			}
		}
		first.addAll(then);
		return json(o("res", o("sug", new JSONArray(first))));
	}

	/** Keeps the list and answers the URL of its page, which sharePage serves. */
	private Reply addlist(Req req) throws JSONException {
		String id = String.valueOf(mSeq.incrementAndGet());
		mLists.put(id, o("title", req.get("title") == null ? "" : req.get("title"), "barcodes", new JSONArray(split(req.get("barcodes")))));
		return json(o("shareurl", mData.getString("share_base") + "List.aspx?id=" + id));
	}

	private Reply sharePage(Req req) throws JSONException {
		List<String> codes = new ArrayList<String>();
		String title;
		if (req.path.endsWith("/List.aspx") && mLists.containsKey(String.valueOf(req.get("id")))) {
			JSONObject list = mLists.get(req.get("id"));
			title = list.getString("title");
			for (int i = 0; i < list.getJSONArray("barcodes").length(); i++) {
				codes.add(list.getJSONArray("barcodes").getString(i));
			}
		} else if (req.path.endsWith("/Product.aspx") && req.get("b") != null) {
			codes.add(req.get("b"));
			title = product(req.get("b")) != null ? product(req.get("b")).getString("title") : req.get("b");
		} else {
			return html(404, "Not found", "<p>No such list.</p>");
		}
		StringBuilder body = new StringBuilder("<ul>");
		for (String code : codes) {
			JSONObject p = product(code);
			body.append("<li>");
			if (p != null) {
				body.append("<img src=\"").append(img("products", p.getString("ean"))).append("\" width=\"60\"> ")
						.append(esc(p.getString("title"))).append(" - from ").append(p.getJSONObject("market_price").getDouble("value"))
						.append(' ').append(p.getJSONObject("market_price").getString("currency"));
			} else {
				body.append(esc(code));
			}
			body.append("</li>");
		}
		return html(200, title, body.append("</ul>").toString());
	}

	// ---------------------------------------------------------------- merchants, stores, deals

	private JSONObject merchant(String id) throws JSONException {
		JSONArray merchants = mData.getJSONArray("merchants");
		for (int i = 0; i < merchants.length(); i++) {
			if (merchants.getJSONObject(i).getString("merchant_id").equals(id)) {
				return merchants.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject store(String merchantId, String locationId) throws JSONException {
		JSONArray stores = mData.getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			JSONObject s = stores.getJSONObject(i);
			if (s.getString("merchant_id").equals(merchantId) && s.getString("location_id").equals(locationId)) {
				return s;
			}
		}
		return null;
	}

	/** A store as locdetail, checkin and the test locations give it. */
	private JSONObject location(JSONObject s) throws JSONException {
		JSONObject m = merchant(s.getString("merchant_id"));
		JSONObject out = o("merchant_id", s.getString("merchant_id"), "merchant_name", m.getString("merchant"),
				"logo_url", img("logos", s.getString("merchant_id")), "instore_map", s.getBoolean("instore_map"));
		for (String key : new String[] { "location_id", "location_name", "type", "latlon", "address", "city", "state", "postal",
				"phone", "hours", "info_url" }) {
			out.put(key, s.getString(key));
		}
		return out;
	}

	/** Stores ordered by distance from a point, each with its distance in metres. */
	private List<JSONObject> storesByDistance(double[] from) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray stores = mData.getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			JSONObject s = stores.getJSONObject(i);
			list.add(o("store", s, "metres", metres(from, latlon(s.getString("latlon")))));
		}
		Collections.sort(list, Comparator.comparingDouble(x -> x.optDouble("metres")));
		return list;
	}

	private Reply merchantInfo(Req req) throws JSONException {
		List<String> ids = req.get("merchantIds") == null ? null : Arrays.asList(split(req.get("merchantIds")));
		boolean featuredPlus = "featured_plus".equals(req.get("filter"));
		JSONArray out = new JSONArray();
		JSONArray merchants = mData.getJSONArray("merchants");
		for (int i = 0; i < merchants.length(); i++) {
			JSONObject m = merchants.getJSONObject(i);
			String id = m.getString("merchant_id");
			if ((ids == null || ids.contains(id)) && (!featuredPlus || m.getInt("featured") == 2)) {
				out.put(o("merchant", m.getString("merchant"), "merchant_id", id, "logourl", img("logos", id),
						"featured", m.getInt("featured"), "loyalty", m.getBoolean("loyalty"),
						"deal_count", dealsWhere(id, null, null, false).size()));
			}
		}
		return json(o("merchants", out));
	}

	/** Deals filtered by merchant, deal set, tag and the top flag (a null filter takes all). */
	private List<JSONObject> dealsWhere(String merchantId, String setname, String tagId, boolean top) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray deals = mData.getJSONArray("deals");
		for (int i = 0; i < deals.length(); i++) {
			JSONObject d = deals.getJSONObject(i);
			if ((merchantId == null || merchantId.equals(d.getString("merchant_id")))
					&& (setname == null || setname.equals(d.optString("setname")))
					&& (tagId == null || tagId.equals(d.optString("tag_id")))
					&& (!top || d.optBoolean("top"))) {
				list.add(d);
			}
		}
		return list;
	}

	private JSONObject deal(String id) throws JSONException {
		JSONArray deals = mData.getJSONArray("deals");
		for (int i = 0; i < deals.length(); i++) {
			if (deals.getJSONObject(i).getString("id").equals(id)) {
				return deals.getJSONObject(i);
			}
		}
		return null;
	}

	/** A deal as the deal parsers read it: its expiry is expires_days from now. */
	private JSONObject dealJson(JSONObject d) throws JSONException {
		JSONObject out = o("id", d.getString("id"), "merchant_id", d.getString("merchant_id"),
				"merchant", merchant(d.getString("merchant_id")).getString("merchant"), "imgurl", img("deals", d.getString("id")),
				"expiration_date", System.currentTimeMillis() + d.getInt("expires_days") * DAY, "source", "catalog");
		for (String key : new String[] { "title", "short_title", "summary", "description", "type", "coupon_code", "link", "price",
				"printable", "avail" }) {
			if (d.has(key)) {
				out.put(key, d.get(key));
			}
		}
		return out;
	}

	/** One page (pagenum from 1, pagesize) of deals with the total as max_results. */
	private JSONObject page(List<JSONObject> deals, Req req) throws JSONException {
		int size = req.getInt("pagesize", 10);
		int from = (req.getInt("pagenum", 1) - 1) * size;
		JSONArray out = new JSONArray();
		for (int i = Math.max(from, 0); i < deals.size() && i < from + size; i++) {
			out.put(dealJson(deals.get(i)));
		}
		return o("deals", out, "max_results", deals.size());
	}

	/**
	 * Deals tied to the barcodes sent ("ean:action"), then deals of the merchants sent or of the
	 * merchants of the deals sent ("source:id:action"), leaving out the deals sent themselves.
	 */
	private Reply recommendedDeals(Req req) throws JSONException {
		Set<String> codes = new HashSet<String>();
		for (String b : split(req.get("barcodes"))) {
			codes.add(ean(b.split(":")[0]));
		}
		Set<String> merchants = new HashSet<String>(Arrays.asList(split(req.get("merchantIds"))));
		Set<String> sent = new HashSet<String>();
		for (String d : split(req.get("dealIds"))) {
			String[] parts = d.split(":");
			JSONObject deal = deal(parts.length > 1 ? parts[1] : parts[0]);
			if (deal != null) {
				sent.add(deal.getString("id"));
				merchants.add(deal.getString("merchant_id"));
			}
		}
		List<JSONObject> byCode = new ArrayList<JSONObject>();
		List<JSONObject> byMerchant = new ArrayList<JSONObject>();
		for (JSONObject d : dealsWhere(null, null, null, false)) {
			boolean code = false;
			for (int i = 0; i < d.getJSONArray("barcodes").length(); i++) {
				code |= codes.contains(d.getJSONArray("barcodes").getString(i));
			}
			if (sent.contains(d.getString("id"))) {
				continue;
			} else if (code) {
				byCode.add(d);
			} else if (merchants.contains(d.getString("merchant_id"))) {
				byMerchant.add(d);
			}
		}
		byCode.addAll(byMerchant);
		return json(page(byCode, req));
	}

	private JSONObject dealset(String merchantId, String setname) throws JSONException {
		JSONObject m = merchant(merchantId);
		for (int i = 0; m != null && i < m.getJSONArray("dealsets").length(); i++) {
			if (m.getJSONArray("dealsets").getJSONObject(i).getString("setname").equals(setname)) {
				return m.getJSONArray("dealsets").getJSONObject(i);
			}
		}
		return null;
	}

	/** The deal set's dates and groupings (tags with their deal counts) and one page of its deals. */
	private Reply getDeals(Req req) throws JSONException {
		String merchantId = req.get("merchantId");
		String setname = req.get("setname");
		JSONObject set = dealset(merchantId, setname);
		Map<String, JSONObject> tags = new LinkedHashMap<String, JSONObject>();
		for (JSONObject d : dealsWhere(merchantId, setname, null, false)) {
			if (d.has("tag_id")) {
				if (!tags.containsKey(d.getString("tag_id"))) {
					tags.put(d.getString("tag_id"), o("tag_id", d.getString("tag_id"), "tag", d.getString("tag"), "deal_count", 0));
				}
				JSONObject tag = tags.get(d.getString("tag_id"));
				tag.put("deal_count", tag.getInt("deal_count") + 1);
			}
		}
		JSONArray groupings = new JSONArray();
		for (JSONObject tag : tags.values()) {
			groupings.put(tag.put("deal_count", String.valueOf(tag.getInt("deal_count"))));
		}
		JSONObject answer = page(set == null ? new ArrayList<JSONObject>() : dealsWhere(merchantId, setname, req.get("tagId"), false), req);
		answer.put("groupings", groupings);
		if (set != null) {
			answer.put("setname", setname);
			answer.put("startdate", System.currentTimeMillis() + set.getInt("start_days") * DAY);
			answer.put("enddate", System.currentTimeMillis() + set.getInt("end_days") * DAY);
		}
		return json(answer);
	}

	/** One page of a circular: its picture (made to the page size) and its hotspots with their deals. */
	private Reply circular(Req req) throws JSONException {
		String merchantId = req.get("merchantId");
		String setname = req.get("setname");
		JSONArray circulars = mData.getJSONArray("circulars");
		JSONObject circular = null;
		for (int i = 0; i < circulars.length(); i++) {
			JSONObject c = circulars.getJSONObject(i);
			if (c.getString("merchant_id").equals(merchantId) && c.getString("setname").equals(setname)) {
				circular = c;
			}
		}
		JSONObject set = dealset(merchantId, setname);
		if (circular == null || set == null) {
			return json(o("page_count", 0, "pagenum", 1));
		}
		JSONArray pages = circular.getJSONArray("pages");
		int n = Math.min(Math.max(req.getInt("pagenum", 1), 1), pages.length());
		JSONObject page = pages.getJSONObject(n - 1);
		JSONArray hotspots = new JSONArray();
		for (int i = 0; i < page.getJSONArray("hotspots").length(); i++) {
			JSONObject h = page.getJSONArray("hotspots").getJSONObject(i);
			hotspots.put(o("coords", h.getJSONArray("coords"), "deal", dealJson(deal(h.getString("deal")))));
		}
		int w = page.getInt("width");
		int h = page.getInt("height");
		JSONObject location = o("merchant_id", merchantId, "merchant_name", merchant(merchantId).getString("merchant"),
				"location_id", req.get("locationId"));
		JSONObject store = store(merchantId, String.valueOf(req.get("locationId")));
		if (store != null) {
			location.put("latlon", store.getString("latlon"));
			location.put("type", store.getString("type"));
		}
		return json(o("location", location, "setname", setname,
				"startdate", System.currentTimeMillis() + set.getInt("start_days") * DAY,
				"enddate", System.currentTimeMillis() + set.getInt("end_days") * DAY,
				"page_count", pages.length(), "pagenum", n,
				"ad_page", o("display_pagenum", String.valueOf(n), "is_cover", n == 1,
						"imgurl", img("circulars", merchantId + "/" + setname + "/" + n) + "?w=" + w + "&h=" + h,
						"width", w, "height", h, "hotspots", hotspots)));
	}

	/**
	 * Stores within nearby_radius_m of searchLoc, else of loc, by distance, one page (pagenum from
	 * 1, pagesize).
	 */
	private Reply nearbyStores(Req req) throws JSONException {
		double[] center = latlon(req.get("searchLoc") != null ? req.get("searchLoc") : req.get("loc"));
		if (center == null) {
			return json(o("region", o("locations", new JSONArray())));
		}
		int size = req.getInt("pagesize", 20);
		int from = (req.getInt("pagenum", 1) - 1) * size;
		List<JSONObject> stores = storesByDistance(center);
		stores.removeIf(x -> x.optDouble("metres") > mData.optInt("nearby_radius_m", Integer.MAX_VALUE));
		JSONArray out = new JSONArray();
		for (int i = Math.max(from, 0); i < stores.size() && i < from + size; i++) {
			JSONObject s = stores.get(i).getJSONObject("store");
			String merchantId = s.getString("merchant_id");
			out.put(o("merchant", merchant(merchantId).getString("merchant"), "logourl", img("logos", merchantId),
					"deal_count", dealsWhere(merchantId, null, null, false).size(), "merchant_id", merchantId,
					"location_id", s.getString("location_id"), "address", s.getString("address"), "city", s.getString("city"),
					"state", s.getString("state"), "postal", s.getString("postal"),
					"distance", String.valueOf(Math.round(stores.get(i).getDouble("metres"))), "center", s.getString("latlon"),
					"radius", mData.getInt("geofence_radius_m"), "type", s.getString("type")));
		}
		return json(o("region", o("center", center[0] + "," + center[1], "locations", out)));
	}

	private Reply locDetail(Req req) throws JSONException {
		JSONObject s = store(req.get("merchantId"), req.get("locationId"));
		if (s == null) {
			return json(new JSONObject());
		}
		JSONArray sets = new JSONArray();
		JSONArray dealsets = merchant(s.getString("merchant_id")).getJSONArray("dealsets");
		for (int i = 0; i < dealsets.length(); i++) {
			JSONObject d = dealsets.getJSONObject(i);
			sets.put(o("settype", d.getString("settype"), "setname", d.getString("setname"),
					"display_name", d.getString("display_name"), "availability", d.getString("availability")));
		}
		return json(o("location", location(s), "dealsets", sets));
	}

	/** The stores within the check-in radius of loc, nearest first, with their distance in metres. */
	private Reply checkin(Req req) throws JSONException {
		double[] here = latlon(req.get("loc"));
		if (here == null) {
			return json(o("locations", new JSONArray()));
		}
		JSONArray out = new JSONArray();
		for (JSONObject s : storesByDistance(here)) {
			if (s.getDouble("metres") <= mData.getInt("checkin_radius_m")) {
				out.put(location(s.getJSONObject("store")).put("distance", Math.round(s.getDouble("metres"))));
			}
		}
		return json(o("latlon", here[0] + "," + here[1], "locations", out));
	}

	/** The geofence region around loc with the stores inside it; no loc gives the invalid radius 0. */
	private Reply geofences(Req req) throws JSONException {
		double[] here = latlon(req.get("loc"));
		if (here == null) {
			return json(o("region", o("radius", 0)));
		}
		int radius = mData.getInt("geofence_region_radius_m");
		JSONArray out = new JSONArray();
		for (JSONObject s : storesByDistance(here)) {
			JSONObject store = s.getJSONObject("store");
			if (s.getDouble("metres") <= radius) {
				out.put(o("merchant_id", store.getString("merchant_id"), "location_id", store.getString("location_id"),
						"center", store.getString("latlon"), "radius", mData.getInt("geofence_radius_m"), "type", store.getString("type")));
			}
		}
		return json(o("region", o("center", here[0] + "," + here[1], "radius", radius, "locations", out)));
	}

	/** Every store, grouped by merchant, as a place to pretend to be. */
	private Reply testLocations() throws JSONException {
		Map<String, JSONObject> byMerchant = new LinkedHashMap<String, JSONObject>();
		JSONArray stores = mData.getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			JSONObject s = stores.getJSONObject(i);
			String id = s.getString("merchant_id");
			if (!byMerchant.containsKey(id)) {
				byMerchant.put(id, o("merchant_id", id, "merchant_name", merchant(id).getString("merchant"), "locations", new JSONArray()));
			}
			byMerchant.get(id).getJSONArray("locations").put(location(s));
		}
		return json(o("merchants", new JSONArray(byMerchant.values())));
	}

	// ---------------------------------------------------------------- in-store maps (aisle411)

	private JSONObject instore(int retailerStoreId) throws JSONException {
		JSONArray stores = mData.getJSONObject("instore").getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			if (stores.getJSONObject(i).getInt("retailer_store_id") == retailerStoreId) {
				return stores.getJSONObject(i);
			}
		}
		return null;
	}

	private Reply aisle411(Req req) throws Exception {
		JSONObject instore = mData.getJSONObject("instore");
		String call = req.path.replaceAll(".*/", "").replace(".php", "");
		if (req.path.startsWith("/maps/") && req.path.endsWith(".imap")) {
			call = "map";
			req.q.put("retailer_store_id", req.path.replaceAll("\\D", ""));
		}
		switch (call) {
		case "getstores": {
			double[] here = latlon(req.get("latitude") + "," + req.get("longitude"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray stores = instore.getJSONArray("stores");
			for (int i = 0; i < stores.length(); i++) {
				JSONObject a = stores.getJSONObject(i);
				JSONObject s = store(a.getString("merchant_id"), a.getString("location_id"));
				list.add(o("retailer_store_id", a.getInt("retailer_store_id"), "pla_enabled_flg", a.getBoolean("pla_enabled_flg"),
						"street_address_txt", s.getString("address"), "zip_cd", s.getString("postal"),
						"store_map_url", "https://aisle411.ws/maps/" + a.getInt("retailer_store_id") + ".imap",
						"_m", here == null ? 0 : metres(here, latlon(s.getString("latlon")))));
			}
			Collections.sort(list, Comparator.comparingDouble(x -> x.optDouble("_m")));
			JSONArray out = new JSONArray();
			for (int i = Math.max(req.getInt("start", 0), 0); i < list.size() && i < req.getInt("end", 10); i++) {
				list.get(i).remove("_m");
				out.put(list.get(i));
			}
			return json(o("stores", out));
		}
		case "map": {
			JSONObject store = instore(req.getInt("retailer_store_id", -1));
			if (store == null) {
				return text(404, "no map");
			}
			return new Reply(200, "application/zip", Blobs.mapArchive(instore.getJSONObject("map"), store.getInt("retailer_store_id")));
		}
		case "getsuggestionsdb":
			return new Reply(200, "application/octet-stream", Blobs.suggestionsDb(instore.getJSONArray("products")));
		case "searchproduct": {
			String term = decode(String.valueOf(req.get("term"))).trim().toLowerCase();
			JSONArray out = new JSONArray();
			JSONArray products = instore.getJSONArray("products");
			for (int i = 0; instore(req.getInt("retailer_store_id", -1)) != null && term.length() > 0 && i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				if (p.getString("name").toLowerCase().contains(term)) {
					JSONArray sections = new JSONArray();
					for (int j = 0; j < p.getJSONArray("sections").length(); j++) {
						int id = p.getJSONArray("sections").getInt(j);
						sections.put(o("item_location_id", id, "map_location_id", id, "item_sub_location_id", id,
								"section", instore.getJSONObject("sections").getString(String.valueOf(id))));
					}
					out.put(o("synonym_id", p.getInt("synonym_id"), "name", p.getString("name"), "sections", sections));
				}
			}
			return json(o("products", out));
		}
		default:
			return text(404, "unknown call " + call);
		}
	}

	// ---------------------------------------------------------------- checkout (billing stand-in)

	/**
	 * add_to_cart finds the offer by its link and opens a cart; get_paypal_redirect keeps the
	 * buyer's details and gives the payment page; confirm_purchase and finish_purchase answer an
	 * error while the checkout is unpaid (the default) and the order once a test set it paid.
	 */
	private Reply mocha(Req req) throws JSONException {
		String call = req.path.replaceAll(".*/", "");
		JSONObject cart = req.get("token") == null ? null : mCarts.get(req.get("token"));
		boolean paid = ((AtomicBoolean) mState[4]).get();
		switch (call) {
		case "add_to_cart": {
			String link = decode(String.valueOf(req.get("product_url")));
			JSONArray products = mData.getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				JSONArray offers = products.getJSONObject(i).getJSONArray("offers");
				for (int j = 0; j < offers.length(); j++) {
					if (offers.getJSONObject(j).getString("link").equals(link)) {
						return json(addToCart(req, products.getJSONObject(i), offers.getJSONObject(j)));
					}
				}
			}
			return json(o("error", "Item not available", "reason_code", "ITEM_NOT_FOUND"));
		}
		case "get_paypal_redirect":
			if (cart == null) {
				return json(o("error", "Unknown token"));
			}
			try {
				cart.put("user_info", new JSONObject(String.valueOf(req.get("user_info"))));
			} catch (JSONException e) {
				cart.put("user_info", new JSONObject());
			}
			return json(o("paypal_redirect", mData.getString("paypal_page") + "?token=" + cart.getString("token")));
		case "confirm_purchase": {
			if (cart == null || !paid) {
				return json(o("error", cart == null ? "Unknown token" : "Payment not completed"));
			}
			JSONObject user = cart.optJSONObject("user_info") == null ? new JSONObject() : cart.getJSONObject("user_info");
			JSONObject address = new JSONObject();
			for (String key : new String[] { "address1", "address2", "city", "email", "firstname", "lastname", "middlename", "phone",
					"state", "zip_code" }) {
				address.put(key, user.optString(key));
			}
			return json(o("confirmation_details", o("shipping_address", address, "transaction_cost", cart.getJSONObject("cost"))));
		}
		case "finish_purchase":
			if (cart == null || !paid) {
				return json(o("error", cart == null ? "Unknown token" : "Payment not completed"));
			}
			return json(o("confirmation_details", o("confirmation_number", "RL" + cart.getString("token").replaceAll("\\D", ""))));
		case "paypal_return":
			return html(200, "Payment complete", "<p>Returning to the merchant.</p>");
		default:
			return text(404, "unknown call " + call);
		}
	}

	private JSONObject addToCart(Req req, JSONObject product, JSONObject offer) throws JSONException {
		double item = Double.parseDouble(offer.getString("price"));
		double shipping = offer.optDouble("shipping", 0);
		double tax = Math.round(item * mData.getDouble("sales_tax_rate") * 100) / 100.0;
		JSONObject cost = o("order_total", money(item + shipping + tax), "item_cost", money(item), "shipping_cost", money(shipping),
				"shipping_schedule", offer.has("location_id") ? "Ready for pick-up today" : "Ships in 3-5 business days",
				"sales_tax", money(tax));
		String token = "EC-" + mSeq.incrementAndGet();
		String base = req.url.substring(0, req.url.lastIndexOf('/') + 1);
		mCarts.put(token, o("token", token, "title", product.getString("title"), "cost", cost, "return", base + "paypal_return?token=" + token));
		return o("token", token, "transaction_summary", o("supported_payments", new JSONArray().put(o("name", "PayPal", "supported_payment", "PAYPAL")),
				"paypal_redirect", mData.getString("paypal_page") + "?token=" + token, "transaction_cost", cost));
	}

	/** The payment page: unpaid it stops there, with a link back to the merchant; paid it returns to the merchant's return URL. */
	private Reply paypal(Req req) throws JSONException {
		JSONObject cart = req.get("token") == null ? null : mCarts.get(req.get("token"));
		if (cart == null) {
			return html(404, "PayPal", "<p>Unknown checkout.</p>");
		}
		if (!((AtomicBoolean) mState[4]).get()) {
			return html(200, "PayPal", "<p>" + esc(cart.getString("title")) + ": " + cart.getJSONObject("cost").getString("order_total")
					+ "</p><p>Payment not completed. This is a local stand-in that takes no payment.</p><p><a href=\""
					+ esc(cart.getString("return")) + "\">Cancel and return to the merchant</a></p>");
		}
		// A paid checkout comes straight back here with a fixed payer ID. No sign-in or approval
		// step comes first. PayPal has the buyer sign in and approve the payment, and only then
		// returns to the merchant with that buyer's own payer ID.
		Reply r = html(302, "PayPal", "<p>Paid.</p>");
		r.location = cart.getString("return") + "&PayerID=LOCALPAYER";
		return r;
	}

	// ---------------------------------------------------------------- tracking, shortener, images

	/** Keeps every event of the posted "data" ({"udid":..,"events":[..]}); the reply is a plain 200. */
	private Reply tracking(Req req) {
		String data = req.get("data");
		try {
			JSONArray events = new JSONObject(data).getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				list(2).add(events.getJSONObject(i).toString());
			}
		} catch (Exception e) {
			list(2).add(String.valueOf(data));
		}
		return text(Integer.getInteger(TRACKING_STATUS, 200), "OK");
	}

	/** longUrl gives a short URL on bit.ly (text with format=txt, else JSON); a short URL redirects back. */
	private Reply shortener(Req req) throws JSONException {
		String longUrl = req.get("longUrl") != null ? req.get("longUrl") : req.get("url");
		if (longUrl != null) {
			int index = mShortUrls.indexOf(longUrl);
			if (index < 0) {
				mShortUrls.add(longUrl);
				index = mShortUrls.size() - 1;
			}
			String hash = "rl" + Integer.toString(index, 36);
			String shortUrl = "http://bit.ly/" + hash;
			if ("txt".equals(req.get("format"))) {
				return text(200, shortUrl);
			}
			return json(o("status_code", 200, "status_txt", "OK", "data", o("url", shortUrl, "long_url", longUrl, "hash", hash)));
		}
		String hash = req.path.substring(1);
		try {
			Reply r = text(301, "");
			r.location = mShortUrls.get(Integer.parseInt(hash.substring(2), 36));
			return r;
		} catch (RuntimeException e) {
			return text(404, "unknown short URL");
		}
	}

	/** Any other URL is a picture: a placeholder of w x h (default 200 x 200) in a colour of its path. */
	private Reply image(Req req) throws IOException {
		int rgb = (req.host + req.path).hashCode() & 0x7f7f7f | 0x404040;
		int w = Math.min(Math.max(req.getInt("w", 200), 1), 2000);
		int h = Math.min(Math.max(req.getInt("h", 200), 1), 2000);
		return new Reply(200, "image/png", Blobs.png(w, h, rgb));
	}

	// ---------------------------------------------------------------- helpers

	/** A JSON object from name, value pairs. */
	private static JSONObject o(Object... pairs) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.put((String) pairs[i], pairs[i + 1]);
		}
		return o;
	}

	private static Reply json(JSONObject o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(int status, String s) {
		return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply html(int status, String title, String body) {
		return new Reply(status, "text/html; charset=utf-8", ("<html><head><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	/** Comma-separated values, none for null or empty. */
	private static String[] split(String s) {
		return s == null || s.trim().length() == 0 ? new String[0] : s.split(",");
	}

	/** "lat,lon[,accuracy]" as {lat, lon}, or null. */
	private static double[] latlon(String s) {
		try {
			String[] parts = s.split(",");
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	private static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(h));
	}
}
