/*
 * Four kinds of control: image button, text button, frame and full screen.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public enum ControlType {
    BUTTON_IMAGE, BUTTON_TEXT, FRAME, FULL_SCREEN
}
