/*
 * Payment button settings built from a SnappiiButton: a button size, a description, the item's id,
 * name, price and description as strings, and flags for shipping, tax and editing the amount.
 * Every string starts empty and every flag starts false. toString joins the description, the
 * shipping and tax flags and the item fields into one readable line, leaving out the button size
 * and the edit-amount flag.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

/**
 * Payment button control
 */
public class PayPalButton extends SnappiiButton {
	private static final String TAG = PayPalButton.class.getName();
	private String paypalButtonSize = "";
	private String description = "";
	private String itemId = "";
	private String itemName = "";
	/**
	 * Kept as text, so no number parsing or rounding happens here; a price such as "9.99" is
	 * stored exactly as given.
	 */
	private String itemPrice = "";
	private String itemDescription = "";
	private boolean enableShipping;
	private boolean enableTax;
	private boolean editAmount;

	public PayPalButton(SnappiiButton sb) {
		super(sb);
	}

	public void setPaypalButtonSize(String paypalButtonSize) {
		this.paypalButtonSize = paypalButtonSize;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public String getItemId() {
		return itemId;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemPrice(String itemPrice) {
		this.itemPrice = itemPrice;
	}

	public String getItemPrice() {
		return itemPrice;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public boolean isEnableShipping() {
		return enableShipping;
	}

	public void setEnableShipping(boolean enableShipping) {
		this.enableShipping = enableShipping;
	}

	public boolean isEnableTax() {
		return enableTax;
	}

	public void setEnableTax(boolean enableTax) {
		this.enableTax = enableTax;
	}

	@Override
	public String toString() {
		// Any null set through a setter prints as "null", since string concatenation converts it.
		return "Description: " + getDescription() + ", enableShipping: " + isEnableShipping() + ", enableTax: " + isEnableTax() + ", itemDescription: " + getItemDescription() + ", itemId: " + getItemId() + ", itemName: " + getItemName() + ", itemPrice: " + getItemPrice();
	}

	public boolean isEditAmount() {
		return editAmount;
	}

	public void setEditAmount(boolean editAmount) {
		this.editAmount = editAmount;
	}
	
}
