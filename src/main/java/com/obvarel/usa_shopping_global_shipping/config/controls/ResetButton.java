/*
 * Adds nothing to SnappiiButton; built only by copying another button's base settings.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class ResetButton extends SnappiiButton {

    public ResetButton(SnappiiButton button){
        super(button);
    }

}
