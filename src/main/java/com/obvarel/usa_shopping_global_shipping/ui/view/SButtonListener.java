/*
 * Callback handed the SView that was clicked, returning a boolean result.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

public interface SButtonListener {
    public  boolean onSButtonClick(SView sButton);
}
