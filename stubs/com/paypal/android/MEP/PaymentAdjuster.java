// Stand-in for the PayPal Mobile Payments Library PaymentAdjuster: lets the app set shipping and tax per receiver for an address.
package com.paypal.android.MEP;

import java.util.Vector;

public interface PaymentAdjuster {
    Vector<MEPReceiverAmounts> adjustAmountsAdvanced(MEPAddress address, String currency, Vector<MEPReceiverAmounts> receivers);
}
