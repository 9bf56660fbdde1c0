/*
 * Handles the date picker's result for a date-only input. It writes the picked day into the view's
 * calendar value, marks the value as user-set and date-formatted, and writes it back to the view.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCalendarValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SDateInputView;

import java.util.Calendar;

public class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private SDateInputView sView;

    public DateSetListener(SDateInputView SView) {
        this.sView = SView;
    }

    @Override
    public void onDateSet(DatePicker datePickerView, int year, int monthOfYear, int dayOfMonth) {
        SCalendarValue value = sView.getValue();
        Calendar calendar = value.getCalendar();
        // With no calendar yet, one is created at the current time. Only year, month and day are
        // overwritten below, so the time of day stays as it was.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            value.setCalendar(calendar);
        }

        calendar.set(Calendar.YEAR, year);
        // monthOfYear arrives zero-based, as java.util.Calendar expects, so it is stored without
        // adjustment.
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        value.setEmpty(false);
        value.setDefault(false);

        value.setFormat(DataType.DATE);

        sView.setValue(value);
    }
}
