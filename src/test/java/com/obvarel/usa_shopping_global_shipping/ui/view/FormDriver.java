package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Drives the started app the way a user does: tabs, fields, buttons, menu items, dialogs. */
class FormDriver {

    final TabBottomAppActivity activity;

    FormDriver() {
        activity = AppRunner.startApp();
    }

    /** Taps a tab of the bottom bar and waits for its form. */
    FormView tab(String tabId) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tabId);
        return waitForm(tabId);
    }

    /** Taps the tab of the bottom bar that shows the name. */
    FormView tabNamed(String name) {
        ViewGroup bar = ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (AppRunner.visibleTexts(bar.getChildAt(i)).contains(name)) {
                return tab(bar.getChildAt(i).getTag().toString());
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** Opens a tab that the More tab lists, by its name. */
    FormView more(String name, String tabId) {
        tab(Config.ADDITIONAL_CONTROL_MORE_TAB_BUTTON);
        ListView list = find(form(), SMoreTabView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppRunner.visibleTexts(row).contains(name)) {
                list.performItemClick(row, i, i);
                return waitForm(tabId);
            }
        }
        throw new AssertionError("no " + name + " under More");
    }

    FormView waitForm(final String controlId) {
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                FormView form = form();
                return form != null && controlId.equals(form.getControlId());
            }
        });
        settle();
        return form();
    }

    /** The form the main fragment shows. */
    FormView form() {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("mainFragment");
        return fragment == null || fragment.getView() == null ? null : find(fragment.getView(), FormView.class);
    }

    /** Lets the delayed work (300 ms value notifications, posts) and background calls finish. */
    void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void until(Callable<Boolean> condition) {
        AppRunner.idleUntil(condition);
    }

    /** The view of the control, searched in the shown form. */
    @SuppressWarnings("unchecked")
    <T extends View> T view(String controlId) {
        View found = byControlId(form(), controlId);
        if (found == null) {
            throw new AssertionError("no view for " + controlId);
        }
        return (T) found;
    }

    static View byControlId(View view, String controlId) {
        if (view instanceof SView && controlId.equals(((SView) view).getControlId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byControlId(((ViewGroup) view).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into a text field through its input connection, as the keyboard does. */
    void type(String controlId, String text) {
        TextView field = find(view(controlId), TextView.class);
        field.setText("");
        field.requestFocus();
        InputConnection connection = field.onCreateInputConnection(new EditorInfo());
        connection.beginBatchEdit();
        connection.setComposingText(text, 1);
        connection.finishComposingText();
        connection.endBatchEdit();
        settle();
    }

    String text(String controlId) {
        return find(view(controlId), TextView.class).getText().toString();
    }

    /** Taps a button of the form by its title. */
    void press(String title) {
        View button = AppRunner.withText(form(), title);
        if (button == null) {
            throw new AssertionError("no button " + title + " in " + AppRunner.visibleTexts(form()));
        }
        View custom = button;
        while (!(custom instanceof SCustomButtonView) && custom.getParent() instanceof View) {
            custom = (View) custom.getParent();
        }
        if (custom instanceof SCustomButtonView) {
            custom.findViewById(com.obvarel.usa_shopping_global_shipping.R.id.my_button_image_view).performClick();
        } else {
            button.performClick();
        }
        settle();
    }


    /** Presses an item of the action bar menu (101 Submit, 102 Clear, 103 Save, 104 Reset). */
    void menu(int itemId) {
        View item = menuItem(itemId);
        if (item == null) {
            throw new AssertionError("no menu item " + itemId);
        }
        item.performClick();
        settle();
    }

    boolean hasMenu(int itemId) {
        return menuItem(itemId) != null;
    }

    private View menuItem(int itemId) {
        activity.invalidateOptionsMenu();
        settle();
        View bar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar", "id", "android"));
        View item = bar.findViewById(itemId);
        return item != null && item.isShown() ? item : null;
    }

    /** Adds a row to a data source of the backend, as another user of the app would have. */
    static void seed(int dataSourceId, String valuesJson) throws Exception {
        backend("cmd=dataSourceAdd&dataSourceId=" + dataSourceId + "&values=" + URLEncoder.encode(valuesJson, "UTF-8"));
    }

    /** The rows the backend holds for a data source, as it answers a select. */
    static String rows(int dataSourceId) throws Exception {
        return backend("cmd=dataSourceSelect&dataSourceId=" + dataSourceId);
    }

    private static String backend(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRunner.BACKEND_PORT
                + "/RequestProcessor.ashx").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** The rows of the list dialog on screen. */
    static ListView dialogList() {
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    /** Taps the row of the list dialog on screen that shows the text. */
    void check(String text) {
        ListView list = dialogList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.getAdapter().getView(i, null, list).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The activity the app started for a result. */
    ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("nothing started for a result");
        }
        return started;
    }

    /** Hands a result back as the host does: the app pauses, gets the result, resumes. */
    void reply(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        ReflectionHelpers.callInstanceMethod(activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(String.class, "result"));
        settle();
    }

    /** Runs the started activity as the host would and hands its result back. */
    <A extends Activity> A run(Class<A> type, ShadowActivity.IntentForResult started) {
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    void replyFrom(Activity finished, ShadowActivity.IntentForResult started) {
        assertTrue(finished.isFinishing());
        reply(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Clicks an item of the list dialog on screen. */
    void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + java.util.Arrays.toString(items));
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        settle();
    }

    void answerOk() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
