/*
 * Contract for controls that report a field id through a single getter.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public interface HasFieldId {

	public String getFieldId();

}
