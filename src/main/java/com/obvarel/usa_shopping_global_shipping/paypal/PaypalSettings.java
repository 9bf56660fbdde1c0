/*
 * Holds the merchant payment configuration that parseJson reads from JSON, together with optional
 * shipping and tax tables, and prices shipping and tax for an order. Amounts come in as decimal
 * strings and are parsed here. Inside the two pricing methods, any parse failure or null lookup is
 * logged and yields 0. The tables stay null unless the JSON contains them, and while a table is
 * null its pricing method returns 0.
 */
package com.obvarel.usa_shopping_global_shipping.paypal;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShippingElement;
import com.obvarel.usa_shopping_global_shipping.config.controls.TaxElement;

public class PaypalSettings {
	private static final String TAG = PaypalSettings.class.getName();

	public static String ENVIRONMENT_SANDBOX = "sandbox";
	public static String ENVIRONMENT_LIVE = "live";
	public static String SANDBOX_LIVE_ID = "YOUR_PAYPAL_SANDBOX_APP_ID";

	private String environment = "";
	private String liveAppId = "";
	private String merchantPaypalId = "";
	private String merchantName = "";
	private String merchantCustomId = "";
	private String ipnUrl = "";
	private String currency = "";

	private ShippingElement[] shippingTable = null;
	private TaxElement[] taxTable = null;
	
	public PaypalSettings() {}
	
	public void setEnvironment(String value) {
		environment = value;
	}
	
	public void setLiveAppId(String liveAppId) {
		this.liveAppId = liveAppId;
	}
	
	public String getLiveAppId() {
		return liveAppId;
	}

	public void setMerchantPaypalId(String merchantPaypalId) {
		this.merchantPaypalId = merchantPaypalId;
	}
	
	public String getMerchantPaypalId() {
		return merchantPaypalId;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	
	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantCustomId(String merchantCustomId) {
		this.merchantCustomId = merchantCustomId;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public void setShippingTable(ShippingElement[] table) {
		shippingTable = table;
	}
	
	public void setTaxTable(TaxElement[] table) {
		taxTable = table;
	}
	
	/**
	 * Returns the shipping price of the first entry whose country code equals countryCode and
	 * whose inclusive price range holds amount. Only if none matches does a second pass try
	 * entries with a null or empty country code. An empty begin or end bound counts as 0, so for
	 * amount "25" an entry with range 10 to 50 matches, while one with begin 10 and an empty end
	 * does not, because 25 is greater than 0.
	 */
	public double getShippingByCountryCode(String countryCode, String amount) {
		try {
			if (shippingTable != null) {
				double m = Double.parseDouble(amount);

				for (ShippingElement s : shippingTable) {
					double minPrice = 0;
					double maxPrice = 0;
					if (s.getBeginPriceRange().length() > 0) {
						minPrice = Double.parseDouble(s.getBeginPriceRange());
					}
					if (s.getEndPriceRange().length() > 0) {
						maxPrice = Double.parseDouble(s.getEndPriceRange());
					}
					if (countryCode.equals(s.getCountryCode())) {
						if (m >= minPrice && m <= maxPrice) {
							return Double.parseDouble(s.getShippingPrice());
						}
					}
				}
				
				// Fall back to entries without a country code
				for (ShippingElement s : shippingTable) {
					double minPrice = 0;
					double maxPrice = 0;
					if (s.getBeginPriceRange().length() > 0) {
						minPrice = Double.parseDouble(s.getBeginPriceRange());
					}
					if (s.getEndPriceRange().length() > 0) {
						maxPrice = Double.parseDouble(s.getEndPriceRange());
					}
					String cc = s.getCountryCode();
					if (cc == null || cc.length() == 0) {
						if (m >= minPrice && m <= maxPrice) {
							return Double.parseDouble(s.getShippingPrice());
						}
					}
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "On shipping. Country code: " + countryCode + ", amount: " + amount, ex);
		}
		
		return 0;
	}
	
	/**
	 * Finds the first entry that matches both country and state and returns amount times its
	 * percentage rate: for rate "8.25" and amount "200" the result is 200 * 0.0825 = 16.5. No
	 * match, a null table or a parse failure gives 0.0.
	 */
	public double getTaxByCountryCode(String countryCode, String stateCode, String amount) {
		try {
			if (taxTable != null) {
				for (TaxElement t : taxTable) {
					if (
						countryCode.equals(t.getCountryCode()) &&
						stateCode.equals(t.getState())
					) {
						double r = Double.parseDouble(t.getTaxRate()) / 100;
						double parsedAmount = Double.parseDouble(amount);
						return parsedAmount * r;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "On tax. CC: " + countryCode + ", SC: " + stateCode + ", a: " + amount, ex);
		}
		
		return 0.0;
	}

	/**
	 * Each of the seven scalar keys must be present, because a missing key makes get return null
	 * and the call throws, and this method catches nothing. The two tables are optional and are
	 * built element by element through the element classes' GetFromJson.
	 */
	public static PaypalSettings parseJson(JsonObject json) {
		PaypalSettings set = new PaypalSettings();
		set.setCurrency(json.get("currency").getAsString());
		set.setEnvironment(json.get("environment").getAsString());
		set.setIpnUrl(json.get("ipnUrl").getAsString());
		set.setLiveAppId(json.get("liveAppId").getAsString());
		set.setMerchantCustomId(json.get("merchantCustomId").getAsString());
		set.setMerchantName(json.get("merchantName").getAsString());
		set.setMerchantPaypalId(json.get("merchantPaypalId").getAsString());

		if (json.get("shippingTable") != null) {
			JsonArray jsonShippingTable = json.get("shippingTable").getAsJsonArray();
			ShippingElement[] jsonShippingList = new ShippingElement[jsonShippingTable.size()];

			for (int i = 0; i < jsonShippingTable.size(); i++) {
				JsonObject element = jsonShippingTable.get(i).getAsJsonObject();
				ShippingElement shipEl = ShippingElement.GetFromJson(element);
				jsonShippingList[i] = shipEl;
			}

			set.setShippingTable(jsonShippingList);
		}

		if (json.get("taxTable") != null) {
			JsonArray jsonTaxTable = json.get("taxTable").getAsJsonArray();
			TaxElement[] jsonTaxList = new TaxElement[jsonTaxTable.size()];

			for (int i = 0; i < jsonTaxTable.size(); i++) {
				JsonObject element = jsonTaxTable.get(i).getAsJsonObject();
				TaxElement taxEl = TaxElement.GetFromJson(element);
				jsonTaxList[i] = taxEl;
			}

			set.setTaxTable(jsonTaxList);
		}

		return set;
	}
	
	/**
	 * Compares against "sandbox" exactly, so any other environment value, including the default
	 * empty string, returns false.
	 */
	public boolean isSandbox() {
		return environment.equals(ENVIRONMENT_SANDBOX);
	}
}
