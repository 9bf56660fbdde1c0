// Content of the backend stand-in: community questions and responses, reviews, nearby places and categories, site pages (with a feed, a PDF and a zip bundle of them), deals, list items, QR codes and coupons, usage events and push registrations; seeded places/pages/deals/items, the rest kept from what is sent.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class ContentStore {

	/** The key and IV exactly as utils/Encryptor holds them; coupon requests are made with them. */
	private static final byte[] COUPON_KEY = new byte[16];
	private static final byte[] COUPON_IV = new byte[16];

	/** id, name, description, keywords, address, latitude, longitude, phone, email */
	private static final String[][] PLACES = {
			{"1", "Harbor Parcel Shipping", "Parcel and freight shipping to 200 countries", "shipping courier", "100 Broad St, New York, NY 10004", "40.7046", "-74.0118", "+1 212 555 0101", "info@harborparcel.example"},
			{"2", "Midtown Post Office", "Postal services, boxes and money orders", "post office shipping", "421 8th Ave, New York, NY 10001", "40.7506", "-73.9970", "+1 212 555 0102", "midtown@postoffice.example"},
			{"3", "Canal Street Outlet", "Clothing and electronics with tax-free export", "shop shopping outlet", "300 Canal St, New York, NY 10013", "40.7191", "-74.0017", "+1 212 555 0103", "sales@canaloutlet.example"},
			{"4", "Union Square Market", "Groceries, gifts and local produce", "shop shopping market", "1 Union Sq W, New York, NY 10003", "40.7359", "-73.9911", "+1 212 555 0104", "hello@unionmarket.example"},
			{"5", "Battery Park Cafe", "Coffee, sandwiches and pastries", "cafe coffee", "17 Battery Pl, New York, NY 10004", "40.7033", "-74.0170", "+1 212 555 0105", "cafe@batterypark.example"},
			{"6", "Brooklyn Freight Forwarders", "Consolidated shipping and customs clearance", "shipping customs forwarding", "55 Water St, Brooklyn, NY 11201", "40.7033", "-73.9881", "+1 718 555 0106", "desk@bkfreight.example"},
	};

	/** name, query */
	private static final String[][] CATEGORIES = {
			{"Shipping", "shipping"}, {"Post offices", "post office"}, {"Shopping", "shopping"}, {"Cafes", "cafe"},
	};

	/** slug, title, text */
	private static final String[][] PAGES = {
			{"rates", "Shipping rates", "Rates for parcels from 1 to 30 kg to Europe, Asia and Latin America."},
			{"customs", "Customs duties", "How duties and taxes are charged on parcels shipped abroad."},
			{"tracking", "Track a parcel", "Enter your tracking number to see where your parcel is."},
			{"returns", "Returns", "How to send a purchase back to a US store."},
	};

	/** name, text, page slug */
	private static final String[][] DEALS = {
			{"Free shipping weekend", "Ship any parcel under 2 kg free this weekend.", "rates"},
			{"10% off consolidation", "Combine three or more orders into one box and save 10%.", "rates"},
			{"Holiday cut-off dates", "Order by December 10 for delivery before the holidays.", "tracking"},
	};

	/** name, details, price */
	private static final String[][] ITEMS = {
			{"Small box", "Up to 2 kg, 30x20x10 cm", "$9.90"}, {"Medium box", "Up to 5 kg, 40x30x20 cm", "$19.90"},
			{"Large box", "Up to 10 kg, 50x40x30 cm", "$34.90"}, {"Document envelope", "Up to 0.5 kg", "$6.50"},
			{"Express upgrade", "Delivery in 3 to 5 days", "$15.00"}, {"Insurance", "Cover up to $500", "$4.00"},
			{"Bubble wrap", "Roll of 5 m", "$3.50"}, {"Packing tape", "Two rolls", "$2.80"},
			{"Repacking", "Items combined into one box", "$5.00"}, {"Photo check", "Photos of your items", "$2.00"},
			{"Storage", "45 extra days", "$7.00"}, {"Gift wrap", "Per item", "$3.00"},
	};

	/** id, text, scans to unlock, tag */
	private static final String[][] COUPONS = {
			{"1", "10% off your next shipment", "1", "Coupon: 10% off"},
			{"2", "Free packing box", "3", "Coupon: free box"},
	};

	private final FileStore files;

	private final List<JsonObject> questions = new ArrayList<>();
	private final Map<Integer, List<JsonObject>> responses = new HashMap<>();
	private final Map<String, List<JsonObject>> reviews = new HashMap<>();
	private final Map<String, int[]> couponStates = new HashMap<>();
	private final List<String> events = new ArrayList<>();
	private final Map<String, String> registrations = new HashMap<>();
	private int nextId = 1;

	ContentStore(FileStore files) {
		this.files = files;
	}

	// ------------------------------------------------------------------------
	// Community
	// ------------------------------------------------------------------------

	synchronized String questions() {
		StringBuilder xml = new StringBuilder("<questions>");
		for (int i = questions.size() - 1; i >= 0; i--) {
			xml.append(questionXml(questions.get(i)));
		}
		return xml.append("</questions>").toString();
	}

	synchronized String responses(int questionId) {
		if (!responses.containsKey(questionId)) {
			throw new BackendServer.Failure(404, 10, "No question " + questionId);
		}
		StringBuilder xml = new StringBuilder("<responses><community>");
		for (JsonObject response : responses.get(questionId)) {
			xml.append(responseXml(response));
		}
		return xml.append("</community></responses>").toString();
	}

	synchronized String addQuestion(String text, Accounts.User user) {
		JsonObject question = post(text, user);
		questions.add(question);
		responses.put(question.get("id").getAsInt(), new ArrayList<>());
		return "<questions>" + questionXml(question) + "</questions>";
	}

	synchronized String addResponse(int questionId, String text, Accounts.User user) {
		if (!responses.containsKey(questionId)) {
			throw new BackendServer.Failure(404, 10, "No question " + questionId);
		}
		JsonObject response = post(text, user);
		responses.get(questionId).add(response);
		return "<responses><community>" + responseXml(response) + "</community></responses>";
	}

	private JsonObject post(String text, Accounts.User user) {
		JsonObject post = new JsonObject();
		post.addProperty("id", nextId++);
		post.addProperty("date", date());
		post.addProperty("text", text);
		post.add("user", user(user));
		return post;
	}

	private String questionXml(JsonObject question) {
		return "<question><id>" + question.get("id") + "</id><date>" + question.get("date").getAsString() + "</date><text>"
				+ BackendServer.escape(question.get("text").getAsString()) + "</text><responseTotal>"
				+ responses.get(question.get("id").getAsInt()).size() + "</responseTotal>" + userXml(question) + "</question>";
	}

	private static String responseXml(JsonObject response) {
		return "<response><id>" + response.get("id") + "</id><date>" + response.get("date").getAsString() + "</date><text>"
				+ BackendServer.escape(response.get("text").getAsString()) + "</text>" + userXml(response) + "</response>";
	}

	private static String userXml(JsonObject post) {
		JsonObject user = post.getAsJsonObject("user");
		return "<user><id>" + user.get("id").getAsString() + "</id><email>" + BackendServer.escape(user.get("email").getAsString())
				+ "</email><name>" + BackendServer.escape(user.get("name").getAsString()) + "</name><locationName>"
				+ BackendServer.escape(user.get("locationName").getAsString()) + "</locationName></user>";
	}

	/** The author; posts of a user who is not logged in are signed "Guest". */
	private static JsonObject user(Accounts.User user) {
		JsonObject json = new JsonObject();
		json.addProperty("id", user != null ? String.valueOf(user.id) : "-1");
		json.addProperty("email", user != null ? user.email : "");
		json.addProperty("name", user != null && !user.name.isEmpty() ? user.name : user != null ? user.email : "Guest");
		json.addProperty("locationName", "");
		return json;
	}

	/** GMT, month first, 12-hour clock: the form the app's community screens parse. */
	private static String date() {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	// ------------------------------------------------------------------------
	// Reviews
	// ------------------------------------------------------------------------

	/** Ten reviews a page, newest first, with the count and average rating of all of them. */
	synchronized JsonObject reviews(String businessName, Double latitude, Double longitude, int page) {
		List<JsonObject> all = reviews.getOrDefault(businessKey(businessName, latitude, longitude), new ArrayList<>());
		double sum = 0;
		for (JsonObject review : all) {
			sum += Double.parseDouble(review.get("rating").getAsString());
		}
		JsonArray pageReviews = new JsonArray();
		for (int i = all.size() - 1 - page * 10; i >= 0 && i > all.size() - 1 - page * 10 - 10; i--) {
			pageReviews.add(all.get(i));
		}
		JsonObject result = new JsonObject();
		result.addProperty("total", all.size());
		result.addProperty("averageRating", all.isEmpty() ? 0 : sum / all.size());
		result.add("review", pageReviews);
		JsonObject root = new JsonObject();
		root.add("reviews", result);
		return root;
	}

	synchronized JsonObject addReview(BackendServer.Call call, Accounts.User user) {
		if (user == null) {
			throw new BackendServer.Failure(403, 8, "Log in to add a review");
		}
		Double rating = call.decimal("rating");
		if (rating == null || rating < 0 || rating > 5) {
			throw new BackendServer.Failure(400, 400, "The rating must be between 0 and 5");
		}
		JsonObject review = new JsonObject();
		review.addProperty("date", date());
		review.addProperty("rating", String.valueOf(rating));
		review.addProperty("text", call.need("text"));
		review.add("user", user(user));
		reviews.computeIfAbsent(businessKey(call.need("businessName"), call.decimal("businessLatitude"), call.decimal("businessLongitude")),
				key -> new ArrayList<>()).add(review);
		JsonObject root = new JsonObject();
		root.add("review", review);
		return root;
	}

	private static String businessKey(String name, Double latitude, Double longitude) {
		return name.trim().toLowerCase(Locale.ROOT) + String.format(Locale.ROOT, "|%.4f|%.4f",
				latitude != null ? latitude : 0, longitude != null ? longitude : 0);
	}

	// ------------------------------------------------------------------------
	// Places, categories, site pages
	// ------------------------------------------------------------------------

	JsonObject categories(String base) {
		JsonArray array = new JsonArray();
		for (String[] category : CATEGORIES) {
			JsonObject json = new JsonObject();
			json.addProperty("name", category[0]);
			json.addProperty("icon", files.placeholder(base));
			json.addProperty("query", category[1]);
			array.add(json);
		}
		JsonObject root = new JsonObject();
		root.add("categories", array);
		return root;
	}

	/**
	 * Places holding every word of the query (in name, description, keywords or address) and none
	 * of its "-word"s, nearest to the given point first.
	 */
	JsonObject searchPlaces(String query, Double latitude, Double longitude, String base) {
		List<String[]> found = new ArrayList<>();
		for (String[] place : PLACES) {
			if (matches(query, place[1] + " " + place[2] + " " + place[3] + " " + place[4])) {
				found.add(place);
			}
		}
		if (latitude != null && longitude != null) {
			found.sort(Comparator.comparingDouble(place -> DataSourceStore.miles(latitude, longitude,
					Double.parseDouble(place[5]), Double.parseDouble(place[6]))));
		}
		JsonArray results = new JsonArray();
		for (String[] place : found) {
			results.add(placeJson(place, base));
		}
		return results(results);
	}

	JsonObject place(String reference, String base) {
		for (String[] place : PLACES) {
			if (reference.equals("place-" + place[0])) {
				return placeJson(place, base);
			}
		}
		throw new BackendServer.Failure(404, 11, "No place " + reference);
	}

	/** Pages matching the words of the query; "site:<address>" keeps pages under that address. */
	JsonObject searchSite(String query, String base) {
		String site = "";
		StringBuilder words = new StringBuilder();
		for (String word : query.trim().split("\\s+")) {
			if (word.startsWith("site:")) {
				site = bare(word.substring("site:".length()));
			} else {
				words.append(word).append(' ');
			}
		}
		JsonArray results = new JsonArray();
		for (String[] page : PAGES) {
			String url = base + "/site/" + page[0] + ".html";
			if (bare(url).startsWith(site) && matches(words.toString(), page[1] + " " + page[2])) {
				results.add(business(page[1], page[2], url, "", null, null));
			}
		}
		return results(results);
	}

	/**
	 * The site's pages, plus feed.rss (an RSS 2.0 feed of the pages), guide.pdf (the pages as a PDF)
	 * and guide.zip (a web bundle: index.html linking the pages).
	 */
	BackendServer.Answer sitePage(String name, String base) {
		if (name.equals("feed.rss")) {
			StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
					+ "<title>Shipping news</title><link>" + base + "/site/</link><description>Shipping news</description>");
			for (String[] page : PAGES) {
				rss.append("<item><title>").append(BackendServer.escape(page[1])).append("</title><link>").append(base)
						.append("/site/").append(page[0]).append(".html</link><description>")
						.append(BackendServer.escape(page[2])).append("</description></item>");
			}
			return BackendServer.Answer.xml(rss.append("</channel></rss>").toString());
		}
		List<String> lines = new ArrayList<>();
		StringBuilder index = new StringBuilder("<html><body><h1>Shipping guide</h1>");
		for (String[] page : PAGES) {
			lines.add(page[1] + ": " + page[2]);
			index.append("<p><b>").append(BackendServer.escape(page[1])).append("</b> ").append(BackendServer.escape(page[2])).append("</p>");
		}
		if (name.equals("guide.pdf")) {
			return BackendServer.Answer.of("application/pdf", Reports.pdf("Shipping guide", lines));
		}
		if (name.equals("guide.zip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("index.html"));
				zip.write(index.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return BackendServer.Answer.of("application/zip", out.toByteArray());
		}
		for (String[] page : PAGES) {
			if (name.equals(page[0] + ".html")) {
				return BackendServer.Answer.html(page[1], page[2]);
			}
		}
		for (String[] place : PLACES) {
			if (name.equals("place-" + place[0] + ".html")) {
				return BackendServer.Answer.html(place[1], place[2] + ". " + place[4] + ", " + place[7]);
			}
		}
		throw new BackendServer.Failure(404, 404, "No page " + name);
	}

	private static boolean matches(String query, String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
			if (word.startsWith("-")) {
				if (word.length() > 1 && lower.contains(word.substring(1))) {
					return false;
				}
			} else if (!word.isEmpty() && !lower.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static String bare(String url) {
		String result = url.toLowerCase(Locale.ROOT).replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}

	private JsonObject placeJson(String[] place, String base) {
		return business(place[1], place[2], base + "/site/place-" + place[0] + ".html", "place-" + place[0], place, files.placeholder(base));
	}

	/** A business in the form the app's Business.getBusinessFromJson reads. */
	private static JsonObject business(String name, String description, String url, String reference, String[] place, String logo) {
		JsonObject json = new JsonObject();
		json.addProperty("name", name);
		json.addProperty("description", description);
		json.addProperty("logo", logo != null ? logo : "");
		json.addProperty("url", url);
		json.addProperty("googleReference", reference);
		JsonArray addresses = new JsonArray();
		JsonArray phones = new JsonArray();
		JsonArray emails = new JsonArray();
		if (place != null) {
			JsonObject address = new JsonObject();
			address.addProperty("address", place[4]);
			address.addProperty("latitude", Double.parseDouble(place[5]));
			address.addProperty("longitude", Double.parseDouble(place[6]));
			addresses.add(address);
			JsonObject phone = new JsonObject();
			phone.addProperty("number", place[7]);
			phone.addProperty("type", "work");
			phones.add(phone);
			JsonObject email = new JsonObject();
			email.addProperty("businessId", reference);
			email.addProperty("id", place[0]);
			email.addProperty("email", place[8]);
			emails.add(email);
		}
		json.add("addresses", addresses);
		json.add("phones", phones);
		json.add("emails", emails);
		return json;
	}

	private static JsonObject results(JsonArray results) {
		JsonObject root = new JsonObject();
		root.add("results", results);
		return root;
	}

	// ------------------------------------------------------------------------
	// Deals, list items
	// ------------------------------------------------------------------------

	JsonObject deals(String base) {
		JsonArray array = new JsonArray();
		for (String[] deal : DEALS) {
			JsonObject json = new JsonObject();
			json.addProperty("name", deal[0]);
			json.addProperty("text", deal[1]);
			json.addProperty("image", files.placeholder(base));
			json.addProperty("url", base + "/site/" + deal[2] + ".html");
			array.add(json);
		}
		JsonObject root = new JsonObject();
		root.add("deals", array);
		return root;
	}

	/** Ten items a page with the total of all. */
	String listItems(int page, String base) {
		StringBuilder xml = new StringBuilder("<list><total>" + ITEMS.length + "</total>");
		for (int i = page * 10; i < Math.min(ITEMS.length, page * 10 + 10); i++) {
			String[] item = ITEMS[i];
			xml.append("<item><Header1>").append(BackendServer.escape(item[0])).append("</Header1><Image1>")
					.append(files.placeholder(base)).append("</Image1><Details1>").append(BackendServer.escape(item[1]))
					.append("</Details1><Header2>").append(BackendServer.escape(item[2])).append("</Header2><Image2></Image2><Details2>")
					.append(BackendServer.escape(item[1])).append("</Details2><Details3></Details3><Name>")
					.append(BackendServer.escape(item[0])).append("</Name><Price>").append(BackendServer.escape(item[2]))
					.append("</Price></item>");
		}
		return xml.append("</list>").toString();
	}

	// ------------------------------------------------------------------------
	// QR codes and coupons
	// ------------------------------------------------------------------------

	JsonObject qrCodes(String base) {
		JsonArray array = new JsonArray();
		for (String[] coupon : COUPONS) {
			array.add(qrCode(couponUrl(base, coupon[0]), coupon[3]));
		}
		array.add(qrCode(base + "/site/tracking.html", "Track a parcel"));
		JsonObject root = new JsonObject();
		root.add("qrCodes", array);
		return root;
	}

	private static JsonObject qrCode(String content, String tag) {
		JsonObject json = new JsonObject();
		json.addProperty("content", content);
		json.addProperty("tag", tag);
		return json;
	}

	/**
	 * A coupon request: "cmd=scanCoupon&couponId=N" plus the device parameters the app appends.
	 * With redeem=1 a locked coupon counts one more scan of the device, an unlocked one is
	 * redeemed; with redeem=0 the state is only read.
	 */
	synchronized JsonObject coupon(String request, String base) {
		Map<String, String> params = new HashMap<>();
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(COUPON_KEY, "AES"), new IvParameterSpec(COUPON_IV));
			BackendServer.parseQuery(new String(cipher.doFinal(Base64.getDecoder().decode(request)), StandardCharsets.UTF_8), params);
		} catch (Exception e) {
			throw new BackendServer.Failure(400, 12, "Unreadable coupon request");
		}
		String[] coupon = null;
		for (String[] candidate : COUPONS) {
			if (candidate[0].equals(params.get("couponId"))) {
				coupon = candidate;
			}
		}
		if (!"scanCoupon".equals(params.get("cmd")) || coupon == null) {
			throw new BackendServer.Failure(404, 12, "No such coupon");
		}
		int[] state = couponStates.computeIfAbsent(coupon[0] + "|" + params.get("deviceId"), key -> new int[2]);
		int needed = Integer.parseInt(coupon[2]);
		if ("1".equals(params.get("redeem"))) {
			if (state[0] >= needed) {
				state[1] = 1;
			} else {
				state[0]++;
			}
		}
		JsonObject json = new JsonObject();
		json.addProperty("content", couponUrl(base, coupon[0]));
		json.addProperty("decodedContent", coupon[1]);
		json.addProperty("redeemed", String.valueOf(state[1]));
		json.addProperty("scanCount", String.valueOf(state[0]));
		json.addProperty("scansToUnlock", String.valueOf(Math.max(0, needed - state[0])));
		json.addProperty("showQRCodeImage", "1");
		json.addProperty("tag", coupon[3]);
		JsonObject root = new JsonObject();
		root.add("qrCode", json);
		return root;
	}

	private static String couponUrl(String base, String couponId) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(COUPON_KEY, "AES"), new IvParameterSpec(COUPON_IV));
			byte[] request = cipher.doFinal(("cmd=scanCoupon&couponId=" + couponId).getBytes(StandardCharsets.UTF_8));
			return base + "/RequestProcessor.ashx?request=" + BackendServer.encode(Base64.getEncoder().encodeToString(request));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------------
	// Usage events, push registrations
	// ------------------------------------------------------------------------

	/** Stores the comma-joined events; returns how many there are now. */
	synchronized int addEvents(String actions) {
		for (String action : actions.split(",")) {
			events.add(action);
		}
		return events.size();
	}

	synchronized String register(String deviceId, String token, String platform) {
		registrations.put(deviceId, token);
		return "Success: device " + deviceId + " registered for platform " + platform;
	}
}
