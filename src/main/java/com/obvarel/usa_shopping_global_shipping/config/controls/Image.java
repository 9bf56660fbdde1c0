/*
 * SnappiiButton subclass that holds an image field id and a keep-original-ratio flag, and meets
 * HasFieldId by returning the image field id.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class Image extends SnappiiButton implements HasFieldId {

	/**
	 * Empty by default, so getFieldId returns an empty string, not null, until a value is set.
	 */
	private String imageFieldId = "";
	private boolean keepOriginalRatio = false;
	
	public Image(SnappiiButton sb) {
		super(sb);
	}

	public void setImageFieldId(String imageFieldId) {
		this.imageFieldId = imageFieldId;
	}

	public String getImageFieldId() {
		return imageFieldId;
	}

	@Override
	public String getFieldId() {
		return getImageFieldId();
	}

	public boolean isKeepOriginalRatio() {
		return keepOriginalRatio;
	}

	public void setKeepOriginalRatio(boolean keepOriginalRatio) {
		this.keepOriginalRatio = keepOriginalRatio;
	}

}
