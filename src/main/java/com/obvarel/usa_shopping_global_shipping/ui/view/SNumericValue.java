/*
 * Holds a numeric form value parsed from text, with an empty flag that decides whether it prints.
 * setTextValue parses US-formatted text and resets to 0.0, marked empty, on blank or unparseable
 * input. toString, and so getTextValue, renders through FormulasEngine.numberToString and gives an
 * empty string for empty values.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.formulas.FormulasEngine;

import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SNumericValue extends SValue {
    // ------------------------------------------------------------------------
    //  Constants
    // ------------------------------------------------------------------------

    public static final String TAG = SNumericValue.class.getSimpleName();

	// ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------

    private Double value;

    // ------------------------------------------------------------------------
    //  Implementation
    // ------------------------------------------------------------------------

    protected final void copyTo(SNumericValue target) {
        super.copyTo(target);
        target.value = value;
    }

    public SNumericValue() {
        // Uses an empty control ID; value stays null until set or copied, which toString shows as
        // an empty string.
        this("");
    }

    public SNumericValue(String controlId) {
        super(controlId);
    }
	
	@Override
	public String getTextValue() {
		return this.toString();
	}
	
	@Override
	public void setTextValue(String value) {
        try {
            if(StringUtils.isEmpty(value)) {
                this.value = 0.0;
                this.setEmpty(true);
            } else {
                // The US locale makes '.' the decimal point and ',' the grouping mark, so
                // "1,234.5" parses to 1234.5 on any device; parse reads only a leading number, so
                // "12abc" yields 12.
                DecimalFormat nf = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

                this.value = nf.parse(value).doubleValue();
                this.setEmpty(false);
            }
        } catch (Exception e){
            // Reached for ParseException, e.g. "abc", and resets the value the same way as blank
            // input.
            Log.e(TAG, e.getMessage(), e);
            this.value = 0.0;
            this.setEmpty(true);
        }
	}

    @Override
    public SNumericValue clone(String controlId) {
        // Copies the value and parent state, then assigns the new control ID.
        final SNumericValue cloned = new SNumericValue();

        copyTo(cloned);

        cloned.setControlId(controlId);

        return cloned;
    }

	@Override
	public String toString() {
		return this.value !=null && !this.isEmpty() ? FormulasEngine.numberToString(this.value) : "";
	}
}
