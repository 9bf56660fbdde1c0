package com.obvarel.usa_shopping_global_shipping.config;

/**
 * Key names of control objects in the config.
 */
public class ControlProperty {
    public static final String CONTROLS = "controls";
}
