// Stand-in for the PayPal Mobile Payments Library PayPalPayment: the payment the app asks for (recipient, currency, subtotal, invoice).
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
    private int paymentType;
    private String currencyType;
    private String recipient;
    private String merchantName;
    private String customID;
    private String description;
    private String ipnUrl;
    private BigDecimal subtotal;
    private PayPalInvoiceData invoiceData;

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIpnUrl(String ipnUrl) {
        this.ipnUrl = ipnUrl;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        this.invoiceData = invoiceData;
    }

    public PayPalInvoiceData getInvoiceData() {
        return invoiceData;
    }
}
