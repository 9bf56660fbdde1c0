/*
 * SnappiiButton subclass that adds a refer control id, null until set, and offers a no-argument
 * constructor besides the one taking another SnappiiButton.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class NavigationButton extends SnappiiButton {
	public static final String TAG = NavigationButton.class.getSimpleName();

    private String referControlId;

	public NavigationButton() {
		super();
	}

	public NavigationButton(SnappiiButton sb) {
		super(sb);
	}

    public String getReferControlId() {
        return referControlId;
    }

    public void setReferControlId(String referControlId) {
        this.referControlId = referControlId;
    }
}
