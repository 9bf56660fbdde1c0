/*
 * Callback told that something was invalidated, with an untyped Object value.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

public interface InvalidateListener {
    void invalidated(Object value);
}
