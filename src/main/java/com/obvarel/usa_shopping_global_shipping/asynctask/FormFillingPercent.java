/*
 * Computes, in the background, what percentage of a form's required inputs are filled and writes
 * it as text into a TextView. Only buttons that are FormInput instances marked required count, and
 * only when their SValue, looked up by control id, is enabled. Of those, the non-empty ones count
 * as filled, and onPostExecute shows the integer result followed by a percent sign.
 */
package com.obvarel.usa_shopping_global_shipping.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.List;

public class FormFillingPercent extends AsyncTask<String, Void, Integer> {

    private List<SnappiiButton> buttons;
    private TextView percentView;
    private SFormValue formValue;

    public FormFillingPercent(List<SnappiiButton> buttons, SFormValue value, TextView percentView) {
        super();
        this.buttons = buttons;
        this.percentView = percentView;
        this.formValue = value;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        int requiredFormElementsCount = 0;
        int fillingFormElementsCount = 0;
        for (SnappiiButton button : buttons) {
            if (button instanceof FormInput) {
                FormInput elem = (FormInput) button;
                if (elem != null && elem.isRequired()) {
                    // The value container is looked up by the button's control id, so every
                    // required input is expected to have an entry in formValue.
                    SValue valueContainer = formValue.getValueByControlId(button.getControlId());
                    // only enabled elements
                    if (valueContainer.isEnabled()) {
                        requiredFormElementsCount++;
                        // only non-empty elements
                        if (!valueContainer.isEmpty()) {
                            fillingFormElementsCount++;
                        }
                    }
                }
            }
        }
        Integer percents = 0;
        try {
            // When no enabled required inputs exist, the form counts as complete rather than
            // dividing by zero.
            if (requiredFormElementsCount == 0) {
                percents = 100;
            } else {
                // Integer division rounds down. For example, 2 filled out of 3 required gives 200
                // / 3 = 66.
                percents = (fillingFormElementsCount * 100) / requiredFormElementsCount;
            }
        } catch (ArithmeticException ex){
            percents = 0;
        }
        return percents;
    }

    @Override
    protected void onPostExecute(Integer res) {
        super.onPostExecute(res);
        if (percentView != null) {
            // A null view is allowed, and the result is then discarded.
            percentView.setText(res + "%");
        }
    }
}
