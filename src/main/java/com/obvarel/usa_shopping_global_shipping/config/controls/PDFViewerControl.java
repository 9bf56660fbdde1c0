/*
 * SnappiiButton subclass holding a URL, a field id reported through HasFieldId, and a second icon
 * string, built either from another SnappiiButton or from a bare control id.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class PDFViewerControl extends SnappiiButton implements HasFieldId {
	@SuppressWarnings("unused")
	private static final String TAG = PDFViewerControl.class.getName();
	/**
	 * The two type strings the class defines, one for the view form and one for the button form.
	 */
	public static String PDFVIEWER_TYPE_VIEW = "view";
	public static String PDFVIEWER_TYPE_BUTTON = "button";
	private String url = "";
	private String fieldId = "";
	private String icon2 = "";

	public PDFViewerControl(SnappiiButton sb) {
		super(sb);
	}
	
	public PDFViewerControl(String controlId) {
		setControlId(controlId);
	}

	@Override
	public String getFieldId() {
		return fieldId;
	}
	
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setIcon2(String icon2) {
		this.icon2 = icon2;
	}

}
