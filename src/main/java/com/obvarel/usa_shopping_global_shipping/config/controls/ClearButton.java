/*
 * A SnappiiButton subtype with no extra state; both constructors only delegate to the parent.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class ClearButton extends SnappiiButton {

    public ClearButton(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }

    public ClearButton() {
        super();
    }
}
