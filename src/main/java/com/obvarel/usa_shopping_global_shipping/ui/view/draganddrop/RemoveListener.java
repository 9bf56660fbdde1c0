/*
 * Declares no methods, so a class can implement it without adding any members.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop;

public interface RemoveListener {
}
