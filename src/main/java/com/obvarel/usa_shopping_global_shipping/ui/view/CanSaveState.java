/*
 * Contract for views that save their state into a StateBundle and restore it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

interface CanSaveState {
    void saveState(final StateBundle stateBundle);
    void restoreState(final StateBundle stateBundle);
}
