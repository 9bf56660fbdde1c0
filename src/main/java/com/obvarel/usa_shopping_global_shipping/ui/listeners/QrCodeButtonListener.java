/*
 * Opens a detail form for a QR code button. The constructor reads the control id and QR content
 * from the QRCodeButton config once. execute builds a value addressed to the fixed QR detail
 * control and wraps it in a form value for the button's control id. It then pushes that form
 * through the application's form manager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.QRCodeButton;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SScannerDetailValue;

public class QrCodeButtonListener implements Executor {

	
	Context context = null;
	private String controlId  = "";
	private String qrCodeImageUrl = "";
	private String qrCodeContent = "";
	
	public QrCodeButtonListener(Context context, QRCodeButton button)  {
		this.context = context;
		this.controlId = button.getControlId();
		this.qrCodeImageUrl = button.getQrCodeImageUrl();
		this.qrCodeContent = button.getQrCodeContent();
	}
	
	
	@Override
	public void execute() {
		SScannerDetailValue sScannerDetailValue = new SScannerDetailValue();
		// The detail value always targets Config.ADDITIONAL_CONTROL_QR_CODE_DETAIL, whichever
		// button created it. Only the content and the outer form id change.
		sScannerDetailValue.setControlId(Config.ADDITIONAL_CONTROL_QR_CODE_DETAIL);
		sScannerDetailValue.setContent(qrCodeContent);
		sScannerDetailValue.setNotShowActions(false);
		
		
		SFormValue sFormValue = new SFormValue(controlId);
		sFormValue.addControlValue(sScannerDetailValue);
 
		SnappiiApplication.getFormManager().pushForm(sFormValue);
	}

}
