package com.obvarel.usa_shopping_global_shipping.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An options-menu entry supplied by a view: its title, icon and action. An entry with a non-empty
 * subMenu becomes a holder of those entries instead.
 */
public class CustomMenuItem {

    public String title;

    public Drawable icon;

    public Runnable action;

    public List<CustomMenuItem> subMenu = new ArrayList<>();
}
