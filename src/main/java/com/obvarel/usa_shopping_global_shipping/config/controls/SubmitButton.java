/*
 * Submit control settings: general mode starts true, the validation-skipping and message flags
 * start false and the custom command is null.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class SubmitButton extends SnappiiButton {
    private boolean generalMode = true;
    private boolean ignoreValidation = false;
    private boolean showMessages;
    /**
     * Null until setCustomCommand is called.
     */
    private String customCommand;

    /**
     * These four fields are not taken from the source button and start at their defaults.
     */
    public SubmitButton(SnappiiButton button){
        super(button);
    }

    public boolean isGeneralMode() {
        return generalMode;
    }

    public void setGeneralMode(boolean generalMode) {
        this.generalMode = generalMode;
    }

    public void setIgnoreValidation(boolean ignoreValidation) {
        this.ignoreValidation = ignoreValidation;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public String getCustomCommand() {
        return customCommand;
    }

    public void setCustomCommand(String customCommand) {
        this.customCommand = customCommand;
    }
}
