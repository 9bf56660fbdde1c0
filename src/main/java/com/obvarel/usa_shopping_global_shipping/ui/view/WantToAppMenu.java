/*
 * Implemented by types that supply a list of CustomMenuItem entries for a menu.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.ui.CustomMenuItem;

import java.util.List;

public interface WantToAppMenu
{
    public List<CustomMenuItem> getCustomMenuItem();
}
