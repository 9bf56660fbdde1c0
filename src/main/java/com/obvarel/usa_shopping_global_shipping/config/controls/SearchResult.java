/*
 * Has no members; SearchButton declares an array field of this type.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class SearchResult {
}
