/*
 * Form input for a drawing that keeps the id of the data field it belongs to.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class DrawingInput extends FormInput implements HasFieldId {
    /**
     * Empty until setFieldId is called, so getFieldId returns a string, not null, unless null is
     * passed in.
     */
    private String fieldId = "";
    // Is this Drawing full screen or not...
    @Deprecated
    private boolean isFullScreen = false;

    public DrawingInput(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Deprecated
    public void setIsFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }
}
