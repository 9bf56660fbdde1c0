// Stand-in for the app's backend: a loopback HTTP server (JDK com.sun.net.httpserver) answering /RequestProcessor.ashx and serving the files it stores, all kept in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One endpoint, {@code /RequestProcessor.ashx}, picks the command from the {@code cmd} parameter
 * (query string or form body, url-encoded or multipart); a {@code request} parameter instead is an
 * encrypted coupon request. Besides it the server answers {@code /files/...} (uploads, reports,
 * images), {@code /site/...} (the pages its site search finds) and {@code /oauth/success|failure}.
 * Errors are HTTP 4xx with {@code <error><code>N</code><message>..</message></error>}; a config
 * request is answered 200 even for an error, as the app reads the error out of the body.
 */
public class BackendServer {

	/** App db id the app asks for when it has no config of its own (R.integer.app_template). */
	static final int TEMPLATE_APP_DB_ID = 0;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File configJson;

	final FileStore files = new FileStore();
	final Accounts accounts = new Accounts();
	final DataSourceStore data = new DataSourceStore();
	final ContentStore content = new ContentStore(files);
	/** Form submissions received, each the JSON array of values as sent. */
	final List<String> submissions = new ArrayList<>();

	public BackendServer(int port, File configJson) throws IOException {
		this.configJson = configJson;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Arguments: [port (default 8089)] [config JSON (default src/main/config/control.json)]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File config = new File(args.length > 1 ? args[1] : "src/main/config/control.json");
		BackendServer backend = new BackendServer(port, config);
		backend.start();
		System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort() + " with config " + config.getAbsolutePath());
	}

	/** The app description, read from the file on every use; null while the file is missing. */
	JsonObject config() throws IOException {
		if (!configJson.isFile()) {
			return null;
		}
		return JsonParser.parseString(new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	// ------------------------------------------------------------------------
	// HTTP
	// ------------------------------------------------------------------------

	/** A refused request: HTTP status, the app's error code and the message shown to the user. */
	static class Failure extends RuntimeException {
		final int status;
		final int code;

		Failure(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** One request: its parameters, uploaded parts and the address it was sent to. */
	static class Call {
		final Map<String, String> params = new HashMap<>();
		final Map<String, Multipart.Part> parts = new HashMap<>();
		String base;

		String get(String name) {
			return params.get(name);
		}

		String get(String name, String fallback) {
			String value = params.get(name);
			return value != null ? value : fallback;
		}

		String need(String name) {
			String value = params.get(name);
			if (value == null || value.trim().isEmpty()) {
				throw new Failure(400, 400, "Missing parameter " + name);
			}
			return value;
		}

		int number(String name, int fallback) {
			String value = params.get(name);
			try {
				return value == null ? fallback : (int) Double.parseDouble(value);
			} catch (NumberFormatException e) {
				throw new Failure(400, 400, "Parameter " + name + " is not a number: " + value);
			}
		}

		Double decimal(String name) {
			String value = params.get(name);
			try {
				return value == null || value.isEmpty() ? null : Double.valueOf(value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/** An answer: status, content type, body and an optional redirect. */
	static class Answer {
		int status = 200;
		String type;
		byte[] body;
		String location;

		static Answer of(String type, byte[] body) {
			Answer answer = new Answer();
			answer.type = type;
			answer.body = body;
			return answer;
		}

		static Answer text(String text) {
			return of("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Answer xml(String xml) {
			return of("text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		static Answer json(JsonElement json) {
			return of("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Answer html(String title, String text) {
			return of("text/html; charset=utf-8", ("<html><head><title>" + escape(title) + "</title></head><body><h1>"
					+ escape(title) + "</h1><p>" + escape(text) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		}

		static Answer redirect(String location) {
			Answer answer = text("Moved to " + location);
			answer.status = 302;
			answer.location = location;
			return answer;
		}
	}

	static String errorXml(int code, String message) {
		return "<error><code>" + code + "</code><message>" + escape(message) + "</message></error>";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			Call call = read(exchange);
			answer = route(exchange.getRequestURI().getPath(), call);
		} catch (Failure f) {
			answer = Answer.xml(errorXml(f.code, f.getMessage()));
			answer.status = f.status;
		} catch (Exception e) {
			e.printStackTrace();
			answer = Answer.xml(errorXml(500, "Internal error: " + e));
			answer.status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		if (answer.location != null) {
			exchange.getResponseHeaders().set("Location", answer.location);
		}
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	private static Call read(HttpExchange exchange) throws IOException {
		Call call = new Call();
		String host = exchange.getRequestHeaders().getFirst("Host");
		call.base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
		parseQuery(exchange.getRequestURI().getRawQuery(), call.params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			for (Multipart.Part part : Multipart.parse(body, type)) {
				if (part.fileName != null) {
					call.parts.put(part.name, part);
				} else {
					call.params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
				}
			}
		} else if (body.length > 0) {
			parseQuery(new String(body, StandardCharsets.UTF_8), call.params);
		}
		return call;
	}

	static void parseQuery(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.putIfAbsent(name, value);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private Answer route(String path, Call call) throws IOException {
		if (path.equals("/RequestProcessor.ashx")) {
			if (call.get("request") != null) {
				return Answer.json(content.coupon(call.get("request"), call.base));
			}
			return command(call.need("cmd"), call);
		}
		if (path.startsWith("/files/")) {
			FileStore.Stored file = files.get(path.substring("/files/".length()));
			if (file == null) {
				throw new Failure(404, 404, "No file " + path);
			}
			return Answer.of(file.type, file.data);
		}
		if (path.startsWith("/site/")) {
			return content.sitePage(path.substring("/site/".length()), call.base);
		}
		if (path.equals("/oauth/success")) {
			return Answer.html("Signed in", "You can return to the app.");
		}
		if (path.equals("/oauth/failure")) {
			return Answer.html("Sign-in failed", "The data source was not found.");
		}
		throw new Failure(404, 404, "Not found: " + path);
	}

	private Answer command(String cmd, Call call) throws IOException {
		switch (cmd) {
			case "getAppConfig":
				return Answer.xml(appConfig(call));
			case "getDemoApps":
				return Answer.json(apps(call, "demo"));
			case "getFinishedApps":
				return Answer.json(apps(call, "finished"));
			case "getUserApps":
				return Answer.json(apps(call, "user"));
			case "signup":
				return Answer.json(accounts.signUp(call));
			case "login":
				return Answer.json(accounts.login(call));
			case "updateUser":
				return Answer.json(accounts.update(call));
			case "forgotPassword":
				return Answer.text(accounts.forgotPassword(call.need("email")));
			case "removeUser":
				return Answer.text(accounts.remove(call.number("userId", -1), call.get("email", "")));
			case "uploadFile":
				return Answer.text(upload(call));
			case "submitForm":
				return Answer.json(Reports.submitForm(this, call));
			case "makePdf":
				return Answer.json(Reports.makePdf(this, call));
			case "dataSourceSelect":
				return Answer.json(dataSource(call, "select"));
			case "dataSourceAdd":
				return Answer.json(dataSource(call, "add"));
			case "dataSourceUpdate":
				return Answer.json(dataSource(call, "update"));
			case "dataSourceRemove":
				return Answer.json(dataSource(call, "remove"));
			case "customCommand":
				return Answer.json(dataSource(call, "command"));
			case "startOAuth":
				return Answer.json(startOAuth(call));
			case "oauthAuthorize":
				return oauthAuthorize(call);
			case "logoutOAuth":
				data.signOut(call.number("dataSourceId", 0), call.get("deviceId", ""));
				return Answer.json(result("value", "Success"));
			case "getCognitoToken":
				return Answer.json(accounts.cognitoToken(call.need("deviceId")));
			case "postActions":
				return Answer.json(result("value", content.addEvents(call.need("actions")) + " events stored"));
			case "registerForNotification":
				return Answer.text(content.register(call.need("deviceId"), call.get("deviceToken", ""), call.get("platform", "")));
			case "getNotifications":
				return Answer.json(content.deals(call.base));
			case "getListItems":
				return Answer.xml(content.listItems(call.number("page", 0), call.base));
			case "getQuestions":
				return Answer.xml(content.questions());
			case "getResponses":
				return Answer.xml(content.responses(call.number("questionId", -1)));
			case "addQuestion":
				return Answer.xml(content.addQuestion(call.need("text"), accounts.find(call.number("userId", -1))));
			case "addResponse":
				return Answer.xml(content.addResponse(call.number("questionId", -1), call.need("text"), accounts.find(call.number("userId", -1))));
			case "getReviews":
				return Answer.json(content.reviews(call.need("businessName"), call.decimal("businessLatitude"),
						call.decimal("businessLongitude"), call.number("page", 0)));
			case "addReview":
				return Answer.json(content.addReview(call, accounts.find(call.number("userId", -1))));
			case "getNearbyCategories":
				return Answer.json(content.categories(call.base));
			case "getNearbyList":
				return Answer.json(content.searchPlaces("", call.decimal("latitude"), call.decimal("longitude"), call.base));
			case "searchPlaces":
				return Answer.json(content.searchPlaces(call.get("query", ""), call.decimal("latitude"), call.decimal("longitude"), call.base));
			case "searchSite":
				return Answer.json(content.searchSite(call.get("query", ""), call.base));
			case "getPlaceDetails":
				return Answer.json(content.place(call.need("reference"), call.base));
			case "getQRCodes":
				return Answer.json(content.qrCodes(call.base));
			default:
				throw new Failure(400, 400, "Unknown command " + cmd);
		}
	}

	static JsonObject result(String name, String value) {
		JsonObject result = new JsonObject();
		result.addProperty(name, value);
		JsonObject root = new JsonObject();
		root.add("result", result);
		return root;
	}

	// ------------------------------------------------------------------------
	// Config and app lists
	// ------------------------------------------------------------------------

	/**
	 * The config as Gson writes it (the form the app keeps and compares against) for the app's own
	 * db id or the template id, else error 13.
	 */
	private String appConfig(Call call) throws IOException {
		JsonObject config = config();
		if (config == null) {
			return errorXml(13, "The server has no application config");
		}
		int appDbId = call.number("appDbId", -1);
		if (appDbId != config.get("appDbId").getAsInt() && appDbId != TEMPLATE_APP_DB_ID) {
			return errorXml(13, "Application " + call.get("appDbId") + " not found");
		}
		return "<app><![CDATA[" + config + "]]></app>";
	}

	/**
	 * The server's one app is the config's. Demo lists hold it, finished lists hold it when its
	 * appState (default "finished") says so, a user's list when the config's userId is that user.
	 * Pages hold 25 apps.
	 */
	private JsonObject apps(Call call, String list) throws IOException {
		List<JsonObject> apps = new ArrayList<>();
		JsonObject config = config();
		if (config != null) {
			JsonObject app = new JsonObject();
			app.addProperty("id", config.get("appDbId").getAsInt());
			app.addProperty("name", config.get("appName").getAsString());
			app.addProperty("version", config.get("appVersion").getAsString());
			app.addProperty("icon", files.placeholder(call.base));
			String state = config.has("appState") ? config.get("appState").getAsString() : "finished";
			app.addProperty("status", state);
			app.addProperty("downloadLink", config.get("appUrl").getAsString());
			String owner = config.has("userId") ? config.get("userId").getAsString() : "";
			if (list.equals("demo") || (list.equals("finished") && state.equalsIgnoreCase("finished"))
					|| (list.equals("user") && owner.equals(call.get("ownerId")))) {
				apps.add(app);
			}
		}
		int page = call.number("page", 0);
		JsonArray array = new JsonArray();
		for (int i = page * 25; i < Math.min(apps.size(), page * 25 + 25); i++) {
			array.add(apps.get(i));
		}
		JsonObject root = new JsonObject();
		root.addProperty("total", apps.size());
		root.add("apps", array);
		return root;
	}

	// ------------------------------------------------------------------------
	// Uploads, data sources, OAuth
	// ------------------------------------------------------------------------

	private String upload(Call call) {
		Multipart.Part file = call.parts.get("file");
		if (file == null) {
			throw new Failure(400, 400, "No file in the upload");
		}
		String type = file.contentType != null && !file.contentType.equals("application/octet-stream") ? file.contentType
				: URLConnection.guessContentTypeFromName(file.fileName) != null ? URLConnection.guessContentTypeFromName(file.fileName)
				: "application/octet-stream";
		return files.put(call.base, call.get("contentType", "file").toLowerCase() + "/" + call.get("controlId", ""),
				file.fileName, file.data, type);
	}

	static JsonObject dataSourceOf(JsonObject config, int dataSourceId) {
		if (config != null && config.has("dataSources")) {
			for (JsonElement element : config.getAsJsonArray("dataSources")) {
				if (element.getAsJsonObject().get("id").getAsInt() == dataSourceId) {
					return element.getAsJsonObject();
				}
			}
		}
		throw new Failure(404, 6, "Unknown data source " + dataSourceId);
	}

	private JsonObject dataSource(Call call, String operation) throws IOException {
		JsonObject config = config();
		int dataSourceId = call.number("dataSourceId", 0);
		JsonObject dataSource = dataSourceOf(config, dataSourceId);
		String deviceId = call.get("deviceId", "");
		if (!data.isSignedIn(dataSource, deviceId)) {
			if (operation.equals("select")) {
				return result("value", "Error:-2");
			}
			throw new Failure(401, -2, "Sign in to the data source first");
		}
		switch (operation) {
			case "select":
				return data.select(config, dataSourceId, json(call.get("where", "[]")).getAsJsonArray(),
						json(call.get("sort", "[]")).getAsJsonArray(), call.number("start", 0),
						call.number("pageSize", 25), call.get("aggregate", ""));
			case "add":
				return data.add(dataSourceId, json(call.need("values")).getAsJsonObject(), call.get("userId", "-1"));
			case "update":
				return data.update(config, dataSourceId, json(call.get("where", "[]")).getAsJsonArray(),
						json(call.need("values")).getAsJsonObject());
			case "remove":
				return data.remove(config, dataSourceId, json(call.get("where", "[]")).getAsJsonArray());
			default:
				return data.command(dataSource, call.need("command"), json(call.get("values", "{}")).getAsJsonObject(),
						json(call.get("inputs", "{}")).getAsJsonObject());
		}
	}

	private static JsonElement json(String text) {
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			throw new Failure(400, 400, "Not JSON: " + text);
		}
	}

	private JsonObject startOAuth(Call call) throws IOException {
		int dataSourceId = call.number("dataSourceId", 0);
		dataSourceOf(config(), dataSourceId);
		return result("authenticationUrl", call.base + "/RequestProcessor.ashx?cmd=oauthAuthorize&dataSourceId=" + dataSourceId
				+ "&deviceId=" + encode(call.get("deviceId", "")));
	}

	/** Opened by the app's sign-in page: signs the device in and sends the page to the callback. */
	private Answer oauthAuthorize(Call call) throws IOException {
		int dataSourceId = call.number("dataSourceId", 0);
		try {
			dataSourceOf(config(), dataSourceId);
		} catch (Failure f) {
			return Answer.redirect(call.base + "/oauth/failure");
		}
		// Signs the device in at once and redirects. Unlike an OAuth 2.0 authorization endpoint,
		// there is no login or consent page and no authorization code or state in the redirect.
		data.signIn(dataSourceId, call.get("deviceId", ""));
		return Answer.redirect(call.base + "/oauth/success");
	}

	// ------------------------------------------------------------------------
	// Config lookups shared by the helpers
	// ------------------------------------------------------------------------

	/** The first object in the config holding the id under controlId, tabId or formId. */
	static JsonObject findControl(JsonElement element, String id) {
		if (element == null || id == null) {
			return null;
		}
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				JsonObject found = findControl(child, id);
				if (found != null) {
					return found;
				}
			}
		} else if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			for (String key : new String[]{"controlId", "tabId", "formId"}) {
				if (object.has(key) && object.get(key).isJsonPrimitive() && id.equals(object.get(key).getAsString())) {
					return object;
				}
			}
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				JsonObject found = findControl(entry.getValue(), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first of the keys the object has as a non-blank string, else the fallback. */
	static String label(JsonObject object, String fallback, String... keys) {
		if (object != null) {
			for (String key : keys) {
				if (object.has(key) && object.get(key).isJsonPrimitive() && !object.get(key).getAsString().trim().isEmpty()) {
					return object.get(key).getAsString();
				}
			}
		}
		return fallback;
	}

	/** Field id to field name of a data source of the config, in field order. */
	static Map<String, String> fieldNames(JsonObject dataSource) {
		Map<String, String> names = new LinkedHashMap<>();
		if (dataSource != null && dataSource.has("fields")) {
			for (JsonElement field : dataSource.getAsJsonArray("fields")) {
				JsonObject object = field.getAsJsonObject();
				names.put(object.get("Id").getAsString(), label(object, object.get("Id").getAsString(), "Name"));
			}
		}
		return Collections.unmodifiableMap(names);
	}
}
