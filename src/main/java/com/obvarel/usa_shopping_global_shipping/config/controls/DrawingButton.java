/*
 * A SnappiiButton built from the no-argument parent constructor and then given the supplied
 * control id; it adds no state.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class DrawingButton extends SnappiiButton {
    private static final String TAG = DrawingButton.class.getName();

    public DrawingButton(String uniqueControlID) {
        super();
        setControlId(uniqueControlID);
    }
}
