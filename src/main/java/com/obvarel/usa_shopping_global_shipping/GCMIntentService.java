/*
 * Receives push-service callbacks, registers the device with the app's request processor and turns
 * incoming messages into system notifications. On registration the token is first saved in the
 * "appconfig" preferences, then sent to the server together with the package name and the Android
 * ID from getDeviceId. For each received message, onMessage reads its extras and hands them to
 * createNotification. That method builds a notification that opens NotificationViewActivity.
 * Errors are only logged, so a failed server call or notification does not reach the base service.
 */
package com.obvarel.usa_shopping_global_shipping;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.obvarel.usa_shopping_global_shipping.ui.activities.NotificationViewActivity;
import com.obvarel.usa_shopping_global_shipping.utils.NotificationBuilder;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMIntentService extends GCMBaseIntentService {


    /**
     * Besides being the log tag, this same string is handed to the base class constructor.
     */
    public static String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(TAG);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, "onError: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context,
                                         String errorId) {
        Log.d(TAG, "onRecoverableError: " + errorId);
        // Returning false tells the GCM base service not to retry the failed operation.
        return false;
    }

    @Override
    protected void onRegistered(Context context, String regId) {

        Log.d("C2DM", "Received registration ID");
        
        // The token is stored only when it is a real value; null, empty and the literal text
        // "null" leave any earlier stored token in place.
        if (regId != null && regId.length() > 0 && !regId.equals("null")) {
            SharedPreferences settings =  PreferencesDelegate.
                    getSharedPreferences("appconfig");
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("registration_id", regId);
            editor.commit();
        }

        Log.i(TAG, "New API registrationId = " + regId);

        // This is an empty string when the Android ID could not be read.
        String deviceId = getDeviceId(context);

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGetMethod = new HttpGet();
            String appId = context.getPackageName();

            Log.i(TAG, "On register notification (new API): appId=" + appId
                    + ", deviceId=" + deviceId + ", regId=" + regId);

            // Any exception from the config lookup, URL building or the request lands in the catch
            // below and is only logged, so registration with the server is not retried here.
            String processorUrl = SnappiiApplication.getConfig().getRequestProcessorUrl();

            // The package name, device id and token are URL-encoded; the fixed platform value and
            // the config's app GUID are appended as they are.
            String strUrl = processorUrl
                    + "/RequestProcessor.ashx?cmd=registerForNotification"
                    + "&appId=" + URLEncoder.encode(appId) + "&deviceId="
                    + URLEncoder.encode(deviceId) + "&deviceToken="
                    + URLEncoder.encode(regId) + "&platform=2"
                    + "&appGUID=" + SnappiiApplication.getConfig().getAppId();
            httpGetMethod.setURI(new URI(strUrl));
            // The response is not read, so the server's reply has no effect on the app.
            httpClient.execute(httpGetMethod);

        } catch (Exception ex) {
            Log.e(TAG, "C2DM On registration received (new API)", ex);
        }

    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("onUnregistered", regId);

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "C2DM Message Receiver called");
        
        // Other actions delivered to this callback are ignored.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
        {
            Log.d(TAG, "C2DM Received message");
            // The "payload" extra becomes the notification body and the "text" extra of the opened
            // activity.
            String strMessagesCount = intent.getStringExtra("payload");
            String nId = intent.getStringExtra("id");
            String url = intent.getStringExtra("url");
            String image = intent.getStringExtra("image");
            
            Log.i(TAG, "Notification received (new API): " + strMessagesCount + ", id: " + nId + ", url: " + url + ", image: " + image);
            
            createNotification(context, strMessagesCount, nId, url, image);
            
        }

    }



    /**
     * Shows one notification whose tap opens NotificationViewActivity with the message, id, url
     * and image as extras; it uses the default notification sound and the app name in the title.
     * Any failure, including a missing notification service, is logged and swallowed.
     */
    public void createNotification(Context context, String msg, String nId, String url, String image) {

        try {
            NotificationManager mNotificationManager =
                    (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence tickerText = "Message Received";
            long when = System.currentTimeMillis();
            Context appContext = context.getApplicationContext();

            String packageName = appContext.getPackageName();
            int resId = R.drawable.ic_launcher_push_small;

            CharSequence contentTitle = "Notification from " + Utils.GetApplicationName(context, packageName);

            // A message without an "id" extra produces no notification at all.
            if (nId != null ) {
                Intent notificationIntent = new Intent(context,
                        NotificationViewActivity.class);
                notificationIntent.putExtra("text", msg);
                notificationIntent.putExtra("id", nId);
                notificationIntent.putExtra("url", url);
                notificationIntent.putExtra("image", image);

                // FLAG_CANCEL_CURRENT replaces any existing matching pending intent, so the
                // activity receives this message's extras rather than those of an earlier one.
                PendingIntent contentIntent = PendingIntent.getActivity(context,
                        0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification notification = NotificationBuilder.build(context, resId,
                        contentTitle.toString(), tickerText.toString(),
                        msg,  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        when, contentIntent, true);
                
                // The notification id is the millisecond field of the current time (0 to 999). For
                // example, a message at 12:00:00.437 gets id 437, so a later message whose time
                // also ends in .437 replaces it.
                mNotificationManager.notify(Calendar.getInstance().get(Calendar.MILLISECOND), notification);

            }
        } catch (Exception ex) {
            Log.e(TAG, "Create notification (new version): ", ex);
        }
    }

    /**
     * Returns the device's Settings.Secure.ANDROID_ID, or "" if reading it throws; the result
     * feeds the deviceId query parameter during registration.
     */
    public String getDeviceId(Context context) {

        String devId = "";

        try {
            devId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Log.e(TAG, "Get device id error", ex);
        }

        return devId;
    }

}
