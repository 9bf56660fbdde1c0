/*
 * Text field for a date, a time or both, built from a DatetimeInput control by createView. Tapping
 * it opens the picker that matches its data type. The picker's listener then passes the value back
 * through setValue, which updates the text and the enabled state and notifies the SViewListener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DatetimeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.DateSetListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.DateTimeSetListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.TimeSetListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Date, time or date-time input. It takes no typing: a tap opens the picker for its data type, and
 * the picker's listener writes the result back through setValue.
 */
public class SDateInputView extends SEditTextView implements SView<SCalendarValue>, View.OnClickListener {
	private static final String TAG = SDateInputView.class.getName();

	/**
	 * Null until setValue is first called; onClick and setEnabled both allow for that.
	 */
	private SCalendarValue value;
	private DataType dataType = DataType.DATETIME;
	/**
	 * Defaults to the no-op listener so setValue can call it without a null check.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	private UserInputListener userInputListener;

	public SDateInputView(Context context) {
		super(context);
	}

	public static SView createView(Context context, DatetimeInput control) {
		SDateInputView view = new SDateInputView(context);
		view.setControlId(control.getControlId());
		if (StringUtils.isNotBlank(control.getPlaceHolder())) {
			view.setHint(control.getPlaceHolder());
		}
		Config config = SnappiiApplication.getConfig();
		// Text size in pixels is the configured size times the horizontal scale, for example 14 ×
		// 1.5 = 21 px.
		float textSize = (float) (config.getInitTextSize() * config.getScaleX());
		view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		view.setRequired(control.isRequired());
		view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
		// No keyboard and no focus: taps open the picker instead.
		view.setInputType(InputType.TYPE_NULL);
		view.setFocusable(false);
		// The control's format picks which picker onClick opens.
		view.setDataType(control.getFormat());
		// The view listens to its own clicks.
		view.setOnClickListener(view);
		view.setFrame(control.getFrame());
		return view;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	/**
	 * Returns the stored instance itself; the picker listeners change it and hand it back through
	 * setValue.
	 */
	@Override
	public SCalendarValue getValue() {
		return value;
	}

	@Override
	public void setValue(SCalendarValue value) {
		// The value must not be null, because its text and enabled flag are read next.
		this.value = value;
		setText(value.getTextValue());
		// Runs after the field is set, so the override below writes the flag back to this same
		// value.
		setEnabled(value.isEnabled());
		// The listener is told only when it reports that it wants the change.
		if (sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Keeps the stored value's enabled flag in step with the view; before any value is set,
		// only the view changes.
		if (value != null) {
			value.setEnabled(enabled);
		}
	}

	@Override
	public void setSViewListener(SViewListener listener) {
		this.sViewListener = listener;
	}

	@Override
	public void setUserInputListener(UserInputListener listener) {
		super.setUserInputListener(listener);
		// Also kept here because onClick reports to it when a picker opens.
		this.userInputListener = listener;
	}

	/**
	 * Opens the picker for the data type, starting from the stored date or from now.
	 */
	@Override
	public void onClick(View v) {
		// With no stored date the picker starts at the current date and time.
		Calendar calendar = value != null && value.getCalendar() != null ? value.getCalendar() : Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (DataType.TIME.equals(dataType)) {
			// The last argument, false, makes the time picker use the 12-hour clock.
			new TimePickerDialog(getContext(), new TimeSetListener(this, DataType.TIME),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
		} else if (DataType.DATE.equals(dataType)) {
			new DatePickerDialog(getContext(), new DateSetListener(this), year, month, day).show();
		} else {
			// Any data type other than TIME or DATE, the default DATETIME included, goes here.
			new DatePickerDialog(getContext(), new DateTimeSetListener(this), year, month, day).show();
		}
		// The listener is told when the picker opens, before any value is chosen.
		if (userInputListener != null) {
			userInputListener.onUserInput();
		}
	}
}
