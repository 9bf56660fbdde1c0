/*
 * Shopping cart control with a description starting empty and a shipping flag that is false until
 * set; the constructor stores the id through setControlId.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class ShoppingCartButton extends SnappiiButton {

    private String description       = "";
    private boolean enableShipping     ;

    public ShoppingCartButton(String controlId) {
        setControlId(controlId);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnableShipping() {
        return enableShipping;
    }

    public void setEnableShipping(boolean enableShipping) {
        this.enableShipping = enableShipping;
    }
}
