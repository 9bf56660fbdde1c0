/*
 * Full-screen dialog that shows the splash drawable on a black theme with no title bar; a touch
 * outside it closes it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.styled;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.obvarel.usa_shopping_global_shipping.R;

public class SplashScreenDialog extends Dialog {
    /* SplashDialog is a custom dialog box implementation to show a full screen
     * image.
     */
    private final View view = getLayoutInflater().inflate(R.layout.splash_layout, null);
    private ImageView splashImage = (ImageView) view.findViewById(R.id.splash_img);

    public SplashScreenDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        splashImage.setImageResource(R.drawable.splash);
        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }

}
