/*
 * Decides whether one row's field value, given as a string, passes a single filter condition. It
 * branches on the filter field's type. Text and address use exact equality or case-insensitive
 * substring tests. Date, time, datetime and numeric parse both sides and compare by order.
 * Location measures the distance in miles from a query point. Boolean compares parsed flags.
 * Unknown types, empty ordered or boolean values, and conditions with no matching case give false.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.utils.DistanceUtils;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.Calendar;

public class XMLDataWrapper {

    private static final String TAG = XMLDataWrapper.class.getName();

	/**
	 * The row value must not be null, since every branch calls a method on it; the filter's query
	 * values are read by the keys "single", "to", "location" and "distance".
	 */
	public static boolean rowWasPassedFilterItem(String rowFieldValue, WhereItem filterItem) {
		String fieldType = filterItem.getField().getFieldType();

		if (fieldType.equals("text") || fieldType.equals("address")){//these string fields have the same form of processing
			switch (filterItem.getCondition()) {
			case EQUALS:
				return rowFieldValue.equals(filterItem.getQueryVarValue("single"));
			case NOT_EQUALS:
				return !rowFieldValue.equals(filterItem.getQueryVarValue("single"));
			case CONTAINS:
				// Both sides are lowercased first, so a row value "Blue Shirt" contains the query
				// "shirt".
				return rowFieldValue.toLowerCase().contains(filterItem.getQueryVarValue("single").toLowerCase());
			case DOES_NOT_CONTAIN:
				return !rowFieldValue.toLowerCase().contains(filterItem.getQueryVarValue("single").toLowerCase());
            default:
                return false;
			}

		} else if (fieldType.equals("datetime")|| fieldType.equals("date")|| fieldType.equals("time") || fieldType.equals("numeric")) {
			// An empty row value never matches and is never handed to the number or date parsers.
			if (rowFieldValue.length() == 0) return false;

			double rowFieldValueDouble = -1;
			Calendar rowFieldValueCal = null;
			String singleDateTimeStr = null;

			if (filterItem.getField().getFieldType().equals("numeric")){
				// Double.parseDouble throws NumberFormatException on non-numeric text, and nothing
				// here catches it.
				rowFieldValueDouble = Double.parseDouble(rowFieldValue);
			}
			else {
				rowFieldValueCal = Utils.parceUTCDateTime(fieldType, rowFieldValue);
				// Null means the stored text could not be parsed for this type, so the row fails
				// the filter.
				if (rowFieldValueCal == null) return false;
				if (filterItem.getQueryVarValue("single") != null)
					singleDateTimeStr = filterItem.getQueryVarValue("single");
			}

			switch (filterItem.getCondition()) {
			case EQUALS:
				return fieldType.equals("numeric")?
						rowFieldValueDouble == Double.parseDouble(filterItem.getQueryVarValue("single")):
						rowFieldValueCal.equals(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));

			case NOT_EQUALS:
				return fieldType.equals("numeric")?
						rowFieldValueDouble != Double.parseDouble(filterItem.getQueryVarValue("single")):
						!rowFieldValueCal.equals(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));
			case LESS:
				return fieldType.equals("numeric")?
						rowFieldValueDouble < Double.parseDouble(filterItem.getQueryVarValue("single")):
						rowFieldValueCal.before(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));
				
			case GREATER:
				return fieldType.equals("numeric")?
						rowFieldValueDouble > Double.parseDouble(filterItem.getQueryVarValue("single")):
						rowFieldValueCal.after(Utils.parceUTCDateTime(fieldType, singleDateTimeStr));

			case LESS_OR_EQUAL:
				if (fieldType.equals("numeric")) {
					return rowFieldValueDouble <= Double.parseDouble(filterItem.getQueryVarValue("single"));
				}

				// Calendar has no before-or-equal test, so before and equals are combined against
				// one parsed value.
				Calendar toCompareCal = Utils.parceUTCDateTime(fieldType, singleDateTimeStr);
				return rowFieldValueCal.before(toCompareCal) || rowFieldValueCal.equals(toCompareCal);

			case GREATER_OR_EQUAL:
				if (fieldType.equals("numeric")) {
					return rowFieldValueDouble >= Double.parseDouble(filterItem.getQueryVarValue("single"));
				}

				toCompareCal = Utils.parceUTCDateTime(fieldType, singleDateTimeStr);
				return rowFieldValueCal.after(toCompareCal) || rowFieldValueCal.equals(toCompareCal);
				
			case RANGE:
				// Both bounds are inclusive: with single 10 and to 20, a row value of 20 passes
				// and 20.5 fails.
				if (fieldType.equals("numeric")) {
					double from = Double.parseDouble(filterItem.getQueryVarValue("single"));
					double to = Double.parseDouble(filterItem.getQueryVarValue("to"));
					return rowFieldValueDouble >= from && rowFieldValueDouble <= to;
				} else {
					// The lower bound is stored under "single". Both bounds are inclusive.
					Calendar toCal = Utils.parceUTCDateTime(fieldType, filterItem.getQueryVarValue("to"));
					Calendar fromCal = Utils.parceUTCDateTime(fieldType, filterItem.getQueryVarValue("single"));
					return (rowFieldValueCal.after(fromCal) || rowFieldValueCal.equals(fromCal)) && 
							(rowFieldValueCal.before(toCal) || rowFieldValueCal.equals(toCal));
				}
			}

		} else if (filterItem.getField().getFieldType().equals("location")) {
			SLocationValue rowFieldValueLoc = LocationUtils.parseLocation(rowFieldValue, "");
			SLocationValue toCompareLoc = LocationUtils.parseLocation(filterItem.getQueryVarValue("location"), ""); 
			
			if (rowFieldValueLoc == null) return false;
			if (toCompareLoc == null) return false;
			
			double distanceToCompare = Double.parseDouble(filterItem.getQueryVarValue("distance"));
			
			double dist = DistanceUtils.calcDistance(rowFieldValueLoc.getLatitude(), rowFieldValueLoc.getLongitude(), 
					toCompareLoc.getLatitude(), toCompareLoc.getLongitude());
			// The distance is converted from kilometres, so the query "distance" is read as miles.
			dist = DistanceUtils.km2mi(dist);
			// Any condition other than WITHIN_X_MILES means "at least this far". A row exactly at
			// the limit passes both conditions.
			if (filterItem.getCondition().equals(AdvancedSearchCondition.WITHIN_X_MILES)) {
				return dist <= distanceToCompare;
			} else {
				return dist >= distanceToCompare;
			}
		} else if (filterItem.getField().getFieldType().equals("boolean")) {
			if (rowFieldValue.length() == 0) return false;

			// Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
			// "yes" counts as false.
			Boolean rowFieldValueBool = Boolean.parseBoolean(rowFieldValue);
			Boolean queryBoolVal = Boolean.parseBoolean(filterItem.getQueryVarValue("single"));
			
			switch (filterItem.getCondition()) {
			case EQUALS:
				return rowFieldValueBool.equals(queryBoolVal);
			case NOT_EQUALS:
				return !rowFieldValueBool.equals(queryBoolVal);
            default:
                return false;
			}
		}

		// Unknown field types land here, and so do ordered-type conditions that have no case
		// above.
		return false;
	}

}
