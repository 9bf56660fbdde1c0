/*
 * Holds one tax rule as three strings: country code, state and tax rate. GetFromJson builds it
 * from a JSON object, and all fields start as empty strings rather than null.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonObject;

public class TaxElement {

    private String countryCode = "";
    private String state = "";
    private String taxRate = "";

    public void setCountryCode(String countryCode){
        this.countryCode = countryCode;
    }

    public String getCountryCode(){
        return this.countryCode;
    }

    public void setState(String state){
        this.state = state;
    }

    public String getState(){
        return this.state;
    }

    public void setTaxRate(String taxRate){
        this.taxRate = taxRate;
    }

    public String getTaxRate(){
        return this.taxRate;
    }

    /**
     * All three keys must be present, because a missing key makes get return null and the
     * following getAsString call throw. The rate is stored as text, so "8.25" stays the string
     * "8.25".
     */
    public static TaxElement GetFromJson(JsonObject jsonObject){
        TaxElement taxElement = new TaxElement();
        taxElement.setCountryCode(jsonObject.get("countryCode").getAsString());
        taxElement.setState(jsonObject.get("state").getAsString());
        taxElement.setTaxRate(jsonObject.get("taxRate").getAsString());
        return taxElement;
    }

}
