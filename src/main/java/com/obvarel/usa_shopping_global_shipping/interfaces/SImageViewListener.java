package com.obvarel.usa_shopping_global_shipping.interfaces;

/**
 * Listener for image load completion; its callback carries no arguments.
 */
public interface SImageViewListener {

    /**
     * Called when the image has been loaded
     */
    void onImageLoaded();

}
