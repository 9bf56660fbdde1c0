package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.formulas.FormulasEngine;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Formulas as a form runs them (ControlValueFormulasManager, DefaultValueFormulasManager) and as the
 * tab bar runs them (TabsVisibilityManager), on the config in src/test/resources/formulas/form.json,
 * which the app reads as a stored config newer than the one it ships.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaControlsTest {

    private TabBottomAppActivity activity;

    @Before
    public void startWithFormulaConfig() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("src/test/resources/formulas/form.json")),
                StandardCharsets.UTF_8);
        PreferencesDelegate.getSharedPreferences("appconfig").edit()
                .putString("config", config).putInt("configVersion", Integer.MAX_VALUE).commit();
        activity = AppRunner.startApp();
    }

    private View view(String controlId) {
        View root = activity.getWindow().getDecorView();
        View found = find(root, controlId);
        if (found == null) {
            throw new AssertionError("no view for " + controlId);
        }
        return found;
    }

    private static View find(View view, String controlId) {
        if (view instanceof SView && controlId.equals(((SView) view).getControlId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String shown(String controlId) {
        return editText(view(controlId)).getText().toString();
    }

    /** Types into an input; the input reports the change 300 ms after the last keystroke. */
    private void type(String controlId, String text) {
        editText(view(controlId)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Taps a button as a user does: the click reaches the view inside it that listens. */
    private void press(String controlId) {
        assertTrue(clickable(view(controlId)).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // J21, J22 (default value)
    @Test
    public void calculatedFieldsFollowTheFieldsTheyName() {
        // The default formula "1 + 1" gives Qty its value; Total stays blank while Price is blank.
        assertEquals("2", shown("qty"));
        assertEquals("", shown("total"));

        type("price", "2.5");
        assertEquals("5", shown("total"));
        type("qty", "3");
        assertEquals("7.5", shown("total"));

        type("who", "Ann");
        assertEquals("Ann buys 3", shown("line"));

        type("when", "3/15/2024");
        Calendar march15 = Calendar.getInstance();
        march15.clear();
        march15.set(2024, Calendar.MARCH, 15);
        assertEquals(FormulasEngine.formatToDate(march15.getTime()), shown("due"));

        // A value the formula cannot read (no number) blanks the result.
        type("price", "");
        assertEquals("", shown("total"));
    }

    // J21 (Calculate)
    @Test
    public void aCalculateButtonComputesItsFieldsWhenPressed() {
        type("price", "2.5");
        assertEquals("5", shown("total"));
        // Tax is one of the Calculate button's fields: it does not follow Total by itself.
        assertEquals("", shown("tax"));
        press("calculate");
        assertEquals("1", shown("tax"));
        type("price", "10");
        assertEquals("1", shown("tax"));
        press("calculate");
        assertEquals("4", shown("tax"));
    }

    // J23: the aggregate is re-read when the source changes and feeds formulas
    @Test
    public void anAggregateOfADataSourceFeedsTheFormulasThatNameIt() throws Exception {
        for (String item : new String[]{"lamp", "desk", "chair"}) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("item", item);
            DataSourceManager.getInstance().add(50, row);
        }
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "6".equals(shown("boxes"));
            }
        });
        assertEquals("3", shown("orders"));
    }

    // J22
    @Test
    public void viewingAndEnablingFormulasHideAndDisableControls() {
        assertEquals(View.GONE, view("bulk").getVisibility());
        assertFalse(view("note").isEnabled());
        int noteTopWhileBulkHidden = view("note").getTop();

        type("qty", "12");
        assertEquals(View.VISIBLE, view("bulk").getVisibility());
        assertTrue(view("note").isEnabled());
        // The hidden label (autoMoveOtherControlToFillSpace) gave its place to the input below it.
        assertEquals(view("bulk").getTop(), noteTopWhileBulkHidden);
        assertTrue(view("note").getTop() > noteTopWhileBulkHidden);

        type("qty", "9");
        assertEquals(View.GONE, view("bulk").getVisibility());
        assertFalse(view("note").isEnabled());
    }

    // J3 (tab visibility by formula)
    @Test
    public void tabViewingFormulasDecideWhichTabsAreShown() {
        List<String> texts = AppRunner.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Calc"));
        // "hide" type with a false formula: shown.
        assertTrue(texts.toString(), texts.contains("News"));
        // "show" type with a false formula (the device language is not "xx"): hidden.
        assertFalse(texts.toString(), texts.contains("Staff"));
        // A formula with a syntax error gives null, which never shows the tab.
        assertFalse(texts.toString(), texts.contains("Broken"));
    }
}
