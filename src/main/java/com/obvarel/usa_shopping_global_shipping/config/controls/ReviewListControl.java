/*
 * Declares no members, so it behaves as SnappiiButton with its default constructor.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class ReviewListControl extends SnappiiButton {
}
