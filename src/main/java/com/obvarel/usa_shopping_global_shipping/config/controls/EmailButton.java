/*
 * Settings for an email button: an email address and message text, plus two field ids, one for the
 * email and one for the email text. All four start as empty strings rather than null.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class EmailButton extends SnappiiButton {

    private String emailFieldId = "";
    private String emailText = "";
    private String emailTextFieldId = "";
    private String emailAddress = "";

    public EmailButton(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }

    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public String getEmailTextFieldId() {
        return emailTextFieldId;
    }

    public void setEmailTextFieldId(String emailTextFieldId) {
        this.emailTextFieldId = emailTextFieldId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }
}
