// Stand-in for the PayPal Mobile Payments Library MEPAddress: the buyer's country code and state handed to a PaymentAdjuster.
package com.paypal.android.MEP;

public class MEPAddress {
    private final String countrycode;
    private final String state;

    public MEPAddress(String countrycode, String state) {
        this.countrycode = countrycode;
        this.state = state;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public String getState() {
        return state;
    }
}
