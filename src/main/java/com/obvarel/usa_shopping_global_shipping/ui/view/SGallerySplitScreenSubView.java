/*
 * Shows items as a horizontal list whose pressed items are tinted with the configured button press
 * colour, and which can report the item under its horizontal centre as selected while the user
 * scrolls. The constructor only stores the listener and the flag, so init must be called
 * afterwards to install the selector and the scroll listener. That scroll listener drives the
 * centre selection and also forwards every scroll event to the ScrollChangedListener. Selection is
 * debounced through a Handler, so only the last centred item in a burst of scroll events reaches
 * SelectItemListener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

public class SGallerySplitScreenSubView extends HListView implements IAdvancedListSubView {

    /**
     * Receives every onScroll callback once init has installed the scroll listener; may be null.
     */
    private ScrollChangedListener scrollChangedListener;
    /**
     * Holds the latest delayed selection; it is replaced on each centred scroll event after its
     * pending callbacks are cancelled.
     */
    private Handler handler;
    private SelectItemListener selectItemListener;
    /**
     * When true, scrolling reports the centred item to selectItemListener.
     */
    private boolean fireShowOnScroll = false;
    private boolean scrollEnabled;

    public SGallerySplitScreenSubView(Context context, boolean fireShowOnScroll,
            SelectItemListener selectItemListener) {
        super(context);
        this.selectItemListener = selectItemListener;
        this.fireShowOnScroll = fireShowOnScroll;
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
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
        // Casts whatever adapter is set, so an adapter set through plain setAdapter that is not a
        // CellViewAdapter makes this throw ClassCastException.
        return (CellViewAdapter) getAdapter();
    }

    @Override
    public void setCellViewAdapter(CellViewAdapter adapter) {
        setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(final int position) {
        // Posting defers setSelection until the view's message queue runs it, so it applies after
        // layout work already queued, for example just after the adapter is set.
        post(new Runnable() {

            @Override
            public void run() {
                setSelection(position);
            }
        });
    }

    @Override
    public void stopScroll() {
        // A zero-distance smooth scroll replaces any scroll in progress, so the list stops where
        // it is.
        smoothScrollBy(0, 0);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void init() {
        // create selectable background color; the press colour is optional in the config, and
        // SystemButton's fallback colour is used without it
        AppColor selectColor = SnappiiApplication.getConfig().getButtonTheme()
                .getPressColor();
        ColorDrawable selectionColorDrawable = new ColorDrawable(
                selectColor != null ? selectColor.toColor() : Color.parseColor("#FFBB00"));

        // Only the pressed state gets a drawable, so other states show no selector.
        final StateListDrawable listItemColorSelector = new StateListDrawable();
        // pressed
        listItemColorSelector.addState(new int[] { android.R.attr.state_pressed },
                selectionColorDrawable);

        setSelector(listItemColorSelector);
        setOnScrollListener(new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {

            }

            @Override
            public void onScroll(final AbsHListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // item should be selected when it's in the middle of the
                // listView

                if (fireShowOnScroll) {
                    // middle is the list's horizontal centre: x 0 and width 600 give 300, so a
                    // child spanning 250 to 450 is picked.
                    float start = view.getX();
                    float middle = start + view.getWidth() / 2.0f;

                    // Walks the visible children from left to right and stops at the first that
                    // straddles the centre; a child whose edge sits exactly on the centre does not
                    // count.
                    for (int i = 0; i < visibleItemCount; i++) {
                        final int positionForView;
                        View childAt = view.getChildAt(i);
                        float childStart = childAt.getX();
                        float childEnd = childStart + childAt.getWidth();
                        if (childStart < middle && childEnd > middle) {
                            positionForView = view.getPositionForView(childAt);
                            if (handler != null) {
                                // Cancels the previous pending selection, so rapid scroll events
                                // end in a single itemSelected call 50 ms after the last one.
                                handler.removeCallbacksAndMessages(null);
                            }
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (selectItemListener != null) {
                                        selectItemListener.itemSelected(positionForView);
                                    }
                                }
                            }, 50);
                            break;
                        }
                    }
                }
                if (scrollChangedListener != null) {
                    scrollChangedListener.scrollChanged(firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }

            }
        });
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (!clickable) {
            // Clearing the selector hides the pressed highlight; passing true again leaves the
            // current selector unchanged.
            setSelector(android.R.color.transparent);
        }
    }
    
    @Override
    public void setInnerScrollEnabled(boolean enabled) {
         this.scrollEnabled = enabled;
    }

    /**
     * Callback for the item that ended centred during scrolling, given as an adapter position.
     */
    public interface SelectItemListener {

        public void itemSelected(final int position);
    }

}
