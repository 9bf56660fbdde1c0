package com.obvarel.usa_shopping_global_shipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.obvarel.usa_shopping_global_shipping.ui.activities.NotificationViewActivity;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Received;

/** Push registration (J103) and push messages (J104). */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * Robolectric's application, used to grant permissions, read started services and reach the
     * notification manager.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** The app's push service handling an intent the push service delivers. */
    private static void deliver(Intent intent) {
        // Runs the service's create and start command with start id 1. Any background work it
        // begins is waited for by the callers through idleUntil.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startRegistersTheDeviceAndTellsTheBackend() throws Exception {
        BackendServer backend = AppRunner.startBackend();
        try {
            // on a device with the push service the app holds the permission it declares, and the
            // device has an id
            shadowOf(context).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
            // The backend must key the registration by this id, which is checked again below.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1a2b3c4d5e6f70");
            AppRunner.startApp();
            // Robolectric only records the started service and never runs it, so the test takes
            // the intent and delivers it itself.
            Intent registration = shadowOf(context).getNextStartedService();
            assertEquals(context.getPackageName() + ".GCMIntentService", registration.getComponent().getClassName());
            deliver(registration);
            final String deviceId = "5c1a2b3c4d5e6f70";
            final BackendServer server = backend;
            // The registration reaches the backend asynchronously, so the main looper is run until
            // it arrives or 15 s pass.
            AppRunner.idleUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Received.registrations(server).containsKey(deviceId);
                }
            });
            // The token is read only after the wait, so the registrar already holds the value the
            // service received.
            String token = GCMRegistrar.getRegistrationId(context);
                assertEquals(token, Received.registrations(backend).get(deviceId));
            // The "" default makes a missing preference fail the comparison instead of returning
            // null.
            assertEquals(token, PreferencesDelegate.getSharedPreferences("appconfig").getString("registration_id", ""));
        } finally {
            backend.stop();
        }
    }

    /**
     * Builds the intent a push message arrives as, with the text, id and link as extras and an
     * empty image.
     */
    private static Intent message(String text, String id, String url) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("payload", text);
        intent.putExtra("id", id);
        intent.putExtra("url", url);
        intent.putExtra("image", "");
        return intent;
    }

    @Test
    public void messageShowsANotificationThatOpensTheMessage() throws Exception {
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // a message without an id is not shown
        deliver(message("No id", null, ""));
        deliver(message("Free shipping this weekend on parcels under 2 kg", "7", "http://127.0.0.1:8089/site/rates.html"));
        // Waits for the first notification to be posted.
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        // Gives work still in progress time to post a second notification, so that the count of
        // one really shows that the message without an id was dropped.
        Thread.sleep(300);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Notification from USA Shopping Global Shipping", shadowOf(notification).getContentTitle().toString());
        assertEquals("Free shipping this weekend on parcels under 2 kg", shadowOf(notification).getContentText().toString());

        // The intent the notification's PendingIntent would launch when tapped.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationViewActivity.class.getName(), open.getComponent().getClassName());
        NotificationViewActivity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        assertEquals("Free shipping this weekend on parcels under 2 kg",
                ((TextView) view.findViewById(R.id.DealTextView)).getText().toString());
        Button seeMore = (Button) view.findViewById(R.id.openSeeMoreBtn);
        // the link's label is cut to 40 characters
        String label = seeMore.getText().toString();
        assertEquals(40, label.length());
        // Only the start of the link has to be in the label, since its tail may be cut off.
        assertTrue(label, label.endsWith("...") && label.contains("http://127.0.0.1:8089/"));
        // The click must open the full URL, not the shortened label.
        seeMore.performClick();
        Intent link = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8089/site/rates.html", link.getDataString());
    }
}
