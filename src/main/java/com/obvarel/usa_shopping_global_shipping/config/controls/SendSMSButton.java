/*
 * Holds SMS settings: a phone number and message text, each paired with a field id, all starting
 * as empty strings so getters return null only if null is set.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class SendSMSButton extends SnappiiButton {
    private static final String TAG = SendSMSButton.class.getName();

    private String phoneNumber       = "";
    private String phoneFieldId      = "";
    private String messageText       = "";
    private String messageTextFieldId = "";

    /**
     * Copies only base settings; the four SMS strings start empty on the new button.
     */
    public SendSMSButton(SnappiiButton button){
        super(button);
    }

    public String getPhoneNumber(){
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneFieldId(){
        return this.phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId){
        this.phoneFieldId = phoneFieldId;
    }

    public String getMessageText(){
        return this.messageText;
    }

    public void setMessageText(String messageText){
        this.messageText = messageText;
    }

    public String getMessageTextFieldId(){
        return this.messageTextFieldId;
    }

    public void setMessageTextFieldId(String messageTextFieldId){
        this.messageTextFieldId = messageTextFieldId;
    }
}
