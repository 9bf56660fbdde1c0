// Stand-in for the PayPal Mobile Payments Library PayPalInvoiceData: the invoice lines with shipping and tax.
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PayPalInvoiceData {
    private final ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();
    private BigDecimal shipping;
    private BigDecimal tax;

    public void add(PayPalInvoiceItem item) {
        invoiceItems.add(item);
    }

    public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setShipping(BigDecimal shipping) {
        this.shipping = shipping;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }
}
