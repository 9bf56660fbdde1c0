package com.obvarel.usa_shopping_global_shipping.config.controls;

/**
 * Lets the user pick or take a photo and mails it to a fixed address with a fixed subject.
 */
public class EmailPhotoButton extends SnappiiButton {

    private String emailAddress = "";
    private String subject = "";

    public EmailPhotoButton(SnappiiButton button) {
        super(button);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
