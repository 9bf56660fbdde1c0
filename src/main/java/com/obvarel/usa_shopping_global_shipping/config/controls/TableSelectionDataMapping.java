/*
 * Extends DataMapping with a submit flag and a submit field id, which TableSelectionControl fills
 * from each entry's needSubmit and submitDataSourceField values.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class TableSelectionDataMapping extends DataMapping {
	private boolean isSubmit;
	private String submitFieldId;

	public boolean isSubmit() {
		return isSubmit;
	}

	public void setSubmit(boolean isSubmit) {
		this.isSubmit = isSubmit;
	}

	public String getSubmitFieldId() {
		return submitFieldId;
	}

	public void setSubmitFieldId(String submitFieldId) {
		this.submitFieldId = submitFieldId;
	}
}
