/*
 * A SnappiiButton subtype that only copies an existing button through the parent copy constructor.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class CustomButton extends SnappiiButton {

    public CustomButton(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }
}
