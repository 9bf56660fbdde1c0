package com.obvarel.usa_shopping_global_shipping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.shadows.ShadowToast;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A user's hands on the screen: taps on shown texts, typing into shown fields. */
public class UserActions {

    /** The content of the current tab (the "mainFragment" form). */
    public static View form(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("mainFragment").getView();
    }

    /** The shown content of the dialog shown last. */
    public static View dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the shown view with this text, as a finger does (buttons drawn over images included). */
    public static void tapText(View root, String text) {
        View view = AppRunner.withText(root, text);
        if (view == null) {
            throw new AssertionError("no '" + text + "' in " + AppRunner.visibleTexts(root));
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        settle();
    }

    /** Types the texts into the shown text fields under root, in layout order. */
    public static void type(View root, String... texts) {
        List<EditText> fields = all(root, EditText.class);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        settle();
    }

    /** Runs what the main looper has due, plus the short delays the app puts on typing. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }


    /** The shown views of the type under root, in layout order. */
    public static <T> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) {
                found.add(type.cast(root));
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Taps the tab whose indicator shows this title. */
    public static void tapTab(Activity activity, String title) {
        TabWidget tabs = ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (AppRunner.withText(tabs.getChildTabViewAt(i), title) != null) {
                tabs.getChildTabViewAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The options menu as the activity fills it when the user opens it. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Runs the app until it shows this toast. */
    public static void waitForToast(final String text) {
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Whether a dialog is shown now. */
    public static boolean dialogShown() {
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
