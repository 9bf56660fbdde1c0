/*
 * A SnappiiButton subtype made only by copying an existing button.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class ForgotPasswordButton extends SnappiiButton {
    public ForgotPasswordButton(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }
}
