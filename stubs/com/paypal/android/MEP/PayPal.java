// Stand-in for the PayPal Mobile Payments Library PayPal: keeps the settings the app makes; checkout starts PayPalActivity, which never takes a payment (it ends cancelled).
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public final class PayPal {
    public static final int ENV_SANDBOX = 0;
    public static final int ENV_LIVE = 1;

    private static PayPal instance;

    private final String appId;
    private final int environment;
    private String language;
    private boolean shippingEnabled;
    private boolean dynamicAmountCalculationEnabled;

    private PayPal(String appId, int environment) {
        this.appId = appId;
        this.environment = environment;
    }

    public static PayPal initWithAppID(Context context, String appId, int environment) {
        instance = new PayPal(appId, environment);
        return instance;
    }

    public static PayPal getInstance() {
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public boolean getShippingEnabled() {
        return shippingEnabled;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        this.dynamicAmountCalculationEnabled = enabled;
    }

    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        return new CheckoutButton(context);
    }

    public Intent checkout(PayPalPayment payment, Context context) {
        return checkout(payment, context, null, null);
    }

    /** The delegate travels in the intent, so it must be Serializable (the app's is). */
    public Intent checkout(PayPalPayment payment, Context context, PaymentAdjuster adjuster, PayPalResultDelegate delegate) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra(PayPalActivity.EXTRA_RESULT_DELEGATE, (Serializable) delegate);
        return intent;
    }
}
