/*
 * Turns backend commands into form-encoded POSTs and their answers into typed results. The public
 * methods build a parameter map through params, then hand it to send, sendTyped or write, which go
 * through post, postTo and execute; the GET and upload methods skip post and call execute
 * directly. When a handler is given, runAsync runs the request on the shared daemon pool and
 * deliver posts the outcome to the main looper, unless destroy has been called by then. The Parser
 * constants turn a body into a type, while write records data source success on a result object
 * instead of throwing for server errors.
 */
package com.obvarel.usa_shopping_global_shipping.network;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Application;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.ContentType;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.Category;
import com.obvarel.usa_shopping_global_shipping.database.AddDataQuery;
import com.obvarel.usa_shopping_global_shipping.database.DataQueryBase;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceAddResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceOperationResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceRemoveResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUpdateResult;
import com.obvarel.usa_shopping_global_shipping.database.DataQueryWithWhere;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskRecord;
import com.obvarel.usa_shopping_global_shipping.database.JsonResponseParser;
import com.obvarel.usa_shopping_global_shipping.database.RemoveDataQuery;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;
import com.obvarel.usa_shopping_global_shipping.database.UpdateDataQuery;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.QRCode;
import com.obvarel.usa_shopping_global_shipping.ui.view.Question;
import com.obvarel.usa_shopping_global_shipping.ui.view.Response;
import com.obvarel.usa_shopping_global_shipping.ui.view.SDealValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SListItem;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's backend. Every command is a POST to the processor URL +
 * "/RequestProcessor.ashx" with a "cmd" parameter, the app, user, device and (when known) location
 * parameters, and the command's own parameters. The processor URL is read per request, because
 * the application's requestor is made before any config exists.
 * A method given a handler runs on a worker thread and answers on the main thread; with a null
 * handler it runs on the calling thread and returns the raw body (or the typed result where the
 * method returns one). A non-2xx answer becomes an SHttpException read from its error XML.
 */
public class NewSnappiiRequestor {
	private static final String TAG = NewSnappiiRequestor.class.getSimpleName();

	private static final String REQUEST_PROCESSOR_PATH = "/RequestProcessor.ashx";

