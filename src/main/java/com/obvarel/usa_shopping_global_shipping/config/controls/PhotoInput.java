/*
 * FormInput subclass that reports its field id through HasFieldId and keeps an allow-memos flag;
 * the field id is null, not empty, until setFieldId runs.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class PhotoInput extends FormInput implements HasFieldId {
	private String fieldId;
	private boolean isAllowMemos;
	
	public PhotoInput(SnappiiButton sb) {
		super(sb);
	}
	
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	
	@Override
	public String getFieldId() {
		return fieldId;
	}

	public boolean isAllowMemos() {
		return isAllowMemos;
	}

	public void setAllowMemos(boolean isAllowMemos) {
		this.isAllowMemos = isAllowMemos;
	}

}
