/*
 * SnappiiButton subclass storing a QR code image URL and QR code content, both empty strings until
 * set and read back through plain getters.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class QRCodeButton extends SnappiiButton {
	@SuppressWarnings("unused")
	private static final String TAG = QRCodeButton.class.getName();
	/**
	 * Both values are stored exactly as given, with no validation or encoding in this class.
	 */
	private String qrCodeImageUrl = "";
	private String qrCodeContent = "";

	public QRCodeButton(SnappiiButton sb) {
		super(sb);
	}

	public void setQrCodeImageUrl(String qrCodeImageUrl) {
		this.qrCodeImageUrl = qrCodeImageUrl;
	}

	public String getQrCodeImageUrl() {
		return qrCodeImageUrl;
	}
	
	public void setQrCodeContent(String qrCodeContent) {
		this.qrCodeContent = qrCodeContent;
	}
	
	public String getQrCodeContent() {
		return qrCodeContent;
	}

}
