/*
 * Wraps a vertical ListView as an advanced list sub-view, forwarding scroll positions to a
 * listener and exposing its adapter as a CellViewAdapter. When inner scrolling is enabled, touch
 * interception hands events to ViewUtils.processInnerScroll only if the list has content that does
 * not all fit on screen.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

public class SVerticalListSubView extends ListView implements IAdvancedListSubView {


    private ScrollChangedListener scrollChangedListener;
    private boolean scrollEnabled;

    public SVerticalListSubView(Context context) {
        super(context);
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    @Override
    public int measureHeight() {
        return ViewUtils.measureList(this);
    }

    public CellViewAdapter getCellViewAdapter() {
        return (CellViewAdapter) super.getAdapter();
    }

    public void setCellViewAdapter(CellViewAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(final int position) {
        // Posted to the message queue so the selection is applied after any pending layout.
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(position);
            }
        });
    }

    @Override
    public void stopScroll() {
        // Scrolling by zero pixels replaces any running fling, which stops the list.
        smoothScrollBy(0, 0);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void init() {
        // init has to run before scrollChangedListener receives the first visible item, visible
        // count and total count on each scroll.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                if (scrollChangedListener != null) {
                    scrollChangedListener.scrollChanged(i, i2, i3);
                }
            }
        });
        // A zero cache color hint is transparent, so rows are not drawn over a solid color while
        // scrolling.
        setCacheColorHint(0x00000000);
    }

    public void setInnerScrollEnabled(boolean b) {
        scrollEnabled = b;
    }

    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // When not clickable, the pressed-row highlight is replaced with a transparent selector.
        if (!clickable) this.setSelector(android.R.color.transparent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            if (canScroll())
                ViewUtils.processInnerScroll(this, ev);
        }

        // The superclass still decides interception whether or not inner scrolling was processed.
        return super.onInterceptTouchEvent(ev);
    }

    private boolean canScroll() {

        if (this.getAdapter().getCount() == 0) {
            return false;
        } else {
            // True when every row is on screen: the first item starts at or below the top edge and
            // the last item ends within the view height; for example 3 rows of 100 px in a 400 px
            // list give true, so canScroll returns false.
            boolean heightCheck = this.getFirstVisiblePosition() == 0 && this.getChildAt(this.getFirstVisiblePosition()).getTop() >= 0 && this.getLastVisiblePosition() == this.getAdapter().getCount() - 1 && this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getBottom() <= this.getHeight();
            return !heightCheck;
        }
    }
}
