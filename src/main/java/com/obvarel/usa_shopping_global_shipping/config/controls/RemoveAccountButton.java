/*
 * Adds nothing to SnappiiButton; either start empty or copy another button's base settings.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class RemoveAccountButton extends SnappiiButton {

    public RemoveAccountButton(){}
    public RemoveAccountButton(SnappiiButton button){
        super(button);
    }
}
