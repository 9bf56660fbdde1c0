/*
 * Adds nothing to SnappiiButton beyond a constructor that sets the control id.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class ScannerDetailControl extends SnappiiButton{

    public ScannerDetailControl(String controlId) {
        setControlId(controlId);
    }
}
