package com.obvarel.usa_shopping_global_shipping.ui.activities;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;

/**
 * The application as the preview flavour builds it (R.bool.isPreview true, which
 * {@code mvn -Ppreview} overlays from src/preview/res); the tests build the app flavour.
 */
public class PreviewApplication extends SnappiiApplication {

    @Override
    public boolean isPreview() {
        return true;
    }
}
