/*
 * Implemented by objects that expose a distance as a double.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

public interface HasDistance {
    double getDistance();
}
