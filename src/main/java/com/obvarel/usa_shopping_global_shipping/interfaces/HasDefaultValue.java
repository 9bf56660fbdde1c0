/*
 * Implemented by objects that report a default value as a string.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

public interface HasDefaultValue {
    String getDefaultValue();
}
