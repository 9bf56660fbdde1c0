package com.obvarel.usa_shopping_global_shipping.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The formula language as the app runs it: FormulasEngine.executeExpression with the literal
 * forms the app writes (NUMBER{..}, STRING{..}, DATE{..}) and the result type of the control
 * (the language under J21, J22, J23, J3).
 */
@RunWith(RobolectricTestRunner.class)
public class FormulasEngineTest {

    private static String number(String formula) {
        return FormulasEngine.executeExpression(formula, DataType.NUMBER);
    }

    private static String bool(String formula) {
        return FormulasEngine.executeExpression(formula, DataType.BOOLEAN);
    }

    private static String text(String formula) {
        return FormulasEngine.executeExpression(formula, DataType.TEXT);
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void arithmeticKeepsPrecedenceAndBlankNumbersGiveBlank() {
        assertEquals("7", number("1 + 2 * 3"));
        assertEquals("9", number("(1 + 2) * 3"));
        assertEquals("-5", number("7 - 10 - 2"));
        assertEquals("2.5", number("10 / 4"));
        assertEquals("6", number("5 - -1"));
        assertEquals("0.333333", number("1 / 3"));
        assertEquals("0.67", number("ROUND(2 / 3, 2)"));
        assertEquals("7.5", number("NUMBER{\"3.0\"} * NUMBER{\"2.5\"}"));
        // A blank input (NUMBER{"null"}) or an unreadable one (NUMBER{}) makes the result blank.
        assertEquals("", number("NUMBER{\"3.0\"} + NUMBER{\"null\"}"));
        assertEquals("", number("NUMBER{} + 1"));
    }

    @Test
    public void comparisonsAndBooleanOperators() {
        assertEquals("true", bool("NUMBER{\"3.0\"} > 2"));
        assertEquals("false", bool("NUMBER{\"3.0\"} <= 2"));
        assertEquals("false", bool("NUMBER{\"null\"} > 2"));
        assertEquals("true", bool("NUMBER{\"2.0\"} = 2"));
        assertEquals("true", bool("STRING{\"Yes\"} = \"yes\""));
        assertEquals("false", bool("STRING{\"Yes\"} != \"YES\""));
        assertEquals("true", bool("DATE(\"3/1/2024\") < DATE(\"3/15/2024\")"));
        // NOT binds tighter than AND, AND tighter than OR.
        assertEquals("true", bool("NOT STRING{\"a\"} = \"a\" OR 1 = 1"));
        assertEquals("true", bool("1 = 1 OR 1 = 2 AND 2 = 3"));
        assertEquals("false", bool("(1 = 1 OR 1 = 2) AND 2 = 3"));
        assertEquals("true", bool("ISEMPTY(NUMBER{\"null\"})"));
        assertEquals("false", bool("ISEMPTY(STRING{\"x\"})"));
    }

    @Test
    public void textIsJoinedAndCut() {
        assertEquals("Ann Lee", text("STRING{\"Ann\"} + \" \" + STRING{\"Lee\"}"));
        assertEquals("world", text("SUBSTRING(STRING{\"Hello world\"}, 6)"));
        assertEquals("el", text("SUBSTRING(\"Hello\", 1, 3)"));
        assertEquals("Total: 6", text("\"Total: \" + IN_TEXT(NUMBER{\"3.0\"} * 2)"));
        // Quotes inside a value are not escaped by the app; the literal ends at the first "}.
        assertEquals("say \"hi\"", text("STRING{\"say \"hi\"\"}"));
        assertEquals("", text("STRING{\"\"}"));
    }

    @Test
    public void datesAndTimesAreReadComparedAndPrintedInTheDeviceFormat() {
        Date march15 = date(2024, 3, 15, 0, 0);
        assertEquals(FormulasEngine.formatToDate(march15),
                FormulasEngine.executeExpression("DATE(\"3/15/2024\")", DataType.DATE));
        assertEquals(FormulasEngine.formatToTime(date(2024, 3, 15, 9, 58)),
                FormulasEngine.executeExpression("TIME(\"9:58 AM\")", DataType.TIME));
        Date tenAm = date(2024, 3, 15, 10, 0);
        assertEquals(FormulasEngine.dateToString(tenAm),
                FormulasEngine.executeExpression("DATETIME(\"3/15/2024 10:00 AM\")", DataType.DATETIME));
        // A date input's value as the app writes it (device-locale text) reads back as the same date.
        assertEquals(FormulasEngine.formatToDate(march15), FormulasEngine.executeExpression(
                "DATE{\"" + FormulasEngine.formatToDate(march15) + "\"}", DataType.DATE));
        assertEquals("", FormulasEngine.executeExpression("DATE{\"\"}", DataType.DATE));
        assertEquals("14", number("IN_DAYS(DATE(\"3/15/2024\") - DATE(\"3/1/2024\"))"));
        assertEquals("120", number("DATETIME(\"3/15/2024 10:00 AM\") - DATETIME(\"3/15/2024 9:58 AM\")"));
    }

    @Test
    public void nowAndRandAreEvaluatedOnEveryCall() {
        assertEquals("true", bool("IN_DAYS(NOW - DATE(\"1/1/2020\")) > 1000"));
        assertEquals("0", number("RAND(0)"));
        assertEquals("true", bool("RAND(10) < 10 AND RAND(10) >= 0"));
        // Formulas with RAND are not taken from the result cache.
        assertNotEquals(number("RAND(1000000000)"), number("RAND(1000000000)"));
    }

    @Test
    public void aSyntaxErrorGivesNull() {
        assertNull(number("1 +"));
        assertNull(number("1 2"));
        assertNull(number("abc"));
        // A control name left unreplaced (a control without a value) is not a formula.
        assertNull(number("<Qty> * 2"));
        assertNull(bool("1 = "));
        assertNull(text("Hello"));
        assertNull(text("\"a\" + "));
    }
}
