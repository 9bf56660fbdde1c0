/*
 * A date/time value whose text form is derived from a Calendar using the value's DataType format,
 * which starts as DATETIME. Setting text parses it into the calendar and reading text formats it
 * back, so the format must be set before text is parsed. Equality and hashing include the
 * calendar.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SCalendarValue extends SValue {

    private Calendar calendar;
    private DataType format = DataType.DATETIME;

    protected final void copyTo(SCalendarValue other) {
        super.copyTo(other);
        other.format = format;
        // The copy shares the same Calendar instance, so changing that calendar changes both
        // values.
        other.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    @Override
    public SCalendarValue clone(String newControlId) {
        SCalendarValue cloned = new SCalendarValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    public String getTextValue() {
        Calendar currentCalendar = getCalendar();
        // An empty value or a missing calendar reads as an empty string, even when an empty value
        // still holds a calendar.
        return !isEmpty() && currentCalendar != null ? Utils.formatDateToLocalString(currentCalendar.getTime(), getFormat()) : "";
    }

    @Override
    public void setTextValue(String value) {
        // Blank text clears the calendar instead of parsing. Non-blank text is parsed with the
        // field type derived from the current format.
        if (StringUtils.isNotBlank(value)) {
            Date date = Utils.localStringToDate(value, Utils.getDataFieldType(getFormat()));
            Calendar result = Calendar.getInstance();
            result.setTime(date);
            setCalendar(result);
        } else {
            setCalendar(null);
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof SCalendarValue)) {
            result = false;
        } else if (!super.equals(o)) {
            result = false;
        } else {
            SCalendarValue value = (SCalendarValue) o;
            // Calendar.equals compares settings such as the time zone as well as the instant.
            if (calendar != null ? !calendar.equals(value.calendar) : value.calendar != null) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the superclass hash with the calendar's, so values that are equal under equals
        // also hash alike.
        return 31 * result + (calendar != null ? calendar.hashCode() : 0);
    }

    public static SCalendarValue createEmpty() {
        SCalendarValue sCalendarValue = new SCalendarValue();
        // Flagged empty, so getTextValue returns an empty string until the flag is cleared.
        sCalendarValue.setEmpty(true);
        return sCalendarValue;
    }
}
