package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertTrue;

import com.obvarel.usa_shopping_global_shipping.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheTabBarAndTheFirstTabsForm() {
        TabBottomAppActivity activity = AppRunner.startApp();
        List<String> texts = AppRunner.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Home"));
        assertTrue(texts.toString(), texts.contains("Hello"));
    }
}
