package com.obvarel.usa_shopping_global_shipping.iap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owned purchases whose signatures verified, and the store's details (title, price) of the
 * queried products, by product id.
 */
public class PurchasesInfo {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, String> titles = new HashMap<String, String>();
	private final Map<String, String> prices = new HashMap<String, String>();

	/**
	 * Null when the product is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(String skuDetails) throws JSONException {
		JSONObject json = new JSONObject(skuDetails);
		String sku = json.getString("productId");
		titles.put(sku, json.getString("title"));
		prices.put(sku, json.getString("price"));
	}

	String getTitle(String sku) {
		return titles.get(sku);
	}

	String getPrice(String sku) {
		return prices.get(sku);
	}
}
