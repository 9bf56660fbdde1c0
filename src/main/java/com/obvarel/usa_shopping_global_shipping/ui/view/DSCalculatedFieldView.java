/*
 * Shows one value computed by a data source query and reloads it each time that data source
 * reports an invalidation. The view registers for invalidations while attached to a window and
 * unregisters when detached. refresh() shows a spinner and clears the text, runs the control's
 * select query asynchronously, and formats the "result" column of the first row by the control's
 * field type. It then stores that value, or an empty value if there are no rows or an error
 * occurs, and hides the spinner.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.DSCalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceInvalidateListener;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedFieldView extends SCalculatedFieldView implements DataSourceInvalidateListener,
		Refreshable {

	private static final String TAG = DSCalculatedField.class.getSimpleName();
	/**
	 * The data source field type read from the config in init(). It selects the formatting branch
	 * in formatDSFieldValue.
	 */
	private String fieldType;
	private ProgressBar progressBar;

	public DSCalculatedFieldView(Context context) {
		super(context);
	}

	/**
	 * setControlId must come before init(), because init() looks up the control config by that id.
	 */
	public static SView createView(Context context, DSCalculatedField input) {
		DSCalculatedFieldView view = new DSCalculatedFieldView(context);
		view.setControlId(input.getControlId());
		view.init();
		return view;
	}

	@Override
	public void onDataSourceInvalidated(int id, Reason reason,
			List<String> keys) {
		DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig()
				.getControlById(controlId);
		// Every registered data source reports to this listener, so events from other data source
		// ids are ignored.
		if (id == control.getDataSourceId()) {
			// refresh() changes views, so a call that arrives off the UI thread is posted to run
			// on it.
			if (ViewUtils.isInUIThread()) {
				refresh();
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						refresh();
					}

				});
			}
		}
	}

	@Override
	protected void init() {
		super.init();
		DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig()
				.getControlById(controlId);
		fieldType = control.getDsFieldType();
		

		progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Placed in the group that comes before the text, where it appears while a query runs.
		beforeTextGroup.addView(progressBar);

	}

	@Override
	public void setValue(SValue value) {
		super.setValue(value);
		// Notifies the listener only when wantReceive() returns false.
		if (!sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this);
		}
	}

	@Override
	public void refresh() {
		DSCalculatedField dsCalculatedField = (DSCalculatedField) SnappiiApplication
				.getConfig().getControlById(getControlId());
		SelectDataQuery query = dsCalculatedField.getSelectQuery();
		startDownload();
		DataSourceManager.getInstance().select(
				query,
				new AsyncHandler<DataSourceSelectResult>() {

					@Override
					public void onSuccess(
							DataSourceSelectResult result) {
						List<DatasourceItem> items = result
								.getItems();
						// The current value object is reused when there is one, so only its empty
						// flag and text change.
						SValue sValue = getValue();
						if (sValue == null) {
							sValue = new SValue(getControlId());
						}
						// Only the first row is read. A blank result string marks the value as
						// empty, but it is still passed to the formatter.
						if (!items.isEmpty()) {
							String value = items.get(0).getValues()
									.get("result").toString();
							sValue.setEmpty(StringUtils.isEmpty(value));
							String formattedValue = formatDSFieldValue(
									fieldType, value);

							sValue.setTextValue(formattedValue);
						} else {
							sValue.setEmpty(true);
							sValue.setTextValue("");
						}
						setValue(sValue);
						// Hidden only after setValue, so the spinner stays visible until the new
						// value is in place.
						stopDownload();						

					}

					@Override
					public void onError(Exception e) {
						Log.e(TAG, "on refresh", e);
						SValue sValue = getValue();
						if (sValue == null) {
							sValue = new SValue(getControlId());
						}
						sValue.setEmpty(true);
						sValue.setTextValue("");
						setValue(sValue);
						stopDownload();
					}
				});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The config may be null by the time the view is detached; unregistering is skipped in
		// that case.
		if (SnappiiApplication.getConfig()!=null) {
			DSCalculatedField control = (DSCalculatedField) SnappiiApplication
					.getConfig().getControlById(controlId);
			DataSourceManager.getInstance().unregisterInvalidateListener(this,
					control.getDataSourceId());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig()
				.getControlById(controlId);
		// Paired with the unregister call in onDetachedFromWindow, so each attach adds one
		// listener registration for the control's data source.
		DataSourceManager.getInstance().registerInvalidateListener(this,
				control.getDataSourceId());
	}

	private void stopDownload() {
		progressBar.setVisibility(View.GONE);
	}

	private void startDownload() {
		progressBar.setVisibility(View.VISIBLE);
		// Clears the previous value while the new one loads.
		setText("");
	}

	/**
	 * Only "datetime", "date" and "time" change the text. They parse it as a UTC date and render
	 * it through SCalendarValue in the matching format. Every other type, an empty type or an
	 * unknown type returns the input unchanged.
	 */
	public static String formatDSFieldValue(String dsFieldType, String value) {
		String returnValue = value;
		if (!StringUtils.isEmpty(dsFieldType)) {
			String current;
			if (dsFieldType.equals("text")) {
				current = value;
				returnValue = current;
			} else if (dsFieldType.equals("boolean")) {
				current = value;
				returnValue = current;
			} else if (dsFieldType.equals("image")) {
				current = value;
				returnValue = current;
			} else if (dsFieldType.equals("audio")) {
				current = value;
				returnValue = current;
			} else if (dsFieldType.equals("video")) {
				current = value;
				returnValue = current;
			} else if (dsFieldType.equals("numeric")) {
				current = value;
				returnValue = current;
			} else if (dsFieldType.equals("datetime")) {
				try {
					Date date = Utils.parseUTCStringDate(
							value, dsFieldType);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					SCalendarValue tmpValue = new SCalendarValue();

					tmpValue.setCalendar(calendar);
					tmpValue.setFormat(DataType.DATETIME);
					returnValue = tmpValue.getTextValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else if (dsFieldType.equals("date")) {
				try {
					Date date = Utils.parseUTCStringDate(
							value, dsFieldType);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					SCalendarValue tmpValue = new SCalendarValue();
					tmpValue.setCalendar(calendar);
					tmpValue.setFormat(DataType.DATE);
					returnValue = tmpValue.getTextValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else if (dsFieldType.equals("time")) {
				try {
					Date date = Utils.parseUTCStringDate(
							value, dsFieldType);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					SCalendarValue tmpValue = new SCalendarValue();
					tmpValue.setCalendar(calendar);
					tmpValue.setFormat(DataType.TIME);
					returnValue = tmpValue.getTextValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else if (dsFieldType.equals("location")) {
				current = value;
				returnValue = current;
			} else if (dsFieldType.equals("address")) {
				current = value;
				returnValue = current;
			}
		}
		return returnValue;
	}

}
