/*
 * SnappiiButton subclass with the same general-mode, operation name and consumer id settings and
 * defaults as LoginButton, built either from another SnappiiButton or from a bare control id.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class LogoutButton extends SnappiiButton {
	private boolean generalMode = true;
	private String operationName = "";
	private int consumerId = -1;
	
	public LogoutButton(SnappiiButton sb) {
		super(sb);
	}
	
	public LogoutButton(String controlId) {
		setControlId(controlId);
	}

	public void setGeneralMode(boolean generalMode) {
		this.generalMode = generalMode;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public void setConsumerId(int consumerId) {
		this.consumerId = consumerId;
	}

}
