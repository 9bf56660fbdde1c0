package com.obvarel.usa_shopping_global_shipping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.ui.activities.SplashScreen;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Starts the app as its host does (launcher activity, then the activity it starts) and waits for
 * the work the app hands to background threads.
 */
public class AppRunner {

    /** The port R.string.processorUrl and the shipped config's requestProcessorUrl name. */
    public static final int BACKEND_PORT = 8089;

    public static BackendServer startBackend() throws Exception {
        return startBackend(new File("src/main/config/control.json"));
    }

    /**
     * The backend serving the given app config. Waits up to 3 minutes for the port while another
     * test run (a parallel build) holds it.
     */
    public static BackendServer startBackend(File config) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                BackendServer server = new BackendServer(BACKEND_PORT, config);
                server.start();
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Splash screen, then the tab activity it starts, until the first tab's form is shown. */
    public static TabBottomAppActivity startApp() {
        forgetEarlierActivities();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        final TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class, next)
                .setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment form = activity.getFragmentManager().findFragmentByTag("mainFragment");
                return form != null && form.getView() != null;
            }
        });
        return activity;
    }

    /**
     * The support library's LocalBroadcastManager is a singleton that outlives each test's
     * application, and the app never unregisters its navigation receiver when an activity ends, so
     * activities of earlier tests would still act on this test's broadcasts (under its config).
     */
    private static void forgetEarlierActivities() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached");
                }
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Texts of the shown TextViews (buttons included) under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first shown TextView (buttons included) under the view whose text is exactly the given one. */
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
