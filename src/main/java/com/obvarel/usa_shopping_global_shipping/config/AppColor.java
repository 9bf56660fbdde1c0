package com.obvarel.usa_shopping_global_shipping.config;

import android.graphics.Color;

/**
 * A colour from the config. Channels are 0-255. The alpha is kept as given but not drawn: colours
 * are opaque, as the callers that pass alpha 0 for a visible bar expect.
 */
public class AppColor {

    private double alpha;
    private int red;
    private int green;
    private int blue;

    /**
     * The channel order is alpha, red, blue, green, as Config passes them.
     */
    public AppColor(double alpha, int red, int blue, int green) {
        this.alpha = alpha;
        this.red = red;
        this.blue = blue;
        this.green = green;
    }

    public int toColor() {
        return Color.rgb(red, green, blue);
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
