// User accounts of the backend stand-in: sign-up, login with a salted password hash, profile update, password reset and removal, in memory.
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Accounts {

	static class User {
		int id;
		String email;
		String name;
		String salt;
		String passwordHash;
		String company;
		String companyId;
		String memberId;
		String latitude = "";
		String longitude = "";
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private int nextId = 1;
	/** Mails the server would have sent (new passwords, reports), newest last. */
	final List<String> outbox = new ArrayList<>();

	synchronized JsonObject signUp(BackendServer.Call call) {
		String email = call.need("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+")) {
			throw new BackendServer.Failure(400, 4, "Enter a valid email address");
		}
		String password = call.need("password");
		if (byEmail(email) != null) {
			throw new BackendServer.Failure(409, 3, "A user with this email address already exists");
		}
		User user = new User();
		user.id = nextId++;
		user.email = email;
		user.name = call.get("name", "");
		user.company = call.get("company", "");
		user.companyId = call.get("companyId", "");
		user.memberId = call.get("memberId", "");
		setPassword(user, password);
		locate(user, call);
		users.put(user.id, user);
		return json(user);
	}

	synchronized JsonObject login(BackendServer.Call call) {
		User user = byEmail(call.need("email").trim());
		if (user == null || !passwordMatches(user, call.get("password", ""))) {
			throw new BackendServer.Failure(401, 1, "Email address and password do not match");
		}
		locate(user, call);
		return json(user);
	}

	/** Needs the current password; blank email, name or new password keep the stored ones. */
	synchronized JsonObject update(BackendServer.Call call) {
		User user = users.get(call.number("userId", -1));
		if (user == null) {
			throw new BackendServer.Failure(404, 5, "User not found");
		}
		if (!passwordMatches(user, call.get("currentPassword", ""))) {
			throw new BackendServer.Failure(401, 1, "The current password is not correct");
		}
		String email = call.get("email", "").trim();
		if (!email.isEmpty() && !email.equalsIgnoreCase(user.email)) {
			if (byEmail(email) != null) {
				throw new BackendServer.Failure(409, 3, "A user with this email address already exists");
			}
			user.email = email;
		}
		if (!call.get("name", "").trim().isEmpty()) {
			user.name = call.get("name");
		}
		if (!call.get("newPassword", "").isEmpty()) {
			setPassword(user, call.get("newPassword"));
		}
		return json(user);
	}

	/** Sets a new random password and mails it. */
	synchronized String forgotPassword(String email) {
		User user = byEmail(email.trim());
		if (user == null) {
			throw new BackendServer.Failure(404, 5, "No user with this email address");
		}
		String password = Long.toString(Math.abs(random.nextLong()), 36);
		setPassword(user, password);
		outbox.add("To: " + user.email + "\nSubject: Your new password\n\n" + password);
		return "Success: a new password was sent to " + user.email;
	}

	synchronized String remove(int userId, String email) {
		User user = users.get(userId);
		if (user == null || !user.email.equalsIgnoreCase(email)) {
			throw new BackendServer.Failure(404, 5, "User not found");
		}
		users.remove(userId);
		return "Success: the account of " + user.email + " was removed";
	}

	synchronized User find(int userId) {
		return users.get(userId);
	}

	/** An identity per device and a fresh token on every call. */
	JsonObject cognitoToken(String deviceId) {
		JsonObject result = new JsonObject();
		result.addProperty("identityId", "local:" + sha256("identity:" + deviceId).substring(0, 32));
		// The token here is a random SHA-256 hex string, not an OpenID token issued by Amazon
		// Cognito. The identity id is likewise a local hash, not a Cognito identity id.
		result.addProperty("token", sha256(deviceId + ":" + System.nanoTime() + ":" + random.nextLong()));
		JsonObject root = new JsonObject();
		root.add("result", result);
		return root;
	}

	private User byEmail(String email) {
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	/** The user's location is the device's at the last sign-up or login that sent one. */
	private static void locate(User user, BackendServer.Call call) {
		if (call.decimal("latitude") != null && call.decimal("longitude") != null) {
			user.latitude = call.get("latitude");
			user.longitude = call.get("longitude");
		}
	}

	private void setPassword(User user, String password) {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		user.salt = hex(salt);
		user.passwordHash = sha256(user.salt + password);
	}

	private static boolean passwordMatches(User user, String password) {
		return MessageDigest.isEqual(user.passwordHash.getBytes(StandardCharsets.UTF_8),
				sha256(user.salt + password).getBytes(StandardCharsets.UTF_8));
	}

	static JsonObject json(User user) {
		JsonObject location = new JsonObject();
		location.addProperty("latitude", user.latitude);
		location.addProperty("longitude", user.longitude);
		location.addProperty("locationName", "");
		JsonObject json = new JsonObject();
		json.addProperty("id", user.id);
		json.addProperty("email", user.email);
		json.addProperty("name", user.name);
		json.addProperty("userType", "loggedInUser");
		json.addProperty("memberId", user.memberId);
		json.addProperty("company", user.company);
		json.addProperty("companyId", user.companyId);
		json.add("location", location);
		JsonObject root = new JsonObject();
		root.add("user", json);
		return root;
	}

	private static String sha256(String text) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}
}
