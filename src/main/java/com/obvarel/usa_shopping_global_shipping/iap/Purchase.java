package com.obvarel.usa_shopping_global_shipping.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned or just bought product, read from the store's purchase data. productId, purchaseTime
 * and purchaseState are required, so data without a state is rejected rather than read as bought.
 */
public class Purchase {
	/**
	 * Purchase states: 0 purchased, 1 canceled, 2 refunded.
	 */
	public static final int STATE_PURCHASED = 0;

	private final String itemType;
	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;

	Purchase(String itemType, String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		this.itemType = itemType;
		this.orderId = json.optString("orderId");
		this.sku = json.getString("productId");
		this.purchaseTime = json.getLong("purchaseTime");
		this.purchaseState = json.getInt("purchaseState");
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getSku() {
		return sku;
	}

	/**
	 * "inapp" or "subs".
	 */
	public String getItemType() {
		return itemType;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
