/*
 * Implemented by anything that can be told to refresh itself.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

public interface Refreshable {
	void refresh();
}
