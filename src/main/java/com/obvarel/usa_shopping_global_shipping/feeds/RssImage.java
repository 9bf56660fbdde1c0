/*
 * Declares an empty type with no fields or methods.
 */
package com.obvarel.usa_shopping_global_shipping.feeds;

public class RssImage {
}
