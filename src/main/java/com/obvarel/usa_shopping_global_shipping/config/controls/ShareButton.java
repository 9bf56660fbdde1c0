/*
 * Holds the mail fields a share button sends and two switches for how it shares. The fields start
 * empty or false and are set through setters. The options list is returned live, so whoever builds
 * the button adds options straight to it.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the form by mail with a fixed address, subject and message, optionally with a
 * screenshot. The share options list starts empty and is filled in place.
 */
public class ShareButton extends SnappiiButton {

    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    /**
     * Callers add options through getShareOptions; there is no setter, so the list object is never
     * replaced.
     */
    private List<String> shareOptions = new ArrayList<String>();
    /**
     * Both switches default to false: no screenshot, and sharing is not limited to the predefined
     * values.
     */
    private boolean attachScreenshot;
    private boolean sharePredefinedOnly;

    public ShareButton(SnappiiButton button) {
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getShareOptions() {
        return shareOptions;
    }

    public boolean isAttachScreenshot() {
        return attachScreenshot;
    }

    public void setAttachScreenshot(boolean attachScreenshot) {
        this.attachScreenshot = attachScreenshot;
    }

    public boolean isSharePredefinedOnly() {
        return sharePredefinedOnly;
    }

    public void setSharePredefinedOnly(boolean sharePredefinedOnly) {
        this.sharePredefinedOnly = sharePredefinedOnly;
    }
}
