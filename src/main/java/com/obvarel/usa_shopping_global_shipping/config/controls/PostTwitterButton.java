package com.obvarel.usa_shopping_global_shipping.config.controls;

/**
 * Posts a fixed text to Twitter. The text field id is kept from the config; the post uses the fixed
 * text.
 */
public class PostTwitterButton extends SnappiiButton {

    private String postText = "";
    private String textFieldId = "";

    public PostTwitterButton(SnappiiButton button) {
        super(button);
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public void setTextFieldId(String textFieldId) {
        this.textFieldId = textFieldId;
    }
}
