package com.obvarel.usa_shopping_global_shipping.ui.view;

/**
 * A code offered by the server to a QR scanner: its content (the text the code encodes) and the
 * tag shown in the list.
 */
public class QRCode {
	private String content;
	private String tag;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
