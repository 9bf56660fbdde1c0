/*
 * Adds nothing to SnappiiButton; built only by copying another button's base settings.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class SignupButton extends SnappiiButton {

    public SignupButton(SnappiiButton button){
        super(button);
    }
}
