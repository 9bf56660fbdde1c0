// Stand-in for the PayPal Mobile Payments Library checkout Activity: no payment service here, so every checkout ends unpaid (RESULT_CANCELED, onPaymentCanceled).
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {
    public static final String EXTRA_RESULT_DELEGATE = "com.paypal.android.RESULT_DELEGATE";
    public static final String STATUS_CANCELED = "CANCELED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_RESULT_DELEGATE);
        if (delegate != null) {
            delegate.onPaymentCanceled(STATUS_CANCELED);
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
