// Stand-in for the PayPal Mobile Payments Library MEPAmounts: one receiver's payment amount with the shipping and tax set on it.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class MEPAmounts {
    private final BigDecimal paymentAmount;
    private BigDecimal shipping;
    private BigDecimal tax;

    public MEPAmounts(BigDecimal paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public BigDecimal getPaymentAmount() {
        return paymentAmount;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }
}
