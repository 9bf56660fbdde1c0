/*
 * Text control built from a SnappiiButton whose raw text is stored as given and expanded on each
 * read. getText runs the stored text through purchase-info replacement, then user-tag replacement
 * with the application's current user info, then device-tag replacement. getTitle and setTitle go
 * through getText and setText, so the title a caller sees is that same expanded text. The other
 * members hold display settings such as color, font sizes, alignment and a data source id.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseHelper;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class Label extends SnappiiButton implements HasFieldId {
	
	private String autoHeight = "NO";
	private String text = "";
	private int adjustsFontSizeToWidth;
	private int numberOfLines;
	private AppColor color;
	private double fontSize;
	private double minFontSize;
	private String textAlignment = "";
	private String verticalAlign = "";
    private String textVerticalAlignment = "";
	private String textFieldId = "";
	private boolean isForButton;
	/**
	 * Stays -1 until setDataSourceId is called.
	 */
	private int dataSourceId = -1;
	
	public Label(SnappiiButton sb) {
		super(sb);
		// Takes sb's frame explicitly after the super call, so the label ends up with that frame
		// whatever the SnappiiButton constructor itself copies.
		setFrame(sb.getFrame());
	}
	
	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public void setAdjustsFontSizeToWidth(int adjustsFontSizeToWidth) {
		this.adjustsFontSizeToWidth = adjustsFontSizeToWidth;
	}
	
	public void setAutoHeight(String autoHeight) {
		this.autoHeight = autoHeight;
	}

	public void setColor(AppColor color) {
		this.color = color;
	}
	
	public AppColor getColor() {
		return color;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	public double getFontSize() {
		return fontSize;
	}

	public void setMinFontSize(double minFontSize) {
		this.minFontSize = minFontSize;
	}
	
	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		// Works on a local copy, so the stored text keeps its tags and each later call expands
		// them again with the current purchase and user data.
		String labelText = text;
		labelText = PurchaseHelper.replacePurchasesInfo(labelText);
		// User tags are replaced first, and device tags are then replaced in that result.
		labelText = Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(labelText, SnappiiApplication.getInstance().getUserInfo()));
		return labelText;
	}

	public void setTextAlignment(String textAlignment) {
		this.textAlignment = textAlignment;
	}
	
	public String getTextAlignment() {
		return textAlignment;
	}

	public void setTextFieldId(String textFieldId) {
		this.textFieldId = textFieldId;
	}

	public String getTextFieldId() {
		return textFieldId;
	}

	@Override
	public String getFieldId() {
		return getTextFieldId();
	}
	
	public boolean isForButton() {
		return isForButton;
	}
	
	public void setForButton(boolean isForButton) {
		this.isForButton = isForButton;
	}
	
	/**
	 * Overridden so that reading the title yields the expanded label text rather than a separate
	 * title value.
	 */
	@Override
	public String getTitle() {
		return getText();
	}
	
	@Override
	public void setTitle(String title) {
		setText(title);
	}
	
	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}
	
}
