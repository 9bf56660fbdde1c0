/*
 * One no-argument callback telling an implementer to recalculate form filling.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

public interface FormPercentFillingListener{
    public void calculateFilling();
}
