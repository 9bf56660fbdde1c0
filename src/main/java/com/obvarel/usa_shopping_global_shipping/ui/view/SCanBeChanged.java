/*
 * Implemented by views that report user edits to a UserInputListener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;

public interface SCanBeChanged {
    void setUserInputListener(UserInputListener userInputListener);
}
