// Replacement for the HListView library's AbsHListView: a horizontally scrolling row of an adapter's views, recycled by view type, with a scroll listener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /** Child layout params remembering the view type the child was made for. */
    private static class LayoutParams extends ViewGroup.LayoutParams {
        int viewType;

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };
    private List<List<View>> scrap = new ArrayList<List<View>>();
    private int firstPosition;
    /** Left edge of the first child relative to the left padding, kept across full layouts. */
    private int firstOffset;
    private Drawable selector;
    private OnScrollListener onScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private int heightMeasureSpec;
    private boolean rebuild;
    private boolean inLayout;

    private final OverScroller scroller;
    private int scrollerLastX;
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                boolean stopped = scrollContent(scrollerLastX - x);
                scrollerLastX = x;
                if (!stopped) {
                    postOnAnimation(this);
                    return;
                }
                scroller.forceFinished(true);
            }
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    };

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastMotionX;
    private float downX;
    private boolean dragging;

    public AbsHListView(Context context) {
        super(context);
        setWillNotDraw(false);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        scrap = new ArrayList<List<View>>();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                scrap.add(new ArrayList<View>());
            }
        }
        firstPosition = 0;
        firstOffset = 0;
        removeAllViewsInLayout();
        rebuild = true;
        updateEmptyStatus();
        requestLayout();
        invalidate();
    }

    private void dataChanged() {
        int count = adapter.getCount();
        if (firstPosition >= count) {
            firstPosition = Math.max(0, count - 1);
            firstOffset = 0;
        }
        rebuild = true;
        updateEmptyStatus();
        requestLayout();
        invalidate();
    }

    /** As AdapterView does: the empty view shows instead of the list while the adapter is empty. */
    private void updateEmptyStatus() {
        View emptyView = getEmptyView();
        if (emptyView == null) {
            return;
        }
        boolean empty = adapter == null || adapter.isEmpty();
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getPositionForView(View view) {
        View child = view;
        while (child.getParent() != this) {
            if (!(child.getParent() instanceof View)) {
                return INVALID_POSITION;
            }
            child = (View) child.getParent();
        }
        return firstPosition + indexOfChild(child);
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Makes the item at position the first one shown, flush with the left edge. */
    @Override
    public void setSelection(int position) {
        // Only the scroll position changes here: no item becomes selected and no selection
        // listener is called, whereas the library's list also selects the item when not in touch
        // mode.
        firstPosition = Math.max(0, position);
        firstOffset = 0;
        if (adapter != null && firstPosition >= adapter.getCount()) {
            firstPosition = Math.max(0, adapter.getCount() - 1);
        }
        rebuild = true;
        requestLayout();
        invalidate();
    }

    public void setSelector(Drawable selector) {
        if (this.selector != null) {
            this.selector.setCallback(null);
        }
        this.selector = selector;
        if (selector != null) {
            selector.setCallback(this);
        }
        invalidate();
    }

    public void setSelector(int resId) {
        setSelector(getContext().getResources().getDrawable(resId));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == selector || super.verifyDrawable(who);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
        invokeOnScroll();
    }

    /** Scrolls the content by distance pixels (positive shows later items) over duration ms; (0, 0) stops a running scroll. */
    public void smoothScrollBy(int distance, int duration) {
        scroller.forceFinished(true);
        removeCallbacks(scrollStep);
        if (distance == 0) {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            return;
        }
        scrollerLastX = 0;
        scroller.startScroll(0, 0, distance, 0, duration);
        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
        postOnAnimation(scrollStep);
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void invokeOnScroll() {
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, firstPosition, getChildCount(), adapter == null ? 0 : adapter.getCount());
        }
    }

    // Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.heightMeasureSpec = heightMeasureSpec;
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && !adapter.isEmpty()) {
            // Without a fixed height the row is as tall as its first item.
            inLayout = true;
            View child = obtainView(firstPosition);
            measureChild(child);
            int wanted = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            recycle(child);
            inLayout = false;
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayout = true;
        if (adapter == null || adapter.isEmpty()) {
            recycleAll();
        } else if (rebuild || changed || getChildCount() == 0) {
            // New data, selection or size: the items are bound again from the first position.
            recycleAll();
            addChild(obtainView(firstPosition), -1, getPaddingLeft() + firstOffset);
        } else {
            // Same items: they are measured and placed again in a row, as a child may have changed size.
            int left = getChildAt(0).getLeft();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child);
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                left += child.getMeasuredWidth();
            }
        }
        if (getChildCount() > 0) {
            fill();
            correctGaps();
            firstOffset = getChildAt(0).getLeft() - getPaddingLeft();
        }
        rebuild = false;
        inLayout = false;
        invokeOnScroll();
    }

    /** Child layout requests made while the list binds and places its items are dropped, as the list is laying out anyway. */
    @Override
    public void requestLayout() {
        if (!inLayout) {
            super.requestLayout();
        }
    }

    private void recycleAll() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycle(getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    /**
     * Closes a gap at the right end by moving the content right (showing earlier items), then a gap
     * at the left end by moving it left. Returns the distance moved, 0 when there was no gap.
     */
    private int correctGaps() {
        int moved = 0;
        View last = getChildAt(getChildCount() - 1);
        int end = getWidth() - getPaddingRight();
        if (firstPosition + getChildCount() == adapter.getCount() && last.getRight() < end) {
            moved += end - last.getRight();
            offsetChildren(end - last.getRight());
            fill();
        }
        View first = getChildAt(0);
        if (firstPosition == 0 && first.getLeft() > getPaddingLeft()) {
            moved += getPaddingLeft() - first.getLeft();
            offsetChildren(getPaddingLeft() - first.getLeft());
            fill();
        }
        return moved;
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < scrap.size() && !scrap.get(type).isEmpty()) {
            List<View> views = scrap.get(type);
            convertView = views.remove(views.size() - 1);
        }
        View child = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        LayoutParams lp = new LayoutParams(params != null ? params
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lp.viewType = type;
        child.setLayoutParams(lp);
        return child;
    }

    private void recycle(View child) {
        int type = ((LayoutParams) child.getLayoutParams()).viewType;
        if (type >= 0 && type < scrap.size()) {
            scrap.get(type).add(child);
        }
    }

    private void measureChild(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec;
        if (lp.width > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
        child.measure(widthSpec, heightSpec);
    }

    /** Adds the child at index (-1 = end) with its left edge at left, or its right edge at left when index is 0. */
    private void addChild(View child, int index, int left) {
        measureChild(child);
        int width = child.getMeasuredWidth();
        if (index == 0) {
            left -= width;
        }
        addViewInLayout(child, index, child.getLayoutParams(), true);
        int top = getPaddingTop();
        child.layout(left, top, left + width, top + child.getMeasuredHeight());
    }

    /** Adds the items that scrolled into sight and drops the children scrolled out of it, on both sides. */
    private void fill() {
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        int count = adapter.getCount();
        while (firstPosition + getChildCount() < count && getChildAt(getChildCount() - 1).getRight() < end) {
            addChild(obtainView(firstPosition + getChildCount()), -1, getChildAt(getChildCount() - 1).getRight());
        }
        while (firstPosition > 0 && getChildAt(0).getLeft() > start) {
            firstPosition--;
            addChild(obtainView(firstPosition), 0, getChildAt(0).getLeft());
        }
        while (getChildCount() > 1 && getChildAt(0).getRight() <= start) {
            View child = getChildAt(0);
            recycle(child);
            removeViewInLayout(child);
            firstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= end) {
            View child = getChildAt(getChildCount() - 1);
            recycle(child);
            removeViewInLayout(child);
        }
    }

    private void offsetChildren(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
    }

    /**
     * Moves the content dx pixels to the right (negative: to the left, showing later items), no
     * further than its ends. Returns true when an end stopped the move.
     */
    private boolean scrollContent(int dx) {
        if (adapter == null || getChildCount() == 0) {
            return true;
        }
        inLayout = true;
        offsetChildren(dx);
        fill();
        boolean stopped = correctGaps() != 0;
        inLayout = false;
        firstOffset = getChildAt(0).getLeft() - getPaddingLeft();
        invalidate();
        invokeOnScroll();
        return stopped;
    }

    // Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastMotionX = event.getX();
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.forceFinished(true);
                    removeCallbacks(scrollStep);
                    setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                trackVelocity(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    startDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastMotionX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    startDrag(event);
                }
                if (dragging) {
                    int dx = (int) (event.getX() - lastMotionX);
                    lastMotionX += dx;
                    scrollContent(dx);
                }
                return true;
            // A tap that never became a drag ends here without performItemClick, so an
            // OnItemClickListener set on this list gets no call from its touches, unlike the
            // library's list, which clicks the item under the finger.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scrollerLastX = 0;
                        scroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        postOnAnimation(scrollStep);
                    } else {
                        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                endTouch();
                return true;
        }
        return true;
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        lastMotionX = event.getX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    // Drawing: the selector is drawn under the pressed item.

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selector is drawn only beneath a pressed child; the library's list can also draw it
        // for a selected item and on top of the items.
        if (selector != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.isPressed()) {
                    selector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                    selector.setState(child.getDrawableState());
                    selector.draw(canvas);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        invalidate();
    }
}
