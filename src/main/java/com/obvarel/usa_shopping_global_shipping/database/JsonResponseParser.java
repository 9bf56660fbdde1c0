/*
 * Turns raw JSON strings from the server into app objects and yes/no results. These include data
 * source rows, single result values, success flags, shared report links, a PDF link, business
 * reviews, error codes, an authentication URL, affected primary keys and an identity token pair.
 * Every method is static and parses its own input with no shared state. Where the server may send
 * either one object or an array, the single object is wrapped in a JSONArray so one loop handles
 * both. Most methods throw JSONException when a required key is missing, while parseError and
 * parseAuthenticationUrl return a default instead.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.util.Pair;

import com.obvarel.usa_shopping_global_shipping.network.ErrorCode;
import com.obvarel.usa_shopping_global_shipping.ui.view.BusinessReviews;
import com.obvarel.usa_shopping_global_shipping.ui.view.Review;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport;
import com.obvarel.usa_shopping_global_shipping.ui.view.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for parsing JSON responses from the server.
 * It can select rows, parse errors, sharing reports
 */
public class JsonResponseParser {

    /**
     * Only an exact match of the result value against this string is reported as an expired token.
     */
    private static String AUTHENTICATION_TOKEN_EXPIRED_ERROR = "Error:-2";

    public static DataSourceSelectResult parseDsResponse(DataSource dataSource, String rawResponse) throws JSONException {
        DataSourceSelectResult result = new DataSourceSelectResult();

        JSONObject resultJson = new JSONObject(rawResponse);
        if (!resultJson.has("list")) {
            // This is a single result value server response (e.g. _nodata_)
            result = parseSingleValueResponse(dataSource, rawResponse);
        } else {
            JSONObject itemList = resultJson.getJSONObject("list");
            // The total is read as a string and converted, so a non-numeric value throws
            // NumberFormatException rather than JSONException.
            String totalCount = itemList.getString("total");
            result.setTotal(Integer.valueOf(totalCount));
            // An item that is absent or JSON null marks the result as failed, though the total has
            // already been set.
            if (itemList.isNull("item")) {
                result.setSuccess(false);
            } else {
                result.setSuccess(true);
                Object itemObject = itemList.get("item");
                JSONArray items;
                if (itemObject instanceof JSONObject) {
                    // That means, server return just one item
                    items = new JSONArray();
                    items.put(itemObject);
                } else {
                    items = (JSONArray) itemObject;
                }
                ArrayList<DatasourceItem> parsedItems = new ArrayList<>();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    DatasourceItem parsedItem = new DatasourceItem();
                    // Every row gets the data source id before its fields are filled, and each key
                    // is handed with its value read as a string to
                    // DataSourceUtils.fillDataSourceItem.
                    parsedItem.setDataSourceId(dataSource.getId());

                    Iterator<?> keyIterator = item.keys();
                    while (keyIterator.hasNext()) {
                        String key = (String) keyIterator.next();
                        DataSourceUtils.fillDataSourceItem(dataSource, parsedItem, key, item.getString(key));
                    }
                    parsedItems.add(parsedItem);
                }
                result.setItems(parsedItems);
            }
        }
        return result;
    }

    /*
     * This method parses single result value json from datasource. For ex. {"result":{"value":"Successfully"}}
     */
    private static DataSourceSelectResult parseSingleValueResponse(DataSource dataSource, String rawResponse) throws JSONException {
        DataSourceSelectResult result = new DataSourceSelectResult();
        JSONObject resultJson = new JSONObject(rawResponse);
        // A missing result object or value key throws JSONException.
        String jsonValue = resultJson.getJSONObject("result").getString("value");
        result.setSuccess(true);

        DatasourceItem resultItem = new DatasourceItem();
        resultItem.setDataSourceId(dataSource.getId());

        // The marker counts as success with total 0 and no items, while any other value becomes
        // one item stored under the key result.
        if ("_nodata_".equals(jsonValue)) {
            result.setTotal(0);
            // Leave "items" in the result as an empty list
        } else {
            result.setTotal(1);

            SValue value = new SValue();
            value.setTextValue(jsonValue);
            resultItem.getValues().put("result", value);
            result.getItems().add(resultItem);
        }
        return result;
    }

    /*
     * We need to determine from response result, if the update operation is successful
     */
    public static boolean isResultSuccess(String rawResponse) throws JSONException {
        JSONObject resultJson = new JSONObject(rawResponse);
        String resultText;
        // result.value is checked first and response.result second; the comparison is exact and
        // case-sensitive, e.g. {"response":{"result":"Success"}} gives true and "success" gives
        // false.
        if (resultJson.has("result")) {
            resultText = resultJson.getJSONObject("result").getString("value");
        } else {
            resultText = resultJson.getJSONObject("response").getString("result");
        }
        return "Success".equals(resultText);
    }

    /*
     * {
     *  "response": {
     *    "report": {
     *      "reportName": "Forms.pdf",
     *      "reportContentType": "...",
     *      "reportUrl": "https://..."
     *    }
     *  }
     * }
     * "report" may also be an array of such objects.
     */
    public static List<SharedReport> parseShareReportResponse(String rawResponse) throws JSONException {
        List<SharedReport> result = new ArrayList<>();
        JSONObject response = new JSONObject(rawResponse);
        if (response.has("response")) {
            response = response.getJSONObject("response");
            // Without a response or report key, the returned list is empty.
            if (response != null && response.has("report")) {
                JSONArray reports = null;
                Object reportsObj = response.get("report");
                if (reportsObj instanceof JSONObject) {
                    // That means, server return just one report
                    reports = new JSONArray();
                    reports.put(reportsObj);
                } else if (reportsObj instanceof JSONArray) {
                    reports = (JSONArray) reportsObj;
                }

                for (int i = 0; i < reports.length(); i++) {
                    JSONObject report = reports.getJSONObject(i);
                    SharedReport parsedReport = new SharedReport();
                    parsedReport.name = report.getString("reportName");
                    parsedReport.url = report.getString("reportUrl");
                    // reportName, reportUrl and reportContentType are required for each report;
                    // the content type string is mapped by SharedReport.Type.fromValue.
                    parsedReport.type = SharedReport.Type.fromValue(report.getString("reportContentType"));
                    result.add(parsedReport);
                }
            }
        }
        return result;
    }

    public static String parseMakePdfResponse(String rawResponse) throws Exception {
        JSONObject resultJson = new JSONObject(rawResponse);
        resultJson = resultJson.getJSONObject("result");
        // A result without downloadUrl becomes a plain Exception, while a missing result throws
        // JSONException.
        if (resultJson.has("downloadUrl")) {
            return resultJson.getString("downloadUrl");
        } else {
            throw new Exception("Make PDF error");
        }

    }

    public static BusinessReviews parseReviews(String rawResponse) throws JSONException {
        BusinessReviews result = new BusinessReviews();
        JSONObject rootJSON = new JSONObject(rawResponse);
        JSONObject reviewsJSON = rootJSON.getJSONObject("reviews");
        // total and averageRating are required even when there are no reviews; the review key is
        // optional, and without it the list stays empty.
        result.setTotalReviews(reviewsJSON.getInt("total"));
        result.setAverageRating(reviewsJSON.getDouble("averageRating"));
        result.setReviews(new ArrayList<Review>());

        if (reviewsJSON.has("review")) {
            Object reviewObject = reviewsJSON.get("review");
            JSONArray reviewsJSONArray;
            if (reviewObject instanceof JSONObject) {
                reviewsJSONArray = new JSONArray();
                reviewsJSONArray.put((JSONObject) reviewObject);
            } else {
                reviewsJSONArray = (JSONArray) reviewObject;
            }
            for (int i = 0; i < reviewsJSONArray.length(); i++) {
                JSONObject reviewJSON = reviewsJSONArray.getJSONObject(i);
                Review review = new Review();
                review.setDate(reviewJSON.getString("date"));
                review.setRating(reviewJSON.getString("rating"));
                review.setText(reviewJSON.getString("text"));
                User user = new User();
                // Each review must carry date, rating, text and a user object with email, id,
                // locationName and name, or the whole parse fails.
                JSONObject userJSON = reviewJSON.getJSONObject("user");
                user.setEmail(userJSON.getString("email"));
                user.setId(userJSON.getString("id"));
                user.setLocationName(userJSON.getString("locationName"));
                user.setName(userJSON.getString("name"));
                review.setUser(user);
                result.getReviews().add(review);
            }
        }
        return result;
    }

    public static boolean isAddReviewSuccess(String rawResponse) throws JSONException {
        JSONObject rootJSON = new JSONObject(rawResponse);
        // Success is judged only by the presence of a review key, whatever it holds.
        return rootJSON.has("review");
    }

    public static ErrorCode parseError(String rawResponse) {
        final String result = "result";
        try {
            JSONObject jsonObject = new JSONObject(rawResponse);
            String errorCode = jsonObject.getJSONObject(result).getString("value");
            if (errorCode.equals(AUTHENTICATION_TOKEN_EXPIRED_ERROR)) {
                return ErrorCode.TOKEN_EXPIRED;
            }
        } catch (JSONException e) {
            // Unparsable text or a missing result.value gives NONE, the same as any other error
            // string.
            return ErrorCode.NONE;
        }

        return ErrorCode.NONE;
    }

    public static String parseAuthenticationUrl(String rawResponse) {
        final String result = "result";
        final String authenticationUrl = "authenticationUrl";
        // Starts as an empty string, which is returned when the JSON lacks
        // result.authenticationUrl or cannot be parsed.
        String url = "";
        try {
            JSONObject jsonObject = new JSONObject(rawResponse);
            url = jsonObject.getJSONObject(result).getString(authenticationUrl);
        } catch (JSONException e) {
            //NOP
        }
        return url;
    }

    public static boolean isDataSourceDeleteUpdateSuccess(String rawResponse) throws JSONException {
        JSONObject resultJson = new JSONObject(rawResponse);
        // True when result holds either an id or a value; a missing result gives false rather than
        // an exception.
        return resultJson.has("result") && (resultJson.getJSONObject("result").has("id") || resultJson.getJSONObject("result").has("value"));
    }

    public static List<String> parseAffectedPrimaryKeys(String rawResponse) throws JSONException {
        JSONObject rootObject = new JSONObject(rawResponse);
        String ids;
        // id is preferred over value when both are present.
        if (rootObject.getJSONObject("result").has("id")) {
            ids = rootObject.getJSONObject("result").getString("id");
        } else {
            ids = rootObject.getJSONObject("result").getString("value");
        }

        List<String> result = new ArrayList<>();
        // Splitting on commas keeps spaces and drops trailing empty parts, e.g. "4,9," gives ["4",
        // "9"] and "4, 9" gives ["4", " 9"]; an empty string gives one empty key.
        result.addAll(Arrays.asList(ids.split(",")));
        return result;
    }

    public static Pair<String, String> parseAmazonToken(String rawResponse) throws JSONException {
        JSONObject root = new JSONObject(rawResponse);
        root = root.getJSONObject("result");

        String identityId = root.getString("identityId");
        String token = root.getString("token");

        // The pair holds the identity id first and the token second, and both keys inside result
        // are required.
        return new Pair<>(identityId, token);
    }

}
