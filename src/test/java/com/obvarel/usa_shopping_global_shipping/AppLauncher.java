package com.obvarel.usa_shopping_global_shipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start command (not a test: surefire's default pattern does not match it):
 * {@code mvn -o -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}. It starts the
 * backend stand-in, launches the app as the host does and prints the texts the screen shows. With
 * {@code -Drobolectric.graphicsMode=NATIVE} (x86_64 only) it also writes the window to
 * target/app-launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        BackendServer backend = AppRunner.startBackend();
        try {
            TabBottomAppActivity activity = AppRunner.startApp();
            View window = activity.getWindow().getDecorView();
            System.out.println("Screen texts: " + AppRunner.visibleTexts(window));
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                File png = new File("target/app-launcher.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen image: " + png.getAbsolutePath());
            }
        } finally {
            backend.stop();
        }
    }
}