	/**
	 * Static, so every requestor shares one pool; a cached pool starts a thread per concurrent
	 * request and reuses idle ones.
	 */
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, TAG);
			// Daemon threads keep no pending request from holding the process alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context context;
	/**
	 * Bound to the main looper, so handler callbacks run on the main thread whichever thread made
	 * this requestor or started the request.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by destroy; answers of requests still in flight are then dropped.
	 */
	private volatile boolean destroyed;

	/**
	 * The context is kept; getAppConfigExt casts it to Activity on its async path, where a
	 * different kind of context ends as a ClassCastException passed to handler.onError.
	 */
	public NewSnappiiRequestor(Context context) {
		this.context = context;
	}

	/**
	 * The application's requestor is shared, so calling destroy on it drops the answers of every
	 * caller that uses it.
	 */
	public static NewSnappiiRequestor getSharedInstance() {
		return SnappiiApplication.getRequestor();
	}

	/**
	 * Only the flag is set: requests already on a worker still reach the server and finish, and
	 * just their callbacks are skipped. Nothing clears the flag again.
	 */
	public void destroy() {
		destroyed = true;
	}

	// ------------------------------------------------------------------------
	// Config and app lists
	// ------------------------------------------------------------------------

	/**
	 * The answer is "<app><![CDATA[json]]></app>" or an "<error>" body. With a handler the config
	 * is parsed on the main thread with the activity this requestor was made with.
	 */
	public String getAppConfigExt(Integer appDbId, String appVersion, String buildOrItunesVersion, boolean isPreview,
								  boolean isFinished, final AsyncHandler<Config> handler) throws IOException, SHttpException {
		// Booleans go as "1" or "0". String.valueOf turns a null appDbId into the text "null",
		// which params keeps, since it drops only null values.
		final Map<String, String> params = params("appDbId", String.valueOf(appDbId), "appVersion", appVersion,
				"buildVersion", buildOrItunesVersion, "isPreview", isPreview ? "1" : "0", "isFinished", isFinished ? "1" : "0");
		// The raw body comes back unchecked, so a caller on this path must look for an "<error>"
		// answer that arrived with a 2xx status itself.
		if (handler == null) {
			return post("getAppConfig", params);
		}
		// Only the download runs on the worker; checking and parsing the body happen in the inner
		// handler, on the main thread.
		runAsync(new Request<String>() {
			@Override
			public String run() throws Exception {
				return post("getAppConfig", params);
			}
		}, new AsyncHandler<String>() {
			@Override
			public void onSuccess(String body) {
				Config config;
				try {
					// An error can come with a success status, so the body is checked before
					// parsing. parseXml may yield null, and then the whole body becomes the
					// exception's message.
					if (body.contains("<error>")) {
						SHttpException error = SHttpException.parseXml(new ByteArrayInputStream(body.getBytes("UTF-8")));
						handler.onError(error != null ? error : new SHttpException(body));
						return;
					}
					// Any failure here, including the Activity cast, is caught below and goes to
					// handler.onError instead of the success path.
					config = Config.parse((Activity) context, body, 0);
				} catch (Exception e) {
					handler.onError(e);
					return;
				}
				// Called outside the try, so an exception thrown by the caller's onSuccess is not
				// reported back to its own onError.
				handler.onSuccess(config);
			}

			@Override
			public void onError(Exception e) {
				handler.onError(e);
			}
		});
		// On the async path the answer only reaches the handler.
		return null;
	}

	public String getDemoApps(String page, AsyncHandler<List<Application>> handler) throws IOException, SHttpException {
		// The page is passed through as text; the answer is read by APPLICATIONS only when a
		// handler is given.
		return send("getDemoApps", params("page", page), APPLICATIONS, handler);
	}

	public String getFinishedApps(String page, AsyncHandler<List<Application>> handler) throws IOException, SHttpException {
		return send("getFinishedApps", params("page", page), APPLICATIONS, handler);
	}

	public String getUserApps(int page, Integer userId, AsyncHandler<List<Application>> handler) throws IOException, SHttpException {
		// A null userId is sent as the text "null", since String.valueOf keeps it and params then
		// has no null to drop.
		return send("getUserApps", params("page", String.valueOf(page), "ownerId", String.valueOf(userId)), APPLICATIONS, handler);
	}

	// ------------------------------------------------------------------------
	// Accounts
	// ------------------------------------------------------------------------

	public String getUserLogin(String email, String password, String appId, AsyncHandler<UserLoginInfo> handler) throws IOException, SHttpException {
		// Credentials travel as form fields in the POST body, next to the common app, user and
		// device fields that params adds.
		return send("login", params("email", email, "password", password, "appId", appId), USER, handler);
	}

	public String signupUser(String email, String userName, String password, String companyId, String company,
							 String companySize, String phoneNumber, String jobTitle, String memberId, String custom,
							 AsyncHandler<UserLoginInfo> handler) throws IOException, SHttpException {
		// Optional fields passed as null are left out of the request by params rather than sent
		// empty.
		return send("signup", params("email", email, "name", userName, "password", password, "companyId", companyId,
				"company", company, "companySize", companySize, "phoneNumber", phoneNumber, "jobTitle", jobTitle,
				"memberId", memberId, "custom", custom), USER, handler);
	}

	public String getUpdateUser(Integer userId, String email, String name, String newPassword, String currentPassword,
								AsyncHandler<UserLoginInfo> handler) throws IOException, SHttpException {
		return send("updateUser", params("userId", String.valueOf(userId), "email", email, "name", name,
				"newPassword", newPassword, "currentPassword", currentPassword), USER, handler);
	}

	/**
	 * The answer contains "Success" when the server has mailed a new password.
	 */
	public String getForgotPassword(String email, AsyncHandler<String> handler) throws IOException, SHttpException {
		return send("forgotPassword", params("email", email), TEXT, handler);
	}

	/**
	 * Removes the account of the current user.
	 */
	public String removeUser(AsyncHandler<String> handler) throws IOException, SHttpException {
		// Needs a signed-in user info object; its email picks the account, while params also adds
		// its id.
		UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
		return send("removeUser", params("email", userInfo.getEmail()), TEXT, handler);
	}

	// ------------------------------------------------------------------------
	// Form submit and upload
	// ------------------------------------------------------------------------

	/**
	 * Sends the form's values (each as SValue.toJson) for the email action; the answer carries the
	 * result and the links of the reports made of the submission.
	 */
	public String submitForm(FormAction formAction, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType reportType,
							 AsyncHandler<String> handler) throws IOException, SHttpException, JSONException {
		// valuesToJson runs before the request is made, so a JSONException reaches the caller even
		// when a handler is given. The report type goes as its enum name.
		return send("submitForm", params("formId", formValue.getControlId(), "actionType", formAction.getActionType(),
				"reportType", reportType.name(), "values", valuesToJson(formValue.getValues()).toString()), TEXT, handler);
	}

	public String doGetRequest(String url, RequestParams params, AsyncHandler<String> handler) throws IOException, SHttpException {
		// Unlike the commands, no common app, user or device fields are added: only the caller's
		// params, encoded by RequestParams.toString, are appended to the URL as given.
		return sendGet(withParams(url, params), handler);
	}

	public String doPostRequest(final String url, final RequestParams params, AsyncHandler<String> handler) throws IOException, SHttpException {
		if (handler == null) {
			// Posts only the caller's pairs to the given URL; params must not be null here,
			// whereas the GET variants accept null.
			return postTo(url, params.pairs);
		}
		runAsync(new Request<String>() {
			@Override
			public String run() throws Exception {
				return postTo(url, params.pairs);
			}
		}, handler);
		return null;
	}

	/**
	 * The URL is complete and already encoded; it is sent as it is.
	 */
	public String doEncodedGetRequest(String url, RequestParams params, AsyncHandler<String> handler) throws IOException, SHttpException {
		return sendGet(withParams(url, params), handler);
	}

	/**
	 * Sends the file as multipart data with the control id and content type, and returns the URL
	 * the server keeps it under.
	 */
	public String uploadFile(String path, String controlId, ContentType type, final UploadProgressListener listener) throws IOException {
		// The File is read lazily: its bytes are written when execute sends the entity, so the
		// path must stay valid until then.
		final File file = new File(path);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("controlId", text(controlId));
		entity.addPart("contentType", text(type.name()));
		entity.addPart("file", new FileBody(file) {
			@Override
			public void writeTo(OutputStream out) throws IOException {
				// Without a listener the file is streamed as it is, with no progress counting.
				if (listener == null) {
					super.writeTo(out);
					return;
				}
				// STARTED comes before the first byte and FINISHED after the last; when writing
				// throws, FINISHED is never sent.
				listener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
				// The wrapper forwards array writes straight to the real stream, which keeps them
				// in blocks; only bytes passed through this array write are counted.
				super.writeTo(new FilterOutputStream(out) {
					private long transferred = 0;

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						out.write(b, off, len);
						transferred += len;
						// Bytes so far against the file's length, read again on each call; e.g.
						// after two 4096-byte blocks of a 10000-byte file it reports 8192 of
						// 10000.
						listener.uploadProgressChanged(transferred, file.length());
					}
				});
				listener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
			}
		});
		// The common app, user, device and location fields travel as text parts after the file,
		// because a multipart body takes no form-encoded pairs.
		for (Map.Entry<String, String> param : params().entrySet()) {
			entity.addPart(param.getKey(), text(param.getValue()));
		}
		// The command is carried in the URL's query string, just as post does for the other
		// commands.
		HttpPost request = new HttpPost(processorUrl("uploadFile"));
		request.setEntity(entity);
		try {
			// Whitespace around the returned URL is trimmed. A server error is rethrown as
			// IOException, so callers of the upload handle a single exception type.
			return execute(request).trim();
		} catch (SHttpException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Runs on the calling thread, and the answer is thrown away; both maps are sent as JSON object
	 * strings.
	 */
	public void executeCustomListOperation(String command, int dataSourceId, HashMap<String, String> dsValues,
										   HashMap<String, String> inputs) throws IOException {
		try {
			post("customCommand", params("command", command, "dataSourceId", String.valueOf(dataSourceId),
					"values", new JSONObject(dsValues).toString(), "inputs", new JSONObject(inputs).toString()));
		} catch (SHttpException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------------
	// Data sources
	// ------------------------------------------------------------------------

	/**
	 * "start" is sent as a page index, as the local implementation reads it. An "Error:-2" answer
	 * means the data source's sign-in has expired.
	 */
	public DataSourceSelectResult dataSourceSelect(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) throws IOException {
		// Final so the parser below can find the data source's config when the answer arrives.
		final int dataSourceId = query.getDataSourceId();
		Map<String, String> params;
		try {
			// Only checked options are sent, in their given order, as {fieldId, sortType}; null
			// options give the empty array "[]".
			JSONArray sort = new JSONArray();
			if (query.getSortOptions() != null) {
				for (SortOption option : query.getSortOptions()) {
					if (option.isChecked()) {
						sort.put(new JSONObject().put("fieldId", option.getFieldId()).put("sortType", option.getSortType()));
					}
				}
			}
			// The where clauses, sort and aggregate are each sent as JSON text;
			// getAggregateFunction must not return null here.
			params = params("dataSourceId", String.valueOf(dataSourceId), "where", query.formatWhereClauses().toString(),
					"sort", sort.toString(), "start", String.valueOf(query.getStart()),
					"pageSize", String.valueOf(query.getPageSize()), "aggregate", query.getAggregateFunction().toString());
		} catch (JSONException e) {
			// Failing to build the JSON throws before any request is sent.
			throw new IOException(e.getMessage(), e);
		}
		return sendTyped("dataSourceSelect", params, new Parser<DataSourceSelectResult>() {
			@Override
			public DataSourceSelectResult parse(String body) throws Exception {
				// Token expiry is checked before the rows are read. The exception goes to
				// handler.onError, or to the caller through sendTyped, wrapped in IOException
				// unless it is an IOException or RuntimeException itself.
				if (JsonResponseParser.parseError(body) == ErrorCode.TOKEN_EXPIRED) {
					throw new AuthenticationTokenExpiredException();
				}
				// The rows are read against the data source found by id in the current config.
				return JsonResponseParser.parseDsResponse(SnappiiApplication.getConfig().getDataSourceById(dataSourceId), body);
			}
		}, handler);
	}

	public DataSourceAddResult dataSourceAdd(AddDataQuery query) throws IOException {
		DataSourceAddResult result = new DataSourceAddResult();
		// A server error does not throw here: write logs it and leaves the result unsuccessful.
		String body = write("dataSourceAdd", params("dataSourceId", String.valueOf(query.getDataSourceId()),
				"values", new JSONObject(query.getValues()).toString()), result);
		if (result.isSuccess()) {
			// A successful answer must list at least one affected key; the first one becomes the
			// new row's key.
			result.setSnappiiPrimaryKey(parseKeys(body).get(0));
		}
		return result;
	}

	public DataSourceUpdateResult dataSourceUpdate(UpdateDataQuery query) throws IOException {
		DataSourceUpdateResult result = new DataSourceUpdateResult();
		// The where clause selects the rows, and the new values go as one JSON object.
		String body = write("dataSourceUpdate", whereParams(query, "values", new JSONObject(query.getNewValues()).toString()), result);
		if (result.isSuccess()) {
			List<String> keys = parseKeys(body);
			result.setAffectedPrimaryKeys(keys);
			// All affected keys are stored, and the first of them also becomes the primary key of
			// the result.
			result.setSnappiiPrimaryKey(keys.get(0));
		}
		return result;
	}

	/**
	 * With a handler the result arrives there; the returned result then stays unsuccessful.
	 */
	public DataSourceRemoveResult dataSourceRemove(RemoveDataQuery query, final AsyncHandler<DataSourceRemoveResult> handler) throws IOException {
		// Built on the calling thread, so a bad where clause throws here before any worker is
		// used.
		final Map<String, String> params = whereParams(query);
		if (handler != null) {
			runAsync(new Request<DataSourceRemoveResult>() {
				@Override
				public DataSourceRemoveResult run() throws Exception {
					return remove(params);
				}
			}, handler);
			// A fresh result, whose success is still false; the outcome of the remove goes only to
			// the handler.
			return new DataSourceRemoveResult();
		}
		return remove(params);
	}

	/**
	 * Replays a query stored while offline.
	 */
	public DataSourceOperationResult performQuery(DataQueryBase query) throws IOException {
		// Any other kind of query leaves this null.
		DataSourceOperationResult result = null;
		if (query instanceof AddDataQuery) {
			result = dataSourceAdd((AddDataQuery) query);
		} else if (query instanceof UpdateDataQuery) {
			result = dataSourceUpdate((UpdateDataQuery) query);
		} else if (query instanceof RemoveDataQuery) {
			// A replayed remove runs on the calling thread, like the add and update.
			result = dataSourceRemove((RemoveDataQuery) query, null);
		}
		return result;
	}

	/**
	 * Asks the server for a PDF of the rows; the handler gets its download URL. With sendByEmail
	 * the server also mails it to the control's address.
	 */
	public void sendDataItemsPDF(List<Map<String, SValue>> items, AdvancedControl control, boolean sendByEmail,
								 AsyncHandler<String> handler) throws IOException, SHttpException, JSONException {
		JSONArray rows = new JSONArray();
		for (Map<String, SValue> item : items) {
			JSONObject row = new JSONObject();
			for (Map.Entry<String, SValue> value : item.entrySet()) {
				// Each row maps a field key to the value's toString, with a null value sent as "".
				row.put(value.getKey(), value.getValue() != null ? value.getValue().toString() : "");
			}
			rows.put(row);
		}
		// The return value of send is ignored, so with a null handler the request still runs on
		// the calling thread and its answer is lost.
		send("makePdf", params("controlId", control.getControlId(), "dataSourceId", String.valueOf(control.getDataSourceId()),
				"reportName", control.getReportFileName(), "sendByEmail", sendByEmail ? "1" : "0",
				"emailAddress", control.getEmailAddress(), "subject", control.getSubject(), "message", control.getMessage(),
				"items", rows.toString()), new Parser<String>() {
			@Override
			public String parse(String body) throws Exception {
				return JsonResponseParser.parseMakePdfResponse(body);
			}
		}, handler);
	}

	/**
	 * Returns the page that signs the device in to the data source, or "" when the server gives
	 * none.
	 */
	public String startOAuth(int dataSourceId) throws IOException, SHttpException {
		// Runs on the calling thread; the URL is pulled out of the JSON answer.
		return JsonResponseParser.parseAuthenticationUrl(post("startOAuth", params("dataSourceId", String.valueOf(dataSourceId))));
	}

	public void logoutOAuth(int dataSourceId) throws IOException, SHttpException {
		// Runs on the calling thread and keeps no answer; server errors still throw
		// SHttpException.
		post("logoutOAuth", params("dataSourceId", String.valueOf(dataSourceId)));
	}

	public String getAmazonCognitoToken() throws IOException {
		try {
			// Only the common fields are sent, and the raw body is returned as the token.
			return post("getCognitoToken", params());
		} catch (SHttpException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------------
	// Content
	// ------------------------------------------------------------------------

	public void getNotifications(AsyncHandler<List<SDealValue>> handler) throws IOException, SHttpException {
		send("getNotifications", params(), new Parser<List<SDealValue>>() {
			@Override
			public List<SDealValue> parse(String body) throws Exception {
				List<SDealValue> result = new ArrayList<>();
				// Each deal needs all four keys; one missing key fails the whole list, which then
				// goes to onError.
				JSONArray deals = new JSONObject(body).getJSONArray("deals");
				for (int i = 0; i < deals.length(); i++) {
					JSONObject deal = deals.getJSONObject(i);
					SDealValue value = new SDealValue();
					value.setName(deal.getString("name"));
					value.setNotificationText(deal.getString("text"));
					value.setNotificationImage(deal.getString("image"));
					value.setNotificationURL(deal.getString("url"));
					result.add(value);
				}
				return result;
			}
		}, handler);
	}

	/**
	 * The handler gets one page of the list and the total the server counts.
	 */
	public void getListItems(String controlId, int page, AsyncHandler<Pair<List<SListItem>, Integer>> handler) throws IOException, SHttpException {
		send("getListItems", params("controlId", controlId, "page", String.valueOf(page)), new Parser<Pair<List<SListItem>, Integer>>() {
			@Override
			public Pair<List<SListItem>, Integer> parse(String body) {
				// A one-element array serves as the out-parameter that getListItemsFromXML fills
				// with the server's total.
				int[] total = new int[1];
				List<SListItem> items = SListItem.getListItemsFromXML(body, total);
				return new Pair<>(items, total[0]);
			}
		}, handler);
	}

	/**
	 * Usage events, comma-joined.
	 */
	public void postActions(String actions) throws IOException, SHttpException {
		// Runs on the calling thread; the answer is discarded.
		post("postActions", params("actions", actions));
	}

	public void getQuestions(AsyncHandler<List<Question>> handler) throws IOException, SHttpException {
		send("getQuestions", params(), new Parser<List<Question>>() {
			@Override
			public List<Question> parse(String body) {
				return Question.getQuestionsFromXml(body);
			}
		}, handler);
	}

	public void getResponses(int questionId, AsyncHandler<List<Response>> handler) throws IOException, SHttpException {
		send("getResponses", params("questionId", String.valueOf(questionId)), new Parser<List<Response>>() {
			@Override
			public List<Response> parse(String body) {
				return Response.getResponsesFromXml(body);
			}
		}, handler);
	}

	/**
	 * The server answers with the stored question in the questions XML.
	 */
	public void addQuestion(String text, AsyncHandler<Question> handler) throws IOException, SHttpException {
		send("addQuestion", params("text", text), new Parser<Question>() {
			@Override
			public Question parse(String body) {
				// The first question of the answer is taken; an empty answer throws
				// IndexOutOfBoundsException, which goes to onError.
				return Question.getQuestionsFromXml(body).get(0);
			}
		}, handler);
	}

	public void addResponse(int questionId, String text, AsyncHandler<Response> handler) throws IOException, SHttpException {
		send("addResponse", params("questionId", String.valueOf(questionId), "text", text), new Parser<Response>() {
			@Override
			public Response parse(String body) {
				// The first response of the answer is taken; an empty answer ends in onError, as
				// for addQuestion.
				return Response.getResponsesFromXml(body).get(0);
			}
		}, handler);
	}

	/**
	 * One page of the reviews of the business at that place.
	 */
	public String getReviews(String businessName, double latitude, double longitude, int page) throws IOException, SHttpException {
		// Runs on the calling thread; numbers go through String.valueOf, e.g. latitude 40.5
		// becomes "40.5".
		return post("getReviews", params("businessName", businessName, "businessLatitude", String.valueOf(latitude),
				"businessLongitude", String.valueOf(longitude), "page", String.valueOf(page)));
	}

	public String addReview(Integer userId, float rating, String text, String businessName, double latitude, double longitude) throws IOException, SHttpException {
		// The rating is sent as float text, e.g. 4.0f becomes "4.0"; the raw body is returned.
		return post("addReview", params("userId", String.valueOf(userId), "rating", String.valueOf(rating), "text", text,
				"businessName", businessName, "businessLatitude", String.valueOf(latitude), "businessLongitude", String.valueOf(longitude)));
	}

	public void getNearbyCategories(String controlId, Integer appDbId, AsyncHandler<List<Category>> handler) throws IOException, SHttpException {
		send("getNearbyCategories", params("controlId", controlId, "appDbId", String.valueOf(appDbId)), new Parser<List<Category>>() {
			@Override
			public List<Category> parse(String body) throws Exception {
				List<Category> result = new ArrayList<>();
				JSONArray categories = new JSONObject(body).getJSONArray("categories");
				for (int i = 0; i < categories.length(); i++) {
					JSONObject category = categories.getJSONObject(i);
					Category value = new Category();
					value.setName(category.getString("name"));
					value.setIcon(category.getString("icon"));
					value.setQuery(category.getString("query"));
					result.add(value);
				}
				return result;
			}
		}, handler);
	}

	public void getNearbyList(String controlId, AsyncHandler<List<Business>> handler) throws IOException, SHttpException {
		// Parsed by BUSINESSES, and only when a handler is given.
		send("getNearbyList", params("controlId", controlId), BUSINESSES, handler);
	}

	/**
	 * Places matching the query; words starting with "-" exclude places.
	 */
	public void getBusinessesListFromGoogle(final String query, AsyncHandler<List<Business>> handler) {
		// Always runs on a worker, so a handler must be given: the result is delivered only
		// through it.
		runAsync(new Request<List<Business>>() {
			@Override
			public List<Business> run() throws Exception {
				// The search runs on the server, and its answer is read in the same results format
				// as the nearby list.
				return BUSINESSES.parse(post("searchPlaces", params("query", query)));
			}
		}, handler);
	}

	/**
	 * Pages matching the query; "site:<url>" restricts them to that site.
	 */
	public void getSiteFromGoogle(final String query, AsyncHandler<List<Business>> handler) {
		runAsync(new Request<List<Business>>() {
			@Override
			public List<Business> run() throws Exception {
				return BUSINESSES.parse(post("searchSite", params("query", query)));
			}
		}, handler);
	}

	public void getBusinessDetailsFromGoogle(Business business, AsyncHandler<Business> handler) {
		// The reference is read on the calling thread before the worker starts.
		final String reference = business.getGoogleReference();
		runAsync(new Request<Business>() {
			@Override
			public Business run() throws Exception {
				return Business.getBusinessFromJson(post("getPlaceDetails", params("reference", reference)));
			}
		}, handler);
	}

	public void getQRCodes(final Integer appDbId, final String deviceId, AsyncHandler<List<QRCode>> handler) {
		runAsync(new Request<List<QRCode>>() {
			@Override
			public List<QRCode> run() throws Exception {
				List<QRCode> result = new ArrayList<>();
				// Each code needs both content and tag; a missing key fails the whole list.
				JSONArray codes = new JSONObject(post("getQRCodes", params("appDbId", String.valueOf(appDbId), "deviceId", deviceId)))
						.getJSONArray("qrCodes");
				for (int i = 0; i < codes.length(); i++) {
					QRCode code = new QRCode();
					code.setContent(codes.getJSONObject(i).getString("content"));
					code.setTag(codes.getJSONObject(i).getString("tag"));
					result.add(code);
				}
				return result;
			}
		}, handler);
	}

	// ------------------------------------------------------------------------
	// Parsers of the answers
	// ------------------------------------------------------------------------

	private interface Parser<T> {
		/**
		 * Turns a response body into the handler's type; it runs on the worker, before delivery.
		 */
		T parse(String body) throws Exception;
	}

	private interface Request<T> {
		/**
		 * One complete unit of work for runAsync, usually a post followed by a parse.
		 */
		T run() throws Exception;
	}

	private static final Parser<String> TEXT = new Parser<String>() {
		@Override
		public String parse(String body) {
			// Leaves the body unchanged, for commands whose callers read the text themselves.
			return body;
		}
	};

	private static final Parser<UserLoginInfo> USER = new Parser<UserLoginInfo>() {
		@Override
		public UserLoginInfo parse(String body) {
			return UserLoginInfo.parseFromString(body);
		}
	};

	private static final Parser<List<Application>> APPLICATIONS = new Parser<List<Application>>() {
		@Override
		public List<Application> parse(String body) throws Exception {
			List<Application> result = new ArrayList<>();
			// Every app needs all six fields; one missing key fails the whole list.
			JSONArray apps = new JSONObject(body).getJSONArray("apps");
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				Application application = new Application();
				application.setId(app.getInt("id"));
				application.setName(app.getString("name"));
				application.setVersion(app.getString("version"));
				application.setIcon(app.getString("icon"));
				application.setStatus(app.getString("status"));
				application.setDownloadLink(app.getString("downloadLink"));
				result.add(application);
			}
			return result;
		}
	};

	/**
	 * {"results":[business, ...]}, each business in the form Business.getBusinessFromJson reads.
	 */
	private static final Parser<List<Business>> BUSINESSES = new Parser<List<Business>>() {
		@Override
		public List<Business> parse(String body) throws Exception {
			List<Business> result = new ArrayList<>();
			JSONArray results = new JSONObject(body).getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				// Each result is turned back into a string because getBusinessFromJson reads text,
				// not a JSONObject.
				result.add(Business.getBusinessFromJson(results.getJSONObject(i).toString()));
			}
			return result;
		}
	};

	private static List<String> parseKeys(String body) throws IOException {
		try {
			// A JSONException becomes IOException, so the write methods can declare IOException
			// alone.
			return JsonResponseParser.parseAffectedPrimaryKeys(body);
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static JSONArray valuesToJson(Collection<SValue> values) throws JSONException {
		JSONArray result = new JSONArray();
		// Values are put in the collection's iteration order.
		for (SValue value : values) {
			result.put(value.toJson());
		}
		return result;
	}

	// ------------------------------------------------------------------------
	// Data source writes
	// ------------------------------------------------------------------------

	private Map<String, String> whereParams(DataQueryWithWhere query, String... extra) throws IOException {
		// The extra pairs go in first; dataSourceId and where are put after them and win over
		// same-named extras.
		Map<String, String> params = params(extra);
		params.put("dataSourceId", String.valueOf(query.getDataSourceId()));
		try {
			params.put("where", query.formatWhereClauses().toString());
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
		return params;
	}

	private DataSourceRemoveResult remove(Map<String, String> params) throws IOException {
		DataSourceRemoveResult result = new DataSourceRemoveResult();
		String body = write("dataSourceRemove", params, result);
		// Keys are read only from a successful answer, so a failed one is never parsed.
		if (result.isSuccess()) {
			result.setAffectedPrimaryKeys(parseKeys(body));
		}
		return result;
	}

	/**
	 * Success means the answer holds result.id or result.value. A server error is logged and
	 * leaves the result unsuccessful; a failed connection throws.
	 */
	private String write(String cmd, Map<String, String> params, DataSourceOperationResult result) throws IOException {
		// Stays null when post throws SHttpException; callers then see an unsuccessful result and
		// do not parse it.
		String body = null;
		try {
			body = post(cmd, params);
			// A connection failure is an IOException, which is not caught here and reaches the
			// caller.
			result.setSuccess(JsonResponseParser.isDataSourceDeleteUpdateSuccess(body));
		} catch (SHttpException e) {
			Log.e(TAG, "on " + cmd + ": " + e.getMessage(), e);
			result.setSuccess(false);
		} catch (JSONException e) {
			// The body is logged, because here it arrived but could not be read.
			Log.e(TAG, "on " + cmd + ": " + body, e);
			result.setSuccess(false);
		}
		return body;
	}

	// ------------------------------------------------------------------------
	// Transport
	// ------------------------------------------------------------------------

	/**
	 * Raw body when there is no handler; otherwise the parsed answer goes to the handler.
	 */
	private <T> String send(final String cmd, final Map<String, String> params, final Parser<T> parser,
							AsyncHandler<T> handler) throws IOException, SHttpException {
		// Without a handler the parser is not used, and the caller gets the raw body.
		if (handler == null) {
			return post(cmd, params);
		}
		runAsync(new Request<T>() {
			@Override
			public T run() throws Exception {
				return parser.parse(post(cmd, params));
			}
		}, handler);
		return null;
	}

	/**
	 * Parsed answer when there is no handler, with every failure but a runtime one as IOException.
	 */
	private <T> T sendTyped(final String cmd, final Map<String, String> params, final Parser<T> parser,
							AsyncHandler<T> handler) throws IOException {
		// The async path mirrors send; only the synchronous path differs, by parsing and wrapping
		// failures.
		if (handler != null) {
			runAsync(new Request<T>() {
				@Override
				public T run() throws Exception {
					return parser.parse(post(cmd, params));
				}
			}, handler);
			return null;
		}
		try {
			return parser.parse(post(cmd, params));
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private String sendGet(final String url, AsyncHandler<String> handler) throws IOException, SHttpException {
		if (handler == null) {
			// Runs on the calling thread; a non-2xx answer throws SHttpException from execute.
			return execute(new HttpGet(url));
		}
		runAsync(new Request<String>() {
			@Override
			public String run() throws Exception {
				return execute(new HttpGet(url));
			}
		}, handler);
		return null;
	}

	private <T> void runAsync(final Request<T> request, final AsyncHandler<T> handler) {
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Only Exception is caught: an Error thrown by the request ends the worker
					// thread without any callback.
					final T result = request.run();
					deliver(new Runnable() {
						@Override
						public void run() {
							handler.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					// The exception is delivered as it was thrown, so handlers see SHttpException,
					// JSONException or IOException themselves.
					deliver(new Runnable() {
						@Override
						public void run() {
							handler.onError(e);
						}
					});
				}
			}
		});
	}

	private void deliver(final Runnable answer) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread at delivery time, so a request that finished before
				// destroy but is delivered after it is still dropped.
				if (!destroyed) {
					answer.run();
				}
			}
		});
	}

	/**
	 * The app, user, device and location parameters every command carries, then the given
	 * name/value pairs (which win over those). Null values are left out.
	 */
	private Map<String, String> params(String... namesAndValues) {
		// A LinkedHashMap keeps fields in insertion order; a given name that repeats a common one
		// keeps the earlier position but takes the new value.
		Map<String, String> result = new LinkedHashMap<>();
		Config config = SnappiiApplication.getConfig();
		// Before a config is loaded, appDbId and appId are left out, so getAppConfigExt supplies
		// appDbId itself.
		if (config != null) {
			result.put("appDbId", String.valueOf(config.getAppDbId()));
			result.put("appId", config.getAppId());
		}
		// Every command therefore needs a user info object, even before sign-in.
		result.put("userId", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getId()));
		result.put("deviceId", Utils.getDeviceId());
		Location location = SnappiiApplication.getInstance().getLocation();
		if (location != null) {
			result.put("latitude", String.valueOf(location.getLatitude()));
			result.put("longitude", String.valueOf(location.getLongitude()));
		}
		// Names and values are read in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			result.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		// Drops every entry whose value is null, common ones included; e.g. params("email", null)
		// sends no email field at all.
		result.values().removeAll(Collections.singleton(null));
		return result;
	}

	private String processorUrl(String cmd) {
		// Read on each call, so a processor URL changed at runtime applies to the next request.
		// The command is appended without encoding.
		return SnappiiApplication.getInstance().getProcessorUrl() + REQUEST_PROCESSOR_PATH + "?cmd=" + cmd;
	}

	private String post(String cmd, Map<String, String> params) throws IOException, SHttpException {
		// Pairs follow the map's order, so common fields come first in the body.
		List<NameValuePair> pairs = new ArrayList<>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		return postTo(processorUrl(cmd), pairs);
	}

	private String postTo(String url, List<NameValuePair> pairs) throws IOException, SHttpException {
		HttpPost request = new HttpPost(url);
		// Form-encoded as UTF-8 regardless of the platform's default charset.
		request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return execute(request);
	}

	private static String withParams(String url, RequestParams params) {
		if (params == null || params.pairs.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + params;
	}

	private static StringBody text(String value) {
		return new StringBody(value, org.apache.http.entity.ContentType.create("text/plain", "UTF-8"));
	}

	private String execute(HttpRequestBase request) throws IOException, SHttpException {
		// A new client per request; its connections are shut down in the finally block even when
		// execute throws.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			// The body is read before the status is checked, so the error XML is still available;
			// a missing entity gives an empty body.
			byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
			int status = response.getStatusLine().getStatusCode();
			// Any status outside 200..299 fails, e.g. 304, 404 and 500, while 204 returns "".
			if (status < 200 || status >= 300) {
				// When the body is not error XML the status line becomes the message; the HTTP
				// code is set on both kinds of exception.
				SHttpException exception = SHttpException.parseXml(new ByteArrayInputStream(body));
				if (exception == null) {
					exception = new SHttpException(response.getStatusLine().toString());
				}
				exception.setHttpCode(status);
				throw exception;
			}
			// Decoded as UTF-8 whatever charset the answer declares.
			return new String(body, "UTF-8");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Name/value pairs of a request. toString gives the URL-encoded query string, e.g. "a=1&b=2".
	 */
	public static class RequestParams {
		/**
		 * doPostRequest reads these pairs directly, while the GET methods use toString.
		 */
		private final List<NameValuePair> pairs = new ArrayList<>();

		public RequestParams add(String name, Object value) {
			// String.valueOf keeps a null value as the text "null", unlike params, which drops
			// nulls.
			pairs.add(new BasicNameValuePair(name, String.valueOf(value)));
			return this;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			try {
				for (NameValuePair pair : pairs) {
					if (result.length() > 0) {
						result.append("&");
					}
					// Form-encoded, so spaces become "+"; e.g. add("q", "a b").add("n", 2) gives
					// "q=a+b&n=2".
					result.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always present on Java, so this catch is a formality and any pairs
				// built so far stay in the result.
				Log.e(TAG, e.getMessage(), e);
			}
			return result.toString();
		}
	}
}
