/*
 * Describes a text input in a form: its data type, placeholder, default value, scroll flag, target
 * field id and a send-data-copy flag. The field id and default value are exposed through
 * HasFieldId and HasDefaultValue.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.interfaces.HasDefaultValue;

public class TextInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {

	/**
	 * Starts as TEXT. The string fields start empty, not null, so reading them before any setter
	 * gives ""; scrollable and sendDataCopy start false.
	 */
	private DataType dataType = DataType.TEXT;
	private String placeHolder;
	private String defaultValue = "";
	private boolean scrollable;

	private String fieldId = "";
	private boolean sendDataCopy = false;

	public TextInput(SnappiiButton button) {
		super(button);
		// The placeholder is set to an empty string here so getPlaceHolder never returns null
		// unless a caller passes null to the setter.
		placeHolder = "";
	}
	
	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public String getFieldId() {
		return fieldId;
	}

	public boolean isSendDataCopy() {
		return sendDataCopy;
	}

	public void setSendDataCopy(boolean sendDataCopy) {
		this.sendDataCopy = sendDataCopy;
	}

}
