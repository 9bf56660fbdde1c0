package com.obvarel.usa_shopping_global_shipping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskHelper;
import com.obvarel.usa_shopping_global_shipping.database.LocalDataSourceHelper;
import com.obvarel.usa_shopping_global_shipping.database.PendingQueryHelper;
import com.obvarel.usa_shopping_global_shipping.database.SaveFormValueHelper;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.database.ShadowDataSourceHelper;
import com.obvarel.usa_shopping_global_shipping.ui.activities.SplashScreen;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCustomButtonView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SMoreTabView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Taps tabs, buttons, rows and menus of the running app the way a user reaches them.
 */
public class UiDriver {

    /** The tab activity's controller (to leave it and come back). */
    public static ActivityController<TabBottomAppActivity> controller;

    /**
     * AppRunner.startApp on a fresh install. Robolectric runs every test in one class loader, so
     * the singletons the app keeps for the life of its process (databases, data cache,
     * preferences, the broadcasts earlier activities still listen to) are dropped first.
     */
    public static TabBottomAppActivity startApp() {
        for (Class<?> type : new Class<?>[] {DataSourceManager.class, LocalDataSourceHelper.class,
                ShadowDataSourceHelper.class, PendingQueryHelper.class, FormSubmitTaskHelper.class,
                SaveFormValueHelper.class, PreferencesDelegate.class, PreferencesListener.class,
                LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        controller = Robolectric.buildActivity(TabBottomAppActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        final TabBottomAppActivity activity = controller.get();
        AppRunner.idleUntil(() -> currentForm(activity) != null);
        return activity;
    }

    /** Adds a row through the app's data layer (fields and values alternate). */
    public static void add(int dataSourceId, String... fieldsAndValues) throws Exception {
        Map<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        DataSourceManager.getInstance().add(dataSourceId, row);
    }

    /** The rows a data source holds now. */
    public static List<DatasourceItem> rows(int dataSourceId) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setAllowSelectFromCache(false);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }

    /** Leaves the app for another activity and comes back with its result, as the system does. */
    public static void returnResult(Intent started, int resultCode, Intent data) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started, resultCode, data);
        controller.restart().resume();
        idle();
    }

    public static void idle() {
        AppRunner.idleUntil(() -> true);
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Touches the tab bar entry with this title, as a finger does. */
    public static void tapTab(Activity activity, String title) {
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            if (title.equals(((TextView) tab.findViewById(R.id.tv_title)).getText().toString())) {
                long now = SystemClock.uptimeMillis();
                tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Opens a tab that lives under More: taps More, then the row with this title. */
    public static void openMoreTab(final Activity activity, String title) {
        tapTab(activity, "More");
        waitForForm(activity, "more-tab-button");
        tapRow(find(root(activity), SMoreTabView.class).get(0), title);
        AppRunner.idleUntil(() -> !"more-tab-button".equals(currentForm(activity)));
    }

    /** Home, Tools, then the Tools entry with this control id. */
    public static void openTools(Activity activity, String controlId) {
        tapTab(activity, "Home");
        tapButton(activity, "home-tools");
        waitForForm(activity, "home-tools");
        tapButton(activity, controlId);
        waitForForm(activity, controlId);
    }

    /** The id of the form the main fragment shows. */
    public static String currentForm(Activity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("mainFragment");
        return fragment == null || fragment.getView() == null ? null : fragment.getArguments().getString("controlId");
    }

    public static void waitForForm(final Activity activity, final String controlId) {
        AppRunner.idleUntil(() -> controlId.equals(currentForm(activity)));
    }

    /** The view bound to a control (the app tags each control's view with its id). */
    public static View byTag(Activity activity, String controlId) {
        View view = root(activity).findViewWithTag(controlId);
        if (view == null) {
            throw new AssertionError("no view for " + controlId);
        }
        return view;
    }

    /** Types into a control's text field, then waits as long as its input settles (300 ms). */
    public static void type(Activity activity, String controlId, String text) {
        find(byTag(activity, controlId), EditText.class).get(0).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        idle();
    }

    /** The text a control's view holds as its value ("" when it has none). */
    public static String valueOf(Activity activity, String controlId) {
        SValue value = ((SView) byTag(activity, controlId)).getValue();
        return value == null || value.getTextValue() == null ? "" : value.getTextValue();
    }

    /** Taps a control's button where a finger lands on it: its image. */
    public static void tapButton(Activity activity, String controlId) {
        byTag(activity, controlId).findViewById(R.id.my_button_image_view).performClick();
        idle();
    }

    /** Taps the shown text where a finger would: the nearest view around it taking taps. */
    public static void tapText(Activity activity, String text) {
        View view = AppRunner.withText(root(activity), text);
        if (view == null) {
            throw new AssertionError("no text " + text);
        }
        while (!view.hasOnClickListeners() && !(view instanceof SCustomButtonView)) {
            view = (View) view.getParent();
        }
        if (view instanceof SCustomButtonView) {
            view = view.findViewById(R.id.my_button_image_view);
        }
        view.performClick();
        idle();
    }


    public static void waitForText(final Activity activity, final String text) {
        AppRunner.idleUntil(() -> AppRunner.withText(root(activity), text) != null);
    }

    /** Waits until the call gives something other than null, and returns that. */
    public static <T> T waitFor(final Callable<T> shown) {
        final List<T> found = new ArrayList<T>();
        AppRunner.idleUntil(() -> {
            T value = shown.call();
            if (value != null) {
                found.add(value);
            }
            return value != null;
        });
        return found.get(0);
    }

    /** Presses OK on the dialog shown last. */
    public static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void pressBack(Activity activity) {
        activity.onBackPressed();
        idle();
    }

    /** Presses the action bar menu entry with this title. */
    public static void pressMenu(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Taps the first row of the list whose texts contain this text. */
    public static void tapRow(AdapterView<?> list, String text) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppRunner.visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
