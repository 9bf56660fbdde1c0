/*
 * Turns server-side list configuration JSON into filter and sort settings, then resolves filter
 * values when a query is built. parseServerConditions reads the where-clause entries into
 * WhereItem objects, mapping each operator through getSearchCondition. parseServerSortConditions
 * reads the sort entries into SortOption objects. ServerSearchConditions holds the parsed static
 * conditions plus a public map of dynamic filter values that the parsers never set.
 * replaceVariables then builds a new condition list in which "<name>" placeholders are replaced by
 * those values, by user and device tags, or by the device location, all wrapped in an outer AND
 * bracket pair.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBooleanValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCalendarValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SListValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ParsingUtils {
	/**
	 * Returns an empty result, with alwaysApply false, when the input is null, JSON null or not an
	 * object, or when isEnabled is absent or not "true". Only the string form of isEnabled is
	 * compared, so both JSON true and the string "true" enable it.
	 */
	public static ServerSearchConditions  parseServerConditions(JsonElement rawJson, DataSource dataSource) {
		ServerSearchConditions result = new ServerSearchConditions();
		if(rawJson != null && !rawJson.isJsonNull() && rawJson.isJsonObject()) {
			JsonObject listSearchOptionsObj = rawJson.getAsJsonObject();

			if(listSearchOptionsObj.get("isEnabled") != null) {
				/* check if whereClause element is enabled in the UI */
				if ("true".equals(listSearchOptionsObj.get("isEnabled").getAsString())) {
					// applyAlways is read only inside this branch, so it must be present whenever
					// whereClause is. Without whereClause the flag stays false.
					if (listSearchOptionsObj.get("whereClause") != null) {
						/* if it is enabled, then parse where clause element */
						ArrayList<JsonObject> whereClause = new ArrayList<JsonObject>();
						JsonElement whereClauseElement = listSearchOptionsObj.get("whereClause");
						if(whereClauseElement != null) {
							// whereClause may be an array of clause objects or a single clause
							// object; both are collected into one list.
							if (whereClauseElement.isJsonArray()) {
								JsonArray whereClauseArr = whereClauseElement.getAsJsonArray();
								for (int i = 0; i < whereClauseArr.size(); i++) {
									whereClause.add(whereClauseArr.get(i).getAsJsonObject());
								}
							} else if (whereClauseElement.isJsonObject()) {
								whereClause.add(whereClauseElement.getAsJsonObject());
							}
						}
						for (JsonObject aWhereClause : whereClause) {
							JsonObject whereClauseItem = aWhereClause.getAsJsonObject();
							String fieldId = whereClauseItem.get("fieldId").getAsString();
							String operator = whereClauseItem.get("operator").getAsString();
							String value;
							// A clause whose value is JSON null is dropped. The value key itself
							// must be present, and a fieldId the data source does not know also
							// drops the clause.
							if(!whereClauseItem.get("value").isJsonNull()) {
								value = whereClauseItem.get("value").getAsString();
								String comparator  = whereClauseItem.get("comparator").getAsString();
								DataField field = dataSource.getFieldById(fieldId);
								if (field != null) {
									AdvancedSearchCondition advSearchCondition = getSearchCondition(operator, field);
									WhereItem advSearchQueryItem = null;
									if (field.getFieldType().equals("location")) {
										// Location values are written as "place:distance", so
										// "<user.location>:10" gives location "<user.location>"
										// and distance "10". A value that does not split into
										// exactly two parts, such as one with an extra colon, is
										// dropped.
										String[] arr = value.split(":");
										if (arr.length == 2) {
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("location", arr[0].trim());
											map.put("distance", arr[1].trim());
											// The comparator joins this clause to its neighbours
											// and is upper-cased, so "and" becomes "AND".
											advSearchQueryItem = new WhereItem(field, advSearchCondition, map, comparator.toUpperCase());
										}
									} else {
										advSearchQueryItem = new WhereItem(field, advSearchCondition, value, comparator.toUpperCase());
									}
									if (advSearchQueryItem != null) {
										result.serverSearchConditionList.add(advSearchQueryItem);
									}
								}
							}
						}
						result.alwaysApplyServerSearchWhereClause = listSearchOptionsObj.get("applyAlways").getAsBoolean();
					}

				}
			}
		}
 		return result;
	}

	/**
	 * Returns empty options when the input is not a JSON object; otherwise sortBy and applyAlways
	 * must both be present. sortBy may be an array or a single object. Each entry becomes a
	 * checked SortOption with its name as the field id and its sortType upper-cased, e.g. "desc"
	 * becomes "DESC".
	 */
	public static ServerSortConditions parseServerSortConditions(JsonElement listSortOptions) {
		ServerSortConditions result = new ServerSortConditions();

		if(listSortOptions != null && !listSortOptions.isJsonNull() && listSortOptions.isJsonObject()) {
			JsonObject listSortOptionsObj = listSortOptions.getAsJsonObject();
			ArrayList<JsonObject> sortBy = new ArrayList<JsonObject>();
			JsonElement sortByElement = listSortOptionsObj.get("sortBy");
			if (sortByElement.isJsonArray()) {
				JsonArray sortByArr = sortByElement.getAsJsonArray();
				for (int i = 0; i < sortByArr.size(); i++) {
					sortBy.add(sortByArr.get(i).getAsJsonObject());
				}
			} else if (sortByElement.isJsonObject()) {
				sortBy.add(sortByElement.getAsJsonObject());
			}
			SortOption sortOption;
			for (JsonObject aSortBy : sortBy) {
				JsonObject curOpt = aSortBy.getAsJsonObject();
				sortOption = new SortOption();
				sortOption.setFieldId(curOpt.get("name").getAsString());
				sortOption.setChecked(true);
				sortOption.setSortType(curOpt.get("sortType").getAsString().toUpperCase());
				result.serverSortOptions.add(sortOption);
			}
			result.alwaysApplyServerSortOptions = listSortOptionsObj.get("applyAlways").getAsBoolean();
		}
		return result;
	}

	/**
	 * Matches the operator text exactly and case-sensitively; any other string, e.g. "like",
	 * yields DEFAULT_VALUE. For location fields "<=" means within the radius and ">=" means beyond
	 * it, while "<" and ">" keep their plain meaning.
	 */
	private static AdvancedSearchCondition getSearchCondition(String operator, DataField field) {
		if (operator.equals("=")) {
			return AdvancedSearchCondition.EQUALS;
		} else if (operator.equals("!=")) {
			return AdvancedSearchCondition.NOT_EQUALS;
		} else if (operator.equals("<")) {
			return AdvancedSearchCondition.LESS;
		} else if (operator.equals("<=")) {
			return (field.getFieldType().equals("location")) ? AdvancedSearchCondition.WITHIN_X_MILES :
							AdvancedSearchCondition.LESS_OR_EQUAL;
		} else if (operator.equals(">")) {
			return AdvancedSearchCondition.GREATER;
		} else if (operator.equals(">=")) {
			return (field.getFieldType().equals("location")) ? AdvancedSearchCondition.BEYOND_X_MILES :
							AdvancedSearchCondition.GREATER_OR_EQUAL;
		} else if (operator.equals("contains")) {
			return AdvancedSearchCondition.CONTAINS;
		} else if (operator.equals("notContains")) {
			return AdvancedSearchCondition.DOES_NOT_CONTAIN;
		} else {
			return AdvancedSearchCondition.DEFAULT_VALUE;
		}
	}

	/**
	 * Dynamic filter values are keyed by the placeholder name without angle brackets, e.g. key
	 * "city" for the value "<city>".
	 */
	public static class ServerSearchConditions {
		public List<WhereItem> serverSearchConditionList = new ArrayList<WhereItem>(); // static filters
		public HashMap<String, SValue> searchFilterValues; // dynamic filters
		public boolean alwaysApplyServerSearchWhereClause = false;

		/**
		 * True when the map is null or empty, or when every value in it is null or reports itself
		 * empty. The first non-empty value ends the scan.
		 */
		public boolean isSearchFilterValuesEmpty() {
			if (searchFilterValues == null || searchFilterValues.isEmpty()) {
				return true;
			}

			boolean isEmpty = true;
			for (String key : searchFilterValues.keySet()) {
				SValue value = searchFilterValues.get(key);
				if (value != null && !value.isEmpty()) {
					isEmpty = false;
					break;
				}
			}

			return (isEmpty);
		}

		/**
		 * Builds a new ServerSearchConditions and leaves this one unchanged. Only the rewritten
		 * list and the applyAlways flag carry over; searchFilterValues does not. Each item is
		 * kept, rewritten, expanded into a bracketed group, or dropped.
		 */
		public ServerSearchConditions replaceVariables() {
			WhereItem curItem;
			ServerSearchConditions newConditions = new ServerSearchConditions();
			ArrayList<WhereItem> replacedServerSearchConditionList = new ArrayList<WhereItem>();
			Iterator<WhereItem> itQueryItem = serverSearchConditionList.iterator();

			while (itQueryItem.hasNext()) {
				curItem = itQueryItem.next();

				if (!curItem.getField().getFieldType().equals("location")) {
					// single condition
					String val = curItem.getQueryVarValue("single");
					if (val != null) {
						// parse user variables
						val = UserLoginInfo.replaceUserTags(val, SnappiiApplication.getInstance().getUserInfo());
						val = Utils.replaceDeviceTags(val);
						String filter = parseFilter(val);
						// A condition is dropped if its placeholder names a filter whose value is
						// null or empty, or names no filter at all, so an unset filter imposes no
						// restriction. Only non-placeholder values such as "Paris" (filter null)
						// pass through as static conditions.
						if (searchFilterValues != null && searchFilterValues.containsKey(filter)) {
							SValue value = searchFilterValues.get(filter);
							if (value != null && !value.isEmpty()) {
								if (value instanceof SListValue) {
                                    // A list filter expands into an OR group. With values "a" and
                                    // "b" and comparator AND, the output is LEFT_BRACKET(AND),
                                    // "a"(OR), "b"(OR), RIGHT_BRACKET(AND). An empty list adds
                                    // nothing.
                                    if (!((SListValue) value).getData().isEmpty()) {

                                        WhereItem leftBracketItem = new WhereItem(null,
                                                AdvancedSearchCondition.LEFT_BRACKET,
                                                "",
                                                curItem.getComparator());
                                        replacedServerSearchConditionList.add(leftBracketItem);

										for (String listItemValue : ((SListValue) value).getData()) {
											WhereItem replacedQueryItem = new WhereItem(curItem.getField(),
													curItem.getCondition(),
                                                    listItemValue,
                                                    "OR");
											replacedServerSearchConditionList.add(replacedQueryItem);
										}

                                        WhereItem rightBracketItem = new WhereItem(null,
                                                AdvancedSearchCondition.RIGHT_BRACKET,
                                                "",
                                                curItem.getComparator());
                                        replacedServerSearchConditionList.add(rightBracketItem);
                                    }
								} else {
									if (value instanceof SCalendarValue) {
										SCalendarValue calendarValue = (SCalendarValue) value;
										// Calendar values are sent as UTC text in the value's own
										// format, booleans as "true" or "false", and anything else
										// as its text value.
										val = Utils.formatLocalDateTimeToUTC(calendarValue.getFormat(),
												calendarValue.getCalendar().getTime());
									} else if (value instanceof SBooleanValue) {
										val = (((SBooleanValue) value).asBoolean()) ? "true" : "false";
									} else {
										val = value.getTextValue();
									}
									WhereItem replacedQueryItem = new WhereItem(curItem.getField(),
											curItem.getCondition(),
											val,
											curItem.getComparator());
									replacedServerSearchConditionList.add(replacedQueryItem);
								}
							}
						} else {
							if (filter == null) {
								// no filters detected - static filter
								WhereItem replacedQueryItem = new WhereItem(curItem.getField(),
										curItem.getCondition(),
										val,
										curItem.getComparator());
								replacedServerSearchConditionList.add(replacedQueryItem);
							}
						}
					}
				}  else { // location condition
					String locationFilterVal = curItem.getQueryVarValue("location");
					// Any value containing "<user.location>" is replaced by the device's current
					// position as "lat,lon", e.g. "40.7,-74.0", and keeps the stored distance.
					// With no known position the condition is dropped.
					if (locationFilterVal.contains("<user.location>")) {
						Location currentLoc = SnappiiApplication.getInstance().getLocation();

						if (currentLoc != null) {
							String lat = String.valueOf(currentLoc.getLatitude()).replace(",", ".");
							String lon = String.valueOf(currentLoc.getLongitude()).replace(",", ".");
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("location", String.format("%s,%s", lat, lon));
							map.put("distance", curItem.getQueryVarValue("distance"));

							WhereItem replacedQueryItem = new WhereItem(curItem.getField(),
									curItem.getCondition(),
									map,
									curItem.getComparator());
							replacedServerSearchConditionList.add(replacedQueryItem);
						}
					} else {
						String filter = parseFilter(locationFilterVal);
						if (searchFilterValues != null && searchFilterValues.containsKey(filter)) {
							// A filter referenced by a location condition must hold an
							// SLocationValue, because the value is cast without a type check.
							SLocationValue locationValue = (SLocationValue) searchFilterValues.get(filter);

							if (locationValue != null && !locationValue.isEmpty()) {
								String lat = String.valueOf(locationValue.getLatitude()).replace(",", ".");
								String lon = String.valueOf(locationValue.getLongitude()).replace(",", ".");

								// The distance may itself be a placeholder. "<radius>" with a
								// radius filter of "5" gives "5", and an empty or missing radius
								// filter gives null, which drops the condition. A literal such as
								// "10" is used as written.
								String distanceFilterVal = curItem.getQueryVarValue("distance");
								String distanceFilterFieldName = parseFilter(distanceFilterVal);
								String distanceVal = distanceFilterVal;
								if (StringUtils.isNotBlank(distanceFilterFieldName)) {
									SValue sDistanceValue = searchFilterValues.get(distanceFilterFieldName);
									if (sDistanceValue != null && !sDistanceValue.isEmpty()) {
										distanceVal = sDistanceValue.getTextValue();
									} else {
										distanceVal = null;
									}
								}

								if (StringUtils.isNotBlank(distanceVal)) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("location", String.format("%s,%s", lat, lon));
									map.put("distance", distanceVal);

									WhereItem replacedQueryItem = new WhereItem(curItem.getField(),
											curItem.getCondition(),
											map,
											curItem.getComparator());
									replacedServerSearchConditionList.add(replacedQueryItem);
								}
							}
						} else {
							// no filters detected - static filter with variable inside value
							replacedServerSearchConditionList.add(curItem);
						}
					}
				}
			}

			// A non-empty result is wrapped in one AND-joined bracket pair, so [x] becomes
			// [LEFT_BRACKET, x, RIGHT_BRACKET] and the group combines with other conditions as a
			// unit. An empty result stays empty.
			if (!replacedServerSearchConditionList.isEmpty()) {
                replacedServerSearchConditionList.add(0, new WhereItem(null,
                        AdvancedSearchCondition.LEFT_BRACKET,
                        "",
                        "AND"));

                replacedServerSearchConditionList.add(replacedServerSearchConditionList.size(), new WhereItem(null,
                        AdvancedSearchCondition.RIGHT_BRACKET,
                        "",
                        "AND"));
            }

			newConditions.serverSearchConditionList = replacedServerSearchConditionList;
			newConditions.alwaysApplyServerSearchWhereClause = this.alwaysApplyServerSearchWhereClause;
			return newConditions;
		}

		/**
		 * Returns the inner name only when the whole value is a placeholder. "<city>" gives
		 * "city", while "<>", "a<b>" and "Paris" give null. The input must not be null.
		 */
		private String parseFilter(String val) {
			String varName = null;
			// find filters inside value
            if (val.startsWith("<") && val.endsWith(">") && val.length() > 2) {
                varName = val.substring(1, val.length() - 1);
            }
			return varName;
		}

		/**
		 * Collects filter names from every query variable of every item whose value is exactly
		 * "<name>". A location item holding "<loc>" and "<radius>" contributes both names, and
		 * repeated names are kept.
		 */
		public List<String> getVariables() {
			ServerSearchConditions newConditions = new ServerSearchConditions();
			newConditions.serverSearchConditionList.addAll(serverSearchConditionList);
			newConditions.replaceVariables();

			List<String> dependencies = new ArrayList<String>();
			WhereItem curItem;
			Iterator<WhereItem> itQueryItem = newConditions.serverSearchConditionList.iterator();
			while (itQueryItem.hasNext()) {
				curItem = itQueryItem.next();
				Iterator<String> itQueryVar = curItem.getQueryVars().keySet().iterator();
				while (itQueryVar.hasNext()) {
					String key = itQueryVar.next();
					String val = curItem.getQueryVarValue(key);
					if (val != null) {
						val = parseFilter(val);
                        if (StringUtils.isNotBlank(val)) {
                            dependencies.add(val);
                        }
					}
				}
			}
			return dependencies;
		}
	}

	/**
	 * Both fields stay at their defaults when parseServerSortConditions gets anything other than a
	 * JSON object.
	 */
	public static class ServerSortConditions {
		public List<SortOption> serverSortOptions = new ArrayList<SortOption>();
		public boolean alwaysApplyServerSortOptions = false;
	}
}
