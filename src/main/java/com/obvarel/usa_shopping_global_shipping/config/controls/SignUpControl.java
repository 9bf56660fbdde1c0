/*
 * Adds nothing to LoginControl; both constructors pass straight through to it.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class SignUpControl extends LoginControl{
    public SignUpControl(){}
    public SignUpControl(SnappiiButton button){super(button);}
}
