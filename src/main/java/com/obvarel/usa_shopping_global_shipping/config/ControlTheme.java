/*
 * Holds the theme values a button is drawn with: four AppColor slots and a font name, filled
 * through setters and read back through getters, each field null until set.
 */
package com.obvarel.usa_shopping_global_shipping.config;

/**
 * Button colours and font from the config theme. The press and tint colours may be null.
 */
public class ControlTheme {

    private AppColor backgroundColor;
    private AppColor textColor;
    private AppColor pressColor;
    private AppColor tintColor;
    private String font;

    public AppColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(AppColor backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public AppColor getTextColor() {
        return textColor;
    }

    public void setTextColor(AppColor textColor) {
        this.textColor = textColor;
    }

    /**
     * Returns the stored object itself, so a caller drawing a pressed state must check for null
     * before calling toColor on it.
     */
    public AppColor getPressColor() {
        return pressColor;
    }

    public void setPressColor(AppColor pressColor) {
        this.pressColor = pressColor;
    }

    public AppColor getTintColor() {
        return tintColor;
    }

    public void setFont(String font) {
        this.font = font;
    }
}
