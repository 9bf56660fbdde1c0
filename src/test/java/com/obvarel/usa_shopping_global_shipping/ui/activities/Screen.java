package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;

import java.util.ArrayList;
import java.util.List;

/** What a user sees and touches on the tab activity: the tab bar and the shown form. */
public class Screen {

    public static TabWidget tabWidget(TabBottomAppActivity activity) {
        return ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget();
    }

    public static List<String> tabTitles(TabBottomAppActivity activity) {
        List<String> titles = new ArrayList<String>();
        TabWidget tabs = tabWidget(activity);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /** Touches the tab with that title, as a finger does (the app listens for the touch). */
    public static void tapTab(TabBottomAppActivity activity, String title) {
        tap(tabWidget(activity).getChildAt(tabTitles(activity).indexOf(title)));
        idle(300);
    }

    public static View form(TabBottomAppActivity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("mainFragment");
        return fragment == null ? null : fragment.getView();
    }

    /** Visible texts of the shown form. */
    public static List<String> texts(TabBottomAppActivity activity) {
        View form = form(activity);
        return form == null ? new ArrayList<String>() : AppRunner.visibleTexts(form);
    }

    /** Touches the visible text (a button, a list row) on the shown form. */
    public static void press(TabBottomAppActivity activity, String text) {
        View view = AppRunner.withText(form(activity), text);
        if (view == null) {
            throw new AssertionError(text + " not in " + texts(activity));
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            tap(view);
        }
        idle(300);
    }


    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the main looper for about the given time, letting background work finish. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
