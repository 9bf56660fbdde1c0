// Stand-in for the PayPal Mobile Payments Library MEPReceiverAmounts: a receiver's amounts, adjusted by a PaymentAdjuster.
package com.paypal.android.MEP;

public class MEPReceiverAmounts {
    public MEPAmounts amounts;

    public MEPReceiverAmounts(MEPAmounts amounts) {
        this.amounts = amounts;
    }
}
