/*
 * Receives the image file of a finished drawing plus extra Bundle data.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

import android.os.Bundle;

import java.io.File;

public interface DrawListener {
	void onDrawComplete(File image, Bundle extras);
}
