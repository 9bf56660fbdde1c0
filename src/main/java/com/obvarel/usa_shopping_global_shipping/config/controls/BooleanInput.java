/*
 * A login or sign-up input for a yes/no choice. It keeps a label, a value and an image for each
 * side, the target field id and a display type. Every string starts empty and the type starts as
 * DEFAULT.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class BooleanInput extends LoginSignUpInput implements HasFieldId {

    private String yesLabel = "";
    private String noLabel = "";
    private String yesValue = "";
    private String noValue = "";
    private String fieldId = "";
    private String noImage = "";
    private String yesImage = "";
    /**
     * Changed only through setType(String), which accepts just two known strings.
     */
    private BooleanInputType type = BooleanInputType.DEFAULT;

    public BooleanInput(SnappiiButton baseControl) {
        super(baseControl);
    }

    public String getYesLabel() {
        return yesLabel;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    public String getNoLabel() {
        return noLabel;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Only "default" and "checkbox" select a type; any other string leaves the current type
     * unchanged. equals is called on the argument, so it must not be null.
     */
    public void setType(String type) {
        if (type.equals("default")) {
            this.type = BooleanInputType.DEFAULT;
        } else if (type.equals("checkbox")) {
            this.type = BooleanInputType.CHECKBOX;
        }
    }

    public BooleanInputType getType() {
        return type;
    }

    /**
     * The two display styles that setType can select.
     */
    public enum BooleanInputType {
        DEFAULT,
        CHECKBOX
    }

    public String getNoImage() {
        return noImage;
    }

    public void setNoImage(String noImage) {
        this.noImage = noImage;
    }

    public String getYesImage() {
        return yesImage;
    }

    public void setYesImage(String yesImage) {
        this.yesImage = yesImage;
    }
}
