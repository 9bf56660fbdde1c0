/*
 * Callback with no arguments signalling that user input occurred.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

public interface UserInputListener {
	void onUserInput();
}
