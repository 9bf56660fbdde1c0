package com.obvarel.usa_shopping_global_shipping.config;

import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;

/**
 * One item of a simple list cell or detail page: a "Label" shows the field named by its text tag
 * (e.g. "<Header1>"), an "Image" loads the field named by its url tag, an "AddToCartButton" shows
 * the image at its url. The font size is kept as text, already scaled.
 */
public class ListFieldControl {

    private String controlType;
    private SnappiiFrame frame;
    private String fontSize;
    private String text;
    private AppColor color;
    private String url;

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(AppColor color) {
        this.color = color;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
