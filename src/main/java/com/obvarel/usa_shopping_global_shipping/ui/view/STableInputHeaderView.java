package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obvarel.usa_shopping_global_shipping.R;

/**
 * Header row of a table input, tapped to add a row. While the table is required and still empty
 * it gets the error frame that required text fields use.
 */
public class STableInputHeaderView extends FrameLayout {

    public STableInputHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRequired(false);
    }

    public void setRequired(boolean required) {
        setBackgroundResource(required ? R.drawable.form_error : R.drawable.form_normal);
    }
}
