/*
 * Adapts report rows for a list, delegating to CellViewAdapter and, when grouping by date is on,
 * wrapping each cell in a layout with a date header above it. The header shows Today, Yesterday or
 * a formatted date and is visible only on the first row and on rows whose timestamp falls on a
 * different calendar day than the previous row's, so rows are expected in date order.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.ReportDataSourceStub;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class FormReportAdapter extends CellViewAdapter {

	public FormReportAdapter(Context context, SAdvancedListView ctrl, DataSourceAdapter dsAdapter) {
		super(context, ctrl, dsAdapter);
	}

	public FormReportAdapter(Context context, SAdvancedListView ctrl, DataSourceAdapter dsAdapter, boolean groupByDate) {
		this(context, ctrl, dsAdapter);
		setGroupByDate(groupByDate);
	}

	/**
	 * Set by the four-argument constructor or setGroupByDate; when false, getView returns the base
	 * cell unchanged.
	 */
	private boolean isGroupByDate = false;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (!isGroupByDate) {
			view = super.getView(position, convertView, parent);
		} else {
			LinearLayout linearView;
			if (convertView != null) {
				linearView = (LinearLayout) convertView;
				view = linearView;
				// On reuse the inner cell is found by its id and handed to the base adapter for
				// rebinding; the id is set again on the returned view so the next reuse finds it.
				View contentViewToConvert = convertView.findViewById(R.id.cellView);
				View contentVew = super.getView(position, contentViewToConvert, parent);
				contentVew.setId(R.id.cellView);
			} else {
				LayoutInflater layoutInflater = LayoutInflater.from(getContext());
				linearView = (LinearLayout) layoutInflater.inflate(R.layout.form_report_list_cell, null);
				view = linearView;

				// The placeholder cell in the inflated layout is replaced by the base adapter's
				// cell at the same child index, keeping it below the header.
				View contentViewToRemove = linearView.findViewById(R.id.cellView);
				int index = linearView.indexOfChild(contentViewToRemove);
				linearView.removeView(contentViewToRemove);

				View contentVew = super.getView(position, null, parent);
				contentVew.setId(R.id.cellView);
				linearView.addView(contentVew, index);
			}

			TextView headerTv = (TextView) linearView.findViewById(R.id.headerTv);
			// Header text size is set once per inflated wrapper, as 0.8 times the configured text
			// size times the vertical scale, in pixels; for example 20 and 1.5 give 24 px.
			if (convertView == null) {
				Config config = SnappiiApplication.getConfig();
				headerTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.8 * config.getInitTextSize() * config.getScaleY()));
			}
			boolean needDivider = needDivider(position);
			if (needDivider) {
				headerTv.setVisibility(View.VISIBLE);
				DatasourceItem item = getDsAdapter().getItem(position);
				SCalendarValue dateValue = (SCalendarValue) item.getValues().get(ReportDataSourceStub.TIMESTAMP_FIELD_ID);

				Calendar today = Calendar.getInstance();
				String value;
				// Days are counted from the row's date to now, so a future date gives a negative
				// count and falls through to the formatted date.
				switch (getDifferenceInDays(dateValue.getCalendar(), today)) {
				case 0:
					value = Utils.getLocalString("today", "Today");
					break;
				case 1:
					value = Utils.getLocalString("yesterday", "Yesterday");
					break;
				default:
					value = Utils.formatDateToLocalString(dateValue.getCalendar().getTime(), DataType.DATE);
					break;
				}
				headerTv.setText(value);
			} else {
				headerTv.setVisibility(View.GONE);
			}
		}
		return view;
	}

	private boolean needDivider(int position) {
		// The first row always starts a group.
		if (position == 0) {
			return true;
		}

		DatasourceItem item = getDsAdapter().getItem(position);
		DatasourceItem previousItem = getDsAdapter().getItem(position - 1);

		SCalendarValue dateValue = (SCalendarValue) item.getValues().get(ReportDataSourceStub.TIMESTAMP_FIELD_ID);
		SCalendarValue prevDateValue = (SCalendarValue) previousItem.getValues().get(ReportDataSourceStub.TIMESTAMP_FIELD_ID);
		// Compared by calendar day, not elapsed time: 23:50 followed by 00:10 the next day gives
		// 1, so a header is shown.
		return !(getDifferenceInDays(prevDateValue.getCalendar(), dateValue.getCalendar()) == 0);
	}

	/**
	 * Whole calendar days between the two dates, each read in its own calendar, leap years
	 * included. For example, Dec 31 to Jan 1 of the next year gives 1.
	 */
	private int getDifferenceInDays(Calendar startDate, Calendar endDate) {
		// Rebuilding each calendar from year, month and day alone drops the time of day.
		Calendar start = new GregorianCalendar(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
		Calendar end = new GregorianCalendar(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
		// Rounded, because a daylight saving change makes one day 23 or 25 hours long.
		return (int) Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
	}

	public void setGroupByDate(boolean groupByDate) {
		isGroupByDate = groupByDate;
	}
}
