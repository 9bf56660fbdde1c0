/*
 * Lets the PayPal library recompute shipping and tax once the buyer's address is known. For each
 * receiver it fills in shipping from the country code and tax from the country and state. Utils
 * derives both from that receiver's payment amount, which is passed as a decimal string.
 */
package com.obvarel.usa_shopping_global_shipping.paypal;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.paypal.android.MEP.MEPAddress;
import com.paypal.android.MEP.MEPReceiverAmounts;
import com.paypal.android.MEP.PaymentAdjuster;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class UserPaymentAjuster implements PaymentAdjuster, Serializable {
	private static final String TAG = UserPaymentAjuster.class.getName();

	@Override
	public Vector<MEPReceiverAmounts> adjustAmountsAdvanced(MEPAddress address, String currency, Vector<MEPReceiverAmounts> receivers) {
		try {
			String countryCode = address.getCountrycode();
			String state = address.getState();
			
			// The receiver objects are changed in place and then collected in this new vector in
			// their original order. If anything throws, the error is logged and null is returned.
			Vector<MEPReceiverAmounts> dataToReturn = new Vector<MEPReceiverAmounts>();

			for (int i = 0; i < receivers.size(); i++) {
				MEPReceiverAmounts receiver = receivers.get(i);
				receiver.amounts.setShipping(new BigDecimal(Utils.getShipingTax(countryCode, receiver.amounts.getPaymentAmount().toString())));
				receiver.amounts.setTax(new BigDecimal(Utils.getTax(countryCode, state, receiver.amounts.getPaymentAmount().toString())));
				dataToReturn.add(receiver);
			}

			return dataToReturn;
		}
		catch (Exception ex) {
			Log.e(TAG, "On adjustAmountsAdvanced", ex);
		}
		
		return null;
	}	
}
