package com.obvarel.usa_shopping_global_shipping.config.controls;

/**
 * Calls a fixed number, or the number in a field of the shown item. Both start as empty strings.
 */
public class CallButton extends SnappiiButton {

    private String phoneNumber = "";
    private String phoneFieldId = "";

    public CallButton(SnappiiButton button) {
        super(button);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }
}
