// Rows of the app's remote data sources for the backend stand-in: select with where clauses, sort, paging and aggregates; add, update, remove, commands; per-device OAuth sign-in.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/**
 * Rows are string maps keyed by field id, with the system fields snappii_primary_key (1, 2, ...
 * per data source), snappii_userid, snappii_last_update and snappii_is_deleted. Where clauses are
 * the app's: each node's comparator joins it to the next node, AND before OR; "brackets" nodes
 * nest a where list, "in" nodes take the values of a field of another data source's matching rows.
 * "start" is a page index, as the app's local implementation reads it.
 */
class DataSourceStore {

	private final Map<Integer, List<Map<String, String>>> rows = new HashMap<>();
	private final Map<Integer, Integer> lastKeys = new HashMap<>();
	private final Map<Integer, Set<String>> signedIn = new HashMap<>();

	// ------------------------------------------------------------------------
	// OAuth
	// ------------------------------------------------------------------------

	/** Data sources whose webServiceSettings.oAuthMode is "user" need the device signed in. */
	synchronized boolean isSignedIn(JsonObject dataSource, String deviceId) {
		JsonObject settings = dataSource.has("settings") ? dataSource.getAsJsonObject("settings") : null;
		JsonObject web = settings != null && settings.has("webServiceSettings") ? settings.getAsJsonObject("webServiceSettings") : null;
		if (web == null || !web.has("oAuthMode") || !"user".equals(web.get("oAuthMode").getAsString())) {
			return true;
		}
		return signedIn.getOrDefault(dataSource.get("id").getAsInt(), new HashSet<>()).contains(deviceId);
	}

	synchronized void signIn(int dataSourceId, String deviceId) {
		signedIn.computeIfAbsent(dataSourceId, id -> new HashSet<>()).add(deviceId);
	}

	synchronized void signOut(int dataSourceId, String deviceId) {
		signedIn.getOrDefault(dataSourceId, new HashSet<>()).remove(deviceId);
	}

	// ------------------------------------------------------------------------
	// Operations
	// ------------------------------------------------------------------------

	synchronized JsonObject select(JsonObject config, int dataSourceId, JsonArray where, JsonArray sort, int start,
								   int pageSize, String aggregate) {
		List<Map<String, String>> found = matching(config, dataSourceId, where);
		found.sort(comparator(sort));

		String function = aggregate.contains("(") ? aggregate.substring(0, aggregate.indexOf('(')).trim().toLowerCase() : "";
		String field = aggregate.contains("(") ? aggregate.substring(aggregate.indexOf('(') + 1, aggregate.lastIndexOf(')')).trim() : "";
		if (!function.isEmpty()) {
			if (found.isEmpty()) {
				return BackendServer.result("value", function.equals("first") || function.equals("last") ? "_nodata_" : "0");
			}
			switch (function) {
				case "count":
					return BackendServer.result("value", String.valueOf(found.size()));
				case "first":
				case "last":
					Map<String, String> row = found.get(function.equals("first") ? 0 : found.size() - 1);
					if (!field.isEmpty()) {
						return BackendServer.result("value", row.getOrDefault(field, ""));
					}
					return list(1, List.of(row));
				case "sum":
				case "avg":
				case "min":
				case "max":
					return BackendServer.result("value", String.valueOf(numeric(function, field, found)));
				default:
					throw new BackendServer.Failure(400, 400, "Unknown aggregate " + aggregate);
			}
		}
		if (found.isEmpty()) {
			return BackendServer.result("value", "_nodata_");
		}
		int from = Math.min(found.size(), start * pageSize);
		return list(found.size(), found.subList(from, Math.min(found.size(), from + pageSize)));
	}

