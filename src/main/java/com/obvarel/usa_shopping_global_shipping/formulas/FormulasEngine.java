/*
 * Evaluates formula text by running it through an ANTLR lexer and parser and reading the parse
 * result. executeExpression first substitutes user and device tags, then wraps the text in a
 * type-specific outer function, checks a static result cache and otherwise calls
 * getExpressionResultString. Alongside it sit public static helpers for distances, date parsing
 * and formatting, number formatting, substrings, rounding, random numbers and emptiness tests. The
 * two valueToString overloads turn a control's or data field's value into typed literal text such
 * as NUMBER{"12.0"}, DATE{"..."} or STRING{"..."}. All instances share the cache, the number
 * format and one Random.
 */
package com.obvarel.usa_shopping_global_shipping.formulas;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.CodeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DatetimeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.DrawingInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.LocationInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList;
import com.obvarel.usa_shopping_global_shipping.config.controls.PhotoInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TextInput;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.formulas.parser.FormulaLexer;
import com.obvarel.usa_shopping_global_shipping.formulas.parser.FormulaParser;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBooleanValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.utils.DistanceUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class FormulasEngine {
    private static final String TAG = FormulasEngine.class.getSimpleName();
    
    /**
     * Fixed patterns for the WithDefaultFormat parsers: month/day/year, the same plus hour:minute
     * with an AM/PM marker, and time only.
     */
    private static String DATE_FORMAT_FOR_FORMULAS = "M/d/yyyy";
    private static String DATE_TIME_FORMAT_FOR_FORMULAS = "M/d/yyyy h:m a";
    private static String TIME_FORMAT_FOR_FORMULAS = "h:m a";

    /**
     * Maps the wrapped expression plus the type name to its result text. It has no size limit and
     * is emptied only by clearCache.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();

    /**
     * Captures the text between a pair of angle brackets that contains no further angle brackets,
     * so "<Price>" gives group 1 = "Price".
     */
    public static Pattern variablesPattern = Pattern.compile("<([^<>]*)>");
    public static DecimalFormat numberFieldValueFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    
    static {
        // Set up so formatted numbers use a dot, no grouping separators and at most six fraction
        // digits, e.g. 1234.5 prints as "1234.5".
        numberFieldValueFormat.setGroupingUsed(false);
        numberFieldValueFormat.setMaximumFractionDigits(6);
        numberFieldValueFormat.setMinimumFractionDigits(0);
    }

    private static Random randomGenerator;

    static {
        // Seeded once at class load from the current time; rand draws from this single generator.
        randomGenerator = new Random(System.currentTimeMillis());
    }

    /**
     * Returns the parser's result text for the expression, or null if any step throws. For example
     * NUMBER with "1+2" is parsed as "IN_TEXT(1+2)" and cached under "IN_TEXT(1+2)NUMBER".
     */
    public static String executeExpression(String expression, DataType type) {

        String result = null;
        try {
            // Tags are replaced before the cache key is built, so the key holds the substituted
            // values rather than the tags.
            expression = UserLoginInfo.replaceUserTags(expression, SnappiiApplication.getInstance().getUserInfo(), true);
            expression = Utils.replaceDeviceTags(expression, true);
    
            // DataType values not listed here leave the expression unwrapped.
            switch (type) {
                case NUMBER: expression = "IN_TEXT(" + expression + ")"; break;
                case DATE: expression = "GET_DATE(" + expression + ")"; break;
                case TIME: expression = "GET_TIME(" + expression + ")"; break;
                case DATETIME: expression = "DATE_OPERATION(" + expression + ")"; break;
                case BOOLEAN: expression = "BOOLEAN_OPERATION(" + expression + ")"; break;
            }

            String hash = expression + type.name();
            // Expressions containing NOW or RAND give a different result on each run, so they
            // bypass the cache. The test is a plain substring match, so any text containing those
            // letters is also not cached.
            boolean cacheAllowed = cache != null && !(hash.contains("NOW") || hash.contains("RAND"));
            if (cacheAllowed && cache.containsKey(hash)) {
                result = cache.get(hash);
            }

            // A cached null is indistinguishable from a miss, so a null result is recomputed each
            // time.
            if (result == null) {
                result = getExpressionResultString(expression);
            } else {
                Log.v(TAG, "From cache: " + expression + " = " + result);
            }

            if (cacheAllowed) {
                cache.put(hash, result);
            }
        } catch (Exception e) {
            Log.e(TAG, " on executeExpression: "+expression+"\n" , e);
        }
        return result;
    }

    /**
     * Encodes the text as UTF-8 and parses it from the grammar's formula rule; the computed value
     * is read from that rule's result attribute.
     */
    public static String getExpressionResultString(String expression) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(expression.getBytes("UTF-8"));

        FormulaLexer lex = new FormulaLexer(new ANTLRInputStream(input));
        CommonTokenStream tokens = new CommonTokenStream(lex);
        FormulaParser parser = new FormulaParser(tokens);
        FormulaParser.FormulaContext formula = parser.formula();

        String result = formula.result;

        return result;
    }

    /**
     * Each argument is a "latitude,longitude"-style pair, optionally wrapped in quotes. For
     * example "\"40.7,-74.0\"" splits into "40.7" and "-74.0". Text without a comma throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Double getDistance(String l1, String l2) {
        String s1 = trimString(l1);
        String s2 = trimString(l2);

        String[] l1a = s1.split(",");
        String[] l2a = s2.split(",");

        return getDistance(stringToDouble(l1a[0]), stringToDouble(l1a[1]), stringToDouble(l2a[0]), stringToDouble(l2a[1]));
    }

    /**
     * Strips exactly one pair of enclosing double quotes. A lone "\"" is returned unchanged
     * because its length is 1.
     */
    public static String trimString(String s1) {
        return s1.startsWith("\"") && s1.endsWith("\"") && s1.length() >= 2 ? s1.substring(1, s1.length() - 1) : s1;
    }

    /**
     * The pairs are swapped here and swapped back inside distanceInSettingsUnit, so
     * DistanceUtils.calcDistance receives each point in the caller's order.
     */
    public static Double getDistance(Double lg1, Double ln1, Double lg2, Double ln2) {
        return distanceInSettingsUnit(ln1, lg1, ln2, lg2);
    }

    /**
     * Returns null for empty text or anything Double.valueOf rejects, instead of throwing.
     */
    public static Double stringToDouble(String s1) {
        try {
            String ss1 = trimString(s1);
            return StringUtils.isEmpty(ss1) ? null : Double.valueOf(ss1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A point at exactly 0,0 counts as unset and yields null. Otherwise the kilometre result is
     * converted to miles unless the app's distance unit is exactly "Kilometers", so any other or
     * missing setting gives miles.
     */
    private static Double distanceInSettingsUnit(Double lg1, Double ln1, Double lg2, Double ln2) {
        Double distance;
        if ((lg1 == 0.0 && ln1 == 0.0) || (lg2 == 0.0 && ln2 == 0.0)) {
            distance = null;
        } else {
            double km = DistanceUtils.calcDistance(ln1, lg1, ln2, lg2);
            distance = "Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits()) ? Double.valueOf(km) : Double.valueOf(DistanceUtils.km2mi(km));
        }
        return distance;
    }

    /**
     * As with the Double overload, the swap here is undone in distanceInSettingsUnit. Unparseable
     * strings become null before the call.
     */
    public static Double getDistance(String lg1, String ln1, String lg2, String ln2) {
        return distanceInSettingsUnit(stringToDouble(ln1), stringToDouble(lg1), stringToDouble(ln2), stringToDouble(lg2));
    }

    public static String formatToDate(Date date) {
        return formatDate(date, Utils.getDateFormat());
    }

    /**
     * A null date gives an empty string. A new SimpleDateFormat is built on each call with the
     * default locale.
     */
    public static String formatDate(Date date, String format) {
        String result = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            result = sdf.format(date);
        }
        return result;
    }

    public static String formatToTime(Date date){
        return formatDate(date, Utils.getTimeFormat());
    }

    public static String dateToString(Date date){
        return date == null ? "" : Utils.formatDateToLocalString(date, "datetime");
    }

    public static Date stringToDateWithDefaultFormat(String dateString) {
        return Utils.localStringToDateWithFormat(dateString, DATE_FORMAT_FOR_FORMULAS);
    }

    public static Date stringToDateTimeWithDefaultFormat(String dateString) {
        return Utils.localStringToDateWithFormat(dateString, DATE_TIME_FORMAT_FOR_FORMULAS);
    }

    public static Date stringToTimeWithDefaultFormat(String dateString) {
        return Utils.localStringToDateWithFormat(dateString, TIME_FORMAT_FOR_FORMULAS);
    }

    /**
     * Tries the datetime, date and time formats and then the UTC parser, in that order, and keeps
     * the first non-null result. A ParseException from the last step is logged and the result
     * stays null.
     */
    public static Date stringToDate(String dateString) {
        String date = trimString(dateString);
        Date result = Utils.localStringToDate(date, "datetime");
        if (result == null) {
            result = Utils.localStringToDate(date, "date");
        }

        if (result == null) {
            result = Utils.localStringToDate(date, "time");
        }

        if (result == null) {
            try {
                result = Utils.parseUTCStringDate(date, null);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
        }

        if (result == null) {
            Log.v(TAG, "Error parsing for date: "+date);
        }
        return result;
    }

    /**
     * Counts calendar days from d2 to d1, negative when d1 is earlier. Both dates are moved to
     * midnight, e.g. the 3rd at 18:00 minus the 1st at 09:00 gives 2.0.
     */
    public static Double inDays(Date d1, Date d2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(d1);
        calendar1.set(Calendar.HOUR_OF_DAY, 0);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(d2);
        calendar2.set(Calendar.HOUR_OF_DAY, 0);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        // Milliseconds are not cleared, and a day shortened or lengthened by a clock change is not
        // exactly 24 hours. Rounding absorbs both, so 23 or 25 hours still counts as 1.
        return (double) Math.round((calendar1.getTimeInMillis() - calendar2.getTimeInMillis()) / (24 * 60 * 60 * 1000D));
    }

    /**
     * Difference in seconds with a fractional part, e.g. 1500 ms gives 1.5.
     */
    public static Double dateDiff(Date d1, Date d2) {
        long diff  = d1.getTime() - d2.getTime();
        return diff / 1000.0D;
    }

    public static String numberToString(Double v) {
        if (v == null) {
            return "";
        }
        // Whole values print without a decimal part (3.0 gives "3"). Others go through the shared
        // format, so 2.1234567 gives "2.123457".
        return v%1 == 0 ? Long.toString(v.longValue()) : numberFieldValueFormat.format(v);
    }

    /**
     * Start at or past the end gives "", and stop is clamped to the length, so "abc" from 1 to 10
     * gives "bc". A negative start or a stop below start still throws.
     */
    public static String substring(String value, int start, int stop) {
        int length = value.length();

        if (start >= length) {
            return "";
        } else {
            return  stop > length ? value.substring(start, length) : value.substring(start, stop);
        }
    }

    public static String substring(String value, int start) {
        int length = value.length();

        if (start >= length) {
            return "";
        } else {
            return value.substring(start);
        }
    }

    /**
     * Accepts any arguments and does nothing.
     */
    public static void log(Object... args) {
    }

    public static boolean stringEqualsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    /**
     * Control types matched by none of the branches yield an empty string.
     */
    public static String valueToString(SnappiiButton button, SValue sValue) {
        String result = "";
        if (button instanceof TextInput) {
            TextInput textInput = (TextInput) button;
            String value = sValue.isEmpty() ? "" : sValue.toString();
            DataType dataType = textInput.getDataType();
            switch (dataType) {
                case NUMBER:
                    if (StringUtils.isNotBlank(value)) {
                        // A number is parsed and reprinted through Double.toString, so text "12"
                        // becomes NUMBER{"12.0"}. Text that fails to parse leaves the braces
                        // empty.
                        result = "NUMBER{" + prepareNumberToEvaluate(value) + "}";
                    } else {
                        // A blank number is passed as the quoted text null rather than as a
                        // number.
                        result = "NUMBER{\"null\"}";
                    }
                    break;
                default : {
                    result = "STRING{" + prepareStringToEvaluate(value) + "}";
                }
            }
        } else if (button instanceof DatetimeInput) {
            DatetimeInput dateTimeInput = (DatetimeInput) button;
            String string = sValue.toString();
            result = "DATE{" + prepareStringToEvaluate(string) + "}";
        } else if (button instanceof MultipleChoiceList) {
            MultipleChoiceList dropdown = (MultipleChoiceList) button;
            String string = sValue.toString();
            result = "STRING{" + prepareStringToEvaluate(string) + "}";
        } else if (button instanceof CalculatedField) {
            CalculatedField calculatedField = (CalculatedField) button;
            String value = sValue.isEmpty() ? "" : sValue.toString();
            switch (calculatedField.getFieldType()) {
                case NUMBER:
                    if (StringUtils.isNotBlank(value)) {
                        result = "NUMBER{" + prepareNumberToEvaluate(value) + "}";
                    } else {
                        result = "NUMBER{\"null\"}";
                    }
                    break;
                case DATE:
                case TIME:
                case DATETIME:
                    result = "DATE{"+prepareStringToEvaluate(value)+"}";;
                    break;

                default:
                    result = "STRING{"+prepareStringToEvaluate(value)+"}";
            }
        } else if (button instanceof  BooleanInput) {
            // A BooleanInput's value must be an SBooleanValue, otherwise the cast throws
            // ClassCastException. The result is STRING{"true"} or STRING{"false"}.
            SBooleanValue sBooleanValue = (SBooleanValue)sValue;
            String value = String.valueOf(sBooleanValue.asBoolean());
            result = "STRING{" + prepareStringToEvaluate(value) + "}";
        } else if (button instanceof LocationInput) {
            LocationInput locationInput = (LocationInput) button;
            // location value is passed without a STRING{} wrapper
            result = prepareStringToEvaluate(sValue.toString());
        }
        else if (button instanceof CodeInput) {
            // Unlike most branches, this uses getTextValue rather than toString.
            String value = sValue.getTextValue();
            result = "STRING{" + prepareStringToEvaluate(value) + "}";
        }
        else if (button instanceof PhotoInput) {
            PhotoInput photoInput = (PhotoInput) button;
            String string = sValue.toString();
            result = "STRING{" + prepareStringToEvaluate(string) + "}";
        }
        else if (button instanceof DrawingInput) {
            DrawingInput drawingInput = (DrawingInput) button;
            String string = sValue.toString();
            result = "STRING{" + prepareStringToEvaluate(string) + "}";
        }
        return result;
    }

    /**
     * DecimalFormat.parse reads the longest numeric prefix, so "12abc" gives 12. Text with no
     * numeric prefix returns "".
     */
    private static String prepareNumberToEvaluate(String number) {
        String result = "";
        try {
            double v = numberFieldValueFormat.parse(number).doubleValue();
            result = prepareStringToEvaluate(Double.toString(v));
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Wraps the text in double quotes. Null or empty text becomes a pair of quotes with nothing
     * between them.
     */
    private static String prepareStringToEvaluate(String string) {
        String result = "\"\"";
        if (StringUtils.isNotEmpty(string)) {
            result = "\""+string+"\"";
        }
        return result;
    }

    /**
     * The field type string is matched case-sensitively. Unlisted types yield "", and location
     * values are quoted without a type wrapper, as in the control overload.
     */
    public static String valueToString(DataField field, SValue sValue) {
        String result = "";
        String fieldType = field.getFieldType();
        if ("numeric".equals(fieldType)) {
            String value = sValue.isEmpty() ? "" : sValue.toString();
            if (StringUtils.isNotBlank(value)) {
                result = "NUMBER{" + prepareNumberToEvaluate(value) + "}";
            } else {
                result = "NUMBER{\"null\"}";
            }
        } else if (ArrayUtils.contains(new String[]{"time", "date", "datetime"}, fieldType)) {
            String string = sValue.toString();
            result = "DATE{" + prepareStringToEvaluate(string) + "}";
        } else if ("location".equals(fieldType)) {
            result = prepareStringToEvaluate(sValue.toString());
        } else if (ArrayUtils.contains(new String[]{"image", "boolean", "text", "address"}, fieldType)) {
            String string = sValue.getTextValue();
            result = "STRING{" + prepareStringToEvaluate(string) + "}";
        }
        return result;
    }

    public static double round(double value, String digitsAfterComma) {
        // Throws NumberFormatException if the digit count is not integer text.
        return round(value, Integer.parseInt(digitsAfterComma));
    }

    public static double round(double value, int digitsAfterComma) {
        // BigDecimal starts from the double's exact binary value and rounds half up, so 1.25 to
        // one digit gives 1.3. A value whose decimal form is not exactly stored rounds by its
        // stored value.
        return new BigDecimal(value).setScale(digitsAfterComma, RoundingMode.HALF_UP).doubleValue();
    }

    public static double rand(double v) {
        // Uniform in [0, v) for positive v, and in (v, 0] for negative v.
        return randomGenerator.nextDouble() * v;
    }

    /**
     * Needed when values behind unchanged expression text change, because cached results are keyed
     * only on that text.
     */
    public static void clearCache() {
        cache.clear();
    }

    public static boolean isEmpty(String s) {
        // True for null or for a string of length zero.
        return StringUtils.isEmpty(s);
    }

    public static boolean isEmpty(Date d) {
        return d == null;
    }

    public static boolean isEmpty(Double v) {
        return v == null;
    }
}
