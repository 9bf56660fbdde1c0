/*
 * Contract for a host whose custom menu entries can be cleared in full or extended with a list of
 * CustomMenuItem.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import com.obvarel.usa_shopping_global_shipping.ui.CustomMenuItem;

import java.util.List;

public interface AppMenuProvider {
	public void clearAllCustomMenuItems();
    public void addCustomMenuItems(List<CustomMenuItem> items);
}
