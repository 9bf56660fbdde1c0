/*
 * Declares a single callback that reports an item dropped from one position to another.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop;

public interface DropListener {
    void onDrop(int from, int to);
}
