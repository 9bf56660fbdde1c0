/*
 * Writes the time picked in a TimePickerDialog into a date input view's calendar value, keeping
 * its date, and marks the value as user-set with the given format.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCalendarValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SDateInputView;

import java.util.Calendar;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener{

	private SDateInputView sView;
	
	private DataType format;
	
	public TimeSetListener(SDateInputView sView, DataType format) {
		this.sView = sView;
		this.format = format;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		SCalendarValue value = sView.getValue();
		Calendar calendar = value.getCalendar();
		// With no calendar yet, the current date and time serve as the base.
		if (calendar == null) {
			calendar = Calendar.getInstance();
			value.setCalendar(calendar);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		// Seconds are zeroed so the value holds exactly the picked minute.
		calendar.set(Calendar.SECOND, 0);
		value.setEmpty(false);
		value.setDefault(false);
		value.setFormat(format);
		sView.setValue(value);
	}

}
