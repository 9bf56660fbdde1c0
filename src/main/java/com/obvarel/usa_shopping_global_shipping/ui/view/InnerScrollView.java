package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

/**
 * Page scroller of a form nested in another scrolling form. While it has content to scroll, its
 * parents are asked not to take the gesture.
 */
public class InnerScrollView extends ScrollView {

    public InnerScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (canScrollVertically(1) || canScrollVertically(-1)) {
            ViewUtils.processInnerScroll(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
