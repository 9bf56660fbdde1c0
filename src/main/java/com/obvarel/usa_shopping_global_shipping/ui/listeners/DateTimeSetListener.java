/*
 * First step of picking a date and time. It stores the picked date in the view's calendar and then
 * opens a time picker seeded with the calendar's current hour and minute. TimeSetListener finishes
 * the value with the DATETIME format.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCalendarValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SDateInputView;

import java.util.Calendar;

public class DateTimeSetListener implements DatePickerDialog.OnDateSetListener {

    private SDateInputView sView;
    private AlertDialog dialog;

    public DateTimeSetListener(SDateInputView SView) {
        this.sView = SView;
    }

    @Override
    public void onDateSet(DatePicker datePickerView, int year, int monthOfYear, int dayOfMonth) {
        SCalendarValue value = sView.getValue();
        Calendar calendar = value.getCalendar();
        // The value is marked user-set as soon as a date is chosen, even if the time dialog is
        // later dismissed.
        value.setDefault(false);
        if (calendar == null) {
            calendar = Calendar.getInstance();
            value.setCalendar(calendar);
        }

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Hour and minute are read after the date is set. For a newly created calendar they are
        // the current time.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimeSetListener listener = new TimeSetListener(sView, DataType.DATETIME);
        // The dialog field stops a second time picker from opening while one is already showing.
        if (dialog == null || !dialog.isShowing()) {
            // The last argument turns off the 24-hour display, so the time picker shows a 12-hour
            // clock.
            dialog = new TimePickerDialog(datePickerView.getContext(), listener, hour, minute, false);
            dialog.show();
        }
    }
}
