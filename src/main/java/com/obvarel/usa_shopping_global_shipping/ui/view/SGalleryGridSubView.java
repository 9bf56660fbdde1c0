/*
 * Shows advanced-list cells in a grid with a fixed column count and reports scroll positions to a
 * listener. It never expands, and measureHeight returns 0. init must be called to install the
 * scroll listener and apply the column count passed to the constructor. Inner-scroll handling
 * during touch interception runs only after setInnerScrollEnabled(true).
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

public class SGalleryGridSubView extends GridView implements IAdvancedListSubView {
    private IAdvancedListSubView.ScrollChangedListener scrollChangedListener;
    private int columnsCount;

    public SGalleryGridSubView(Context context, int count) {
        super(context);
        this.columnsCount = count;
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    @Override
    public int measureHeight() {
        return 0;
    }

    @Override
    public CellViewAdapter getCellViewAdapter() {
        // The cast assumes the adapter was set through setCellViewAdapter.
        return (CellViewAdapter) this.getAdapter();
    }

    @Override
    public void setCellViewAdapter(CellViewAdapter adapter) {
        this.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(final int position) {
        // Posted to the view's message queue, so the selection is applied on a later UI pass
        // rather than during this call.
        this.post(new Runnable() {
            @Override
            public void run() {
                setSelection(position);
            }
        });
    }

    @Override
    public void stopScroll() {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void init() {
        this.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Forwards every scroll callback; nothing is reported until a listener is set and
                // init has run.
                if (scrollChangedListener != null) {
                    scrollChangedListener.scrollChanged(firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        this.setNumColumns(this.columnsCount);
    }

    private boolean scrollEnabled;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // False by default, so inner scrolling stays off until it is enabled; the normal
        // interception result is returned in either case.
        if (this.scrollEnabled) {
            ViewUtils.processInnerScroll(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (!clickable) {
            // The transparent selector hides the press highlight. Setting clickable back to true
            // does not restore the old selector.
            this.setSelector(android.R.color.transparent);
        }
    }

    @Override
    public void setInnerScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