	synchronized JsonObject add(int dataSourceId, JsonObject values, String userId) {
		Map<String, String> row = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> value : values.entrySet()) {
			if (!value.getValue().isJsonNull()) {
				row.put(value.getKey(), text(value.getValue()));
			}
		}
		int key = lastKeys.merge(dataSourceId, 1, Integer::sum);
		row.put("snappii_primary_key", String.valueOf(key));
		row.put("snappii_userid", userId);
		row.put("snappii_last_update", now());
		row.put("snappii_is_deleted", "False");
		rows.computeIfAbsent(dataSourceId, id -> new ArrayList<>()).add(row);
		return BackendServer.result("id", String.valueOf(key));
	}

	synchronized JsonObject update(JsonObject config, int dataSourceId, JsonArray where, JsonObject values) {
		List<String> keys = new ArrayList<>();
		for (Map<String, String> row : matching(config, dataSourceId, where)) {
			for (Map.Entry<String, JsonElement> value : values.entrySet()) {
				if (!value.getKey().startsWith("snappii_")) {
					row.put(value.getKey(), value.getValue().isJsonNull() ? "" : text(value.getValue()));
				}
			}
			row.put("snappii_last_update", now());
			keys.add(row.get("snappii_primary_key"));
		}
		return BackendServer.result("id", String.join(",", keys));
	}

	synchronized JsonObject remove(JsonObject config, int dataSourceId, JsonArray where) {
		List<Map<String, String>> removed = matching(config, dataSourceId, where);
		rows.getOrDefault(dataSourceId, new ArrayList<>()).removeAll(removed);
		List<String> keys = new ArrayList<>();
		for (Map<String, String> row : removed) {
			keys.add(row.get("snappii_primary_key"));
		}
		return BackendServer.result("id", String.join(",", keys));
	}

	/**
	 * A command on one row (found by values.snappii_primary_key): "delete" or "remove" removes it;
	 * any other command writes the inputs whose names are field ids or names into the row and keeps
	 * the command as the row's snappii_internal_status.
	 */
	synchronized JsonObject command(JsonObject dataSource, String command, JsonObject values, JsonObject inputs) {
		int dataSourceId = dataSource.get("id").getAsInt();
		String key = values.has("snappii_primary_key") ? values.get("snappii_primary_key").getAsString() : null;
		Map<String, String> target = null;
		for (Map<String, String> row : rows.getOrDefault(dataSourceId, new ArrayList<>())) {
			if (row.get("snappii_primary_key").equals(key)) {
				target = row;
			}
		}
		if (target == null) {
			throw new BackendServer.Failure(404, 9, "No row " + key + " in data source " + dataSourceId);
		}
		if (command.equalsIgnoreCase("delete") || command.equalsIgnoreCase("remove")) {
			rows.get(dataSourceId).remove(target);
		} else {
			for (Map.Entry<String, String> field : BackendServer.fieldNames(dataSource).entrySet()) {
				for (String name : new String[]{field.getKey(), field.getValue()}) {
					if (inputs.has(name) && !inputs.get(name).isJsonNull()) {
						target.put(field.getKey(), text(inputs.get(name)));
					}
				}
			}
			target.put("snappii_internal_status", command);
			target.put("snappii_last_update", now());
		}
		return BackendServer.result("id", key);
	}

	// ------------------------------------------------------------------------
	// Where clauses
	// ------------------------------------------------------------------------

	private List<Map<String, String>> matching(JsonObject config, int dataSourceId, JsonArray where) {
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, String> row : rows.getOrDefault(dataSourceId, new ArrayList<>())) {
			if (matches(config, dataSourceId, row, where)) {
				result.add(row);
			}
		}
		return result;
	}

	private boolean matches(JsonObject config, int dataSourceId, Map<String, String> row, JsonArray nodes) {
		if (nodes == null || nodes.size() == 0) {
			return true;
		}
		boolean any = false;
		boolean group = true;
		for (int i = 0; i < nodes.size(); i++) {
			JsonObject node = nodes.get(i).getAsJsonObject();
			group &= test(config, dataSourceId, row, node);
			String comparator = node.has("comparator") ? node.get("comparator").getAsString() : "AND";
			if (i == nodes.size() - 1 || comparator.equalsIgnoreCase("OR")) {
				any |= group;
				group = true;
			}
		}
		return any;
	}

	private boolean test(JsonObject config, int dataSourceId, Map<String, String> row, JsonObject node) {
		String operator = node.get("operator").getAsString();
		String fieldId = node.has("fieldId") ? node.get("fieldId").getAsString() : "";
		JsonElement value = node.get("value");
		if (operator.equals("brackets")) {
			return matches(config, dataSourceId, row, value.getAsJsonObject().getAsJsonArray("where"));
		}
		if (operator.equals("in")) {
			JsonObject subquery = value.getAsJsonObject();
			int subDataSourceId = subquery.get("dataSourceId").getAsInt();
			Set<String> values = new HashSet<>();
			for (Map<String, String> subRow : matching(config, subDataSourceId, subquery.getAsJsonArray("where"))) {
				values.add(subRow.get(subquery.get("fieldId").getAsString()));
			}
			return values.contains(row.get(fieldId));
		}
		return compare(row.getOrDefault(fieldId, ""), operator, value == null || value.isJsonNull() ? "" : text(value),
				fieldType(config, dataSourceId, fieldId));
	}

	private static String fieldType(JsonObject config, int dataSourceId, String fieldId) {
		for (JsonElement field : BackendServer.dataSourceOf(config, dataSourceId).getAsJsonArray("fields")) {
			if (field.getAsJsonObject().get("Id").getAsString().equalsIgnoreCase(fieldId)) {
				return field.getAsJsonObject().get("FieldType").getAsString();
			}
		}
		return "text";
	}

	/**
	 * Numbers compare as numbers, other text case-insensitively. On a location field "lat,lon:miles"
	 * with "<=" means within that distance of the point, with ">=" beyond it.
	 */
	static boolean compare(String left, String operator, String right, String fieldType) {
		if (fieldType.equals("location") && right.contains(":") && (operator.equals("<=") || operator.equals(">="))) {
			double[] point = point(right.substring(0, right.lastIndexOf(':')));
			double[] place = point(left);
			if (point == null || place == null) {
				return false;
			}
			double miles = miles(point[0], point[1], place[0], place[1]);
			double radius = Double.parseDouble(right.substring(right.lastIndexOf(':') + 1));
			return operator.equals("<=") ? miles <= radius : miles >= radius;
		}
		switch (operator) {
			case "=":
				return order(left, right) == 0;
			case "!=":
				return order(left, right) != 0;
			case "<":
				return order(left, right) < 0;
			case "<=":
				return order(left, right) <= 0;
			case ">":
				return order(left, right) > 0;
			case ">=":
				return order(left, right) >= 0;
			case "contains":
				return left.toLowerCase(Locale.ROOT).contains(right.toLowerCase(Locale.ROOT));
			case "notContains":
				return !left.toLowerCase(Locale.ROOT).contains(right.toLowerCase(Locale.ROOT));
			default:
				throw new BackendServer.Failure(400, 400, "Unknown operator " + operator);
		}
	}

	static int order(String left, String right) {
		Double a = number(left);
		Double b = number(right);
		if (a != null && b != null) {
			return Double.compare(a, b);
		}
		return left.compareToIgnoreCase(right);
	}

	private static Comparator<Map<String, String>> comparator(JsonArray sort) {
		Comparator<Map<String, String>> result = (a, b) -> 0;
		for (JsonElement element : sort) {
			String fieldId = element.getAsJsonObject().get("fieldId").getAsString();
			boolean descending = element.getAsJsonObject().has("sortType")
					&& "DESC".equalsIgnoreCase(element.getAsJsonObject().get("sortType").getAsString());
			Comparator<Map<String, String>> byField = (a, b) -> order(a.getOrDefault(fieldId, ""), b.getOrDefault(fieldId, ""));
			result = result.thenComparing(descending ? byField.reversed() : byField);
		}
		return result;
	}

	private static double numeric(String function, String field, List<Map<String, String>> found) {
		double result = function.equals("min") ? Double.MAX_VALUE : function.equals("max") ? -Double.MAX_VALUE : 0;
		for (Map<String, String> row : found) {
			Double value = number(row.get(field));
			if (value == null) {
				throw new BackendServer.Failure(400, 400, "Field " + field + " is not numeric in row " + row.get("snappii_primary_key"));
			}
			result = function.equals("min") ? Math.min(result, value) : function.equals("max") ? Math.max(result, value) : result + value;
		}
		return function.equals("avg") ? result / found.size() : result;
	}

	private static JsonObject list(int total, List<Map<String, String>> page) {
		JsonArray items = new JsonArray();
		for (Map<String, String> row : page) {
			JsonObject item = new JsonObject();
			for (Map.Entry<String, String> value : row.entrySet()) {
				item.addProperty(value.getKey(), value.getValue());
			}
			items.add(item);
		}
		JsonObject list = new JsonObject();
		list.addProperty("total", String.valueOf(total));
		list.add("item", items);
		JsonObject root = new JsonObject();
		root.add("list", list);
		return root;
	}

	static Double number(String text) {
		try {
			return text == null || text.trim().isEmpty() ? null : Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double[] point(String text) {
		String[] parts = text.split(",");
		if (parts.length != 2 || number(parts[0]) == null || number(parts[1]) == null) {
			return null;
		}
		return new double[]{number(parts[0]), number(parts[1])};
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String text(JsonElement value) {
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
