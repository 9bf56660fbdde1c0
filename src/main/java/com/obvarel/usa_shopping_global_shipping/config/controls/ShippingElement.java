/*
 * Holds one shipping rule, meaning country, type, price range bounds and price, all kept as
 * strings, and builds it from a JSON object through GetFromJson.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonObject;

public class ShippingElement {
    private String countryCode        = "";
    private String shippingType       = "";
    /**
     * Range bounds stay strings; nothing in this class compares or orders them.
     */
    private String beginPriceRange    = "";
    private String endPriceRange      = "";
    private String shippingPrice      = "";

    public void setCountryCode(String countryCode){
        this.countryCode = countryCode;
    }

    public String getCountryCode(){
        return this.countryCode;
    }

    public void setShippingType(String shippingType){
        this.shippingType = shippingType;
    }

    public void setBeginPriceRange(String beginPriceRange){
        this.beginPriceRange = beginPriceRange;
    }

    public String getBeginPriceRange(){
        return this.beginPriceRange;
    }

    public void setEndPriceRange(String endPriceRange){
        this.endPriceRange = endPriceRange;
    }

    public String getEndPriceRange(){
        return this.endPriceRange;
    }

    public void setShippingPrice(String shippingPrice){
        this.shippingPrice = shippingPrice;
    }

    public String getShippingPrice(){
        return this.shippingPrice;
    }

    /**
     * Needs all five keys: a missing one makes json.get return null and the call throw, and a JSON
     * null value throws from getAsString. Numbers are not parsed; a value of 10.5 is stored as the
     * text "10.5".
     */
    public static ShippingElement GetFromJson(final JsonObject json){
        // convert json data to shipping element
        ShippingElement ship = new ShippingElement();
        ship.setBeginPriceRange(json.get("beginPriceRange").getAsString());
        ship.setCountryCode(json.get("countryCode").getAsString());
        ship.setEndPriceRange(json.get("endPriceRange").getAsString());
        ship.setShippingPrice(json.get("shippingPrice").getAsString());
        ship.setShippingType(json.get("shippingType").getAsString());
        return ship;
    }
}
