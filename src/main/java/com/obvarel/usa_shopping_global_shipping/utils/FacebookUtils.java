/*
 * Reports an app-install event to the Graph API. The static appInstall reads an attribution ID
 * from a content provider. Only when one is found does it create a helper holding the package
 * name, the application ID and a new HTTP client. That helper posts a multipart form and checks
 * for status 200. The request blocks the calling thread, and any other status surfaces as an
 * IOException.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class FacebookUtils {

    private final String mApplicationPackage;

    private final String mApplicationId;

    /**
     * There is one client per instance, and the static appInstall makes a fresh instance on each
     * call, so no connection is reused between reports.
     */
    private final DefaultHttpClient mHttpClient;

    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    private FacebookUtils(final String applicationPackage, final String applicationId) {

        Preconditions.checkNotNull(applicationPackage);
        Preconditions.checkNotNull(applicationId);

        mApplicationPackage = applicationPackage;
        mApplicationId = applicationId;
        mHttpClient = new DefaultHttpClient();
    }

    /**
     * Returns null when the provider is absent (query gives null), the cursor has no rows, or the
     * "aid" column is missing. The finally block closes the cursor on every path, including the
     * return inside try.
     */
    private static String getAttributionId(ContentResolver cr) {

        Preconditions.checkNotNull(cr);

        final String[] projection = { "aid" };
        final Cursor c = cr.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                final int columnIndex = c.getColumnIndex("aid");
                return (columnIndex >= 0) ? c.getString(columnIndex) : null;
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Null arguments throw before any work is done. A missing attribution ID ends the call
     * quietly, with no request sent.
     */
    public static void appInstall(Context applicationContext, final String applicationPackage, final String applicationId)
            throws IOException {

        Preconditions.checkNotNull(applicationContext);
        Preconditions.checkNotNull(applicationPackage);
        Preconditions.checkNotNull(applicationId);

        final ContentResolver cr = applicationContext.getContentResolver();
        final String attributionId = getAttributionId(cr);

        if (attributionId != null) {
            FacebookUtils facebookHelper = new FacebookUtils(applicationPackage, applicationId);
            facebookHelper.appInstall(attributionId);
        }
    }

    private void appInstall(final String attribution) throws IOException {

        Preconditions.checkNotNull(attribution);

        final String url = String.format("https://graph.facebook.com/%s/activities",
                mApplicationId);

        // Every part is a UTF-8 text field. The attribution value and the package name come from
        // the caller; the other parts are fixed strings.
        final MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        final Charset charset = Charset.forName("UTF-8");
        entity.addPart("sdk", new StringBody("android", charset));
        entity.addPart("format", new StringBody("json", charset));
        entity.addPart("event", new StringBody("MOBILE_APP_INSTALL", charset));
        entity.addPart("attribution", new StringBody(attribution, charset));
        entity.addPart("auto_publish", new StringBody("false", charset));
        entity.addPart("application_tracking_enabled", new StringBody("true", charset));
        entity.addPart("migration_bundle", new StringBody("fbsdk:20130708", charset));
        entity.addPart("application_package_name", new StringBody(mApplicationPackage, charset));

        final HttpEntityEnclosingRequestBase request = new HttpPost(url);
        // Headers are set before the body is attached, and the call blocks until the response
        // arrives. Afterwards only the status line is checked.
        setupDefaultHeaders(request);
        request.setEntity(entity);
        final HttpResponse response = getHttpClient().execute(request);
        validateResponseCode(response, HttpStatus.SC_OK);
    }

    private void validateResponseCode(final HttpResponse response, final int

            expectedStatusCode) throws IOException {

        Preconditions.checkNotNull(response);
        // Rejects 422 and 404 as expected codes with IllegalArgumentException. Otherwise a
        // mismatch such as a 500 reply throws an IOException reading "Wrong response code:
        // expected <200> was <500>".
        Preconditions.checkArgument(expectedStatusCode != HttpStatus.SC_UNPROCESSABLE_ENTITY);
        Preconditions.checkArgument(expectedStatusCode != HttpStatus.SC_NOT_FOUND);

        final int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != expectedStatusCode) {
            throw new IOException("Wrong response code: expected <" + expectedStatusCode
                    + "> was <" + statusCode + ">");
        }
    }

    private HttpClient getHttpClient() {

        return mHttpClient;
    }

    private void setupDefaultHeaders(final HttpRequestBase request) {

        Preconditions.checkNotNull(request);
        // Asks for JSON and sends a fixed SDK-style User-Agent string with every request.
        request.setHeader("Accept", "application/json");
        request.setHeader("User-Agent", "FBAndroidSDK/3.5.0");
    }
}
