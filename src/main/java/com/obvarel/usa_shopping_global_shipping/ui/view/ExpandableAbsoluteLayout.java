/*
 * Places child views at absolute positions taken from each view's configured frame, then shifts
 * them vertically on every measure pass. Each pass resets the per-view offsets. It then moves
 * later views by how much earlier views grew or shrank against their frame height, and pulls views
 * up into space left by hidden views marked to auto-move. These shifts read the sorted view list
 * and the above/below neighbour maps built by finishLayout, so those must be rebuilt after views
 * change. The final tops are written into each child's LayoutParams y, which onLayout applies.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.comparators.SnappiiViewComparator;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ExpandableAbsoluteLayout extends ViewGroup {
    private static final String TAG = ExpandableAbsoluteLayout.class.getSimpleName();
    /**
     * Shared comparator that sets the order of views; that order drives the running shift in
     * adjustForExpanded and the order of every neighbour list.
     */
    private static SnappiiViewComparator sComparator;

    static {
        sComparator = new SnappiiViewComparator();
    }

    private List<SView> views;
    /**
     * Tolerance in pixels: 3dp scaled by screen density, e.g. 6px at density 2.0. Height changes
     * and hide offsets no larger than this are ignored, and twice this value is the width slack in
     * isIntersectFullByWidth.
     */
    private int deltaPx;

    // views overlapping by width, above and below each view
    private HashMap<SView, List<SView>> relatedViewsAbove = new HashMap<SView, List<SView>>();
    /**
     * Above lists are filled by inserting at the front, so they hold neighbours in reverse sort
     * order, while below lists keep sort order; adjustRelatedFor takes the first entry of each as
     * the nearest neighbour.
     */
    private HashMap<SView, List<SView>> relatedViewsBelow = new HashMap<SView, List<SView>>();

    //offsets of views when size of view changed
    private HashMap<SView, Double> moveOffsets = new HashMap<SView, Double>();

    // list of views to check
    private Set<SView> moveControlSet = new TreeSet<SView>(new SnappiiViewComparator());

    /**
     * When false, addView skips re-sorting and rebuilding the maps, and onMeasure skips the growth
     * shift; hidden-view shifts still run.
     */
    private boolean isAutoLayoutEnabled = true;

    public ExpandableAbsoluteLayout(Context context) {
        super(context);
        init();
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so views and deltaPx exist before any add or measure.
     */
    private void init() {
        views = new ArrayList<SView>();
        DisplayMetrics metrics = getContext().getResources()
                .getDisplayMetrics();
        int deltaTmp = 3; // 3 dp delta
        deltaPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, deltaTmp, metrics);
    }

    /**
     * Must run after the set of views changes and before a measure pass reads the neighbour maps
     * or offsets.
     */
    public void finishLayout() {
        Collections.sort(views, sComparator);

        clearOffsets();
        buildRelatedViewsMap();
    }

    private void clearOffsets() {
        moveOffsets.clear();
        //prepare offsets
        for (SView view : views) {
            // Every view gets a zero entry, so getViewTop and adjustForExpanded can unbox an
            // offset without a missing key.
            moveOffsets.put(view, 0d);
        }
    }

    /**
     * Compares every ordered pair, using frames only. v2 is below v1 when both its top and bottom
     * are lower, and above when both are higher. A view spanning the other's range lands in
     * neither list: A top 0 height 100 and B top 50 height 20 gives bottom 70 < 100, so B is not
     * below A, and A is not above B either.
     */
    private void buildRelatedViewsMap() {
        relatedViewsAbove.clear();
        relatedViewsBelow.clear();
        for (int i = 0; i < views.size(); i++) {
            SView v1 = views.get(i);
            List<SView> relatedForCurrentBelow = new LinkedList<SView>();
            List<SView> relatedForCurrentAbove = new LinkedList<SView>();
            for (int j = 0; j < views.size(); j++) {
                SView v2 = views.get(j);
                if (i != j && isIntersectByWidth(v1, v2)) {
                    if (isBelow(v1, v2)) {
                        //below
                        relatedForCurrentBelow.add(v2);
                    } else if (isAbove(v1, v2)) {
                        relatedForCurrentAbove.add(0, v2);
                    }
                }
            }
            relatedViewsAbove.put(v1, relatedForCurrentAbove);
            relatedViewsBelow.put(v1, relatedForCurrentBelow);
        }
    }

    /**
     * Put a view in the layout at left,top; measured to w,h.
     *
     * @param child
     */
    public void addView(SView child) {
        // Appends after the existing children.
        addView(child, getChildCount());
    }

    public void addView(SView view, int index) {
        View child = (View) view;
        // Width, height, x and y are rounded from the frame; the stored height is later compared
        // with the frame height to detect growth.
        LayoutParams lp = buildLayoutParams(view.getFrame());
        views.add(view);
        // Views whose control asks to move when hidden join moveControlSet; being a TreeSet, it
        // skips a view that compares equal to one already present.
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(view.getControlId());
        if (control.isAutoMoveIfHidden()) {
            moveControlSet.add(view);
        }
        // The maps read only frames, so they can be rebuilt before the child is attached; to add
        // many views, disable auto-layout first and call enableAutoLayout once afterwards.
        if (isAutoLayoutEnabled) {
            finishLayout();
        }
        super.addView(child, index, lp);
    }

    private LayoutParams buildLayoutParams(SnappiiFrame frame) {
        int viewWidth = (int) Math.round(frame.getWidth());
        int viewHeight = (int) Math.round(frame.getHeight());
        int y = (int) Math.round(frame.getTop());
        int x = (int) Math.round(frame.getLeft());
        LayoutParams lp = new LayoutParams(viewWidth, viewHeight, x, y);
        return lp;
    }

    /**
     * takes actual offset into view
     *
     * @param view
     * @return
     */
    private double getViewTop(SView view) {
        // Frame top plus the offset gathered so far in the current measure pass; needs the entry
        // that clearOffsets puts in.
        return view.getFrame().getTop() + moveOffsets.get(view);
    }

    private double getViewBottom(SView view) {
        View v = (View) view;
        // Uses the layout-params height rather than the frame height, so a grown view reports its
        // grown bottom.
        return getViewTop(view) + v.getLayoutParams().height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Order matters: offsets restart at zero so shifts never pile up across passes; growth
        // shifts come first, then hide shifts, which read them through getViewTop in canMoveUp,
        // and only then are the results written to y.
        clearOffsets();
        adjustForExpanded();

        adjustForHidden();

        setLayoutParams();

        // Measurement algorithm:
        //
        // 1) Measure all of the childs at their preferred size
        // 2) Remember the largest child width and height
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Bookkeeping
        int width = 0;
        int height = 0;
        int count = getChildCount();
        // Content size is the furthest right and bottom edge of any non-GONE child, counted from
        // its assigned x and y.
        for (int ix = 0; ix < count; ++ix) {
            View v = getChildAt(ix);
            if (v.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                int childRight = lp.x + v.getMeasuredWidth();
                int childBottom = lp.y + v.getMeasuredHeight();
                width = Math.max(width, childRight);
                height = Math.max(height, childBottom);
            }
        }

        // Add in our padding
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        height = Math.max(height, getSuggestedMinimumHeight());
        width = Math.max(width, getSuggestedMinimumWidth());

        // resolveSizeAndState fits the size to the parent's spec, e.g. AT_MOST 500 with content
        // 800 gives 500 plus the too-small state bit.
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    /**
     * Writes each view's shifted top into y, truncating the fractional part of the offset.
     */
    private void setLayoutParams() {
        for (int i = 0; i < views.size(); i++) {
            SView view = views.get(i);
            View v = (View) view;
            LayoutParams p = (LayoutParams) v.getLayoutParams();
            // Pinned params keep the y they were given, so such a view ignores both kinds of
            // shift.
            if (!p.pinned)
                p.y = (int) getViewTop(view);
            v.setLayoutParams(p);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Each child is placed at padding plus its x and y and keeps its measured size;
                // GONE children are not laid out.
                int childLeft = getPaddingLeft() + lp.x;
                int childTop = getPaddingTop() + lp.y;
                child.layout(childLeft, childTop, childLeft
                        + child.getMeasuredWidth(), childTop
                        + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Walks views in sorted order with a running offset. Each view first gets the total from the
     * views before it, then adds its own difference if it is not GONE and the difference exceeds
     * deltaPx. With deltaPx 6, A with frame height 100 and params height 160 gives d = 60, so
     * every later view moves down 60, whatever its horizontal position. A 103-vs-100 change adds
     * nothing, and shrinking gives a negative d that pulls later views up.
     */
    private void adjustForExpanded() {
        if (!isAutoLayoutEnabled) {
            return;
        }
        double offset = 0;
        for (int i = 0; i < views.size(); i++) {
            SView view = views.get(i);
            View v = (View) view;
            SnappiiFrame frame = view.getFrame();
            double localOffset = moveOffsets.get(view);
            localOffset += offset;
            moveOffsets.put(view, localOffset);

            if (v.getVisibility() != View.GONE) {
                double d = v.getLayoutParams().height - frame.getHeight();
                if (Math.abs(d) > deltaPx) {
                    offset += d;
                }
            }
        }
    }

    /**
     * Only GONE views in moveControlSet trigger shifts, visited in comparator order; each call
     * adds to its below-neighbours' offsets, so several hidden views can stack their shifts.
     */
    private void adjustForHidden() {
        //here is only logic of moving invisible view and all below
        for (SView view : moveControlSet) {
            View v = (View) view;
            if (v.getVisibility() != View.GONE) {
                continue;
            }
            adjustRelatedFor(view);
        }
    }

    /**
     * Adjust for hidden view. We move related views below by this one.
     */
    private void adjustRelatedFor(SView view) {
        List<SView> below = relatedViewsBelow.get(view);
        List<SView> above = relatedViewsAbove.get(view);

        // search view to move below
        SView prev = !above.isEmpty() ? above.get(0) : null;
        // search stopper, if view is last - we should move it to previous to
        // prevent
        // move anything in group (in example - when only one view is hidden in
        // group)
        SView next = !below.isEmpty() ? below.get(0) : null;

        // Distance to pull the below-neighbours up.
        double currentOffset = getOffsetForInvisibleView(view, prev, next);

        // move controls below
        boolean moveStopper = false;
        // Moves each below-neighbour up by the full offset, in list order, until the first one
        // that may not move. From then on moveStopper keeps every remaining neighbour in place,
        // and an offset of deltaPx or less moves none of them.
        for (SView processingView : below) {
            double move = 0;
            // do not use offset if it is too little
            if (!moveStopper && currentOffset > deltaPx
                    && canMoveUp(processingView, currentOffset)
                    && !isBindingToTop(view, processingView)) {
                move = -currentOffset;
            } else {
                moveStopper = true;
            }
            double localOffset = moveOffsets.get(processingView);
            moveOffsets.put(processingView, move + localOffset);
        }
    }

    /**
     * Picks the visible above-neighbour with the smallest gap between its bottom and the moving
     * view's top, both including offsets so far. Without one, the move is allowed if the new top
     * stays at zero or more. Otherwise that neighbour's bottom must be strictly above the new top:
     * with neighbour bottom 90 and moving top 150, a moveTo of 50 gives 100 and is allowed, but 60
     * gives 90 and is refused.
     */
    private boolean canMoveUp(SView movingView, double moveTo) {
        // check against view above
        List<SView> movingViewAbove = relatedViewsAbove.get(movingView);
        SView movingViewPrev = null;
        double minDistance = Double.MAX_VALUE;
        for (SView view : movingViewAbove) {
            if (((View) view).getVisibility() == View.GONE) {
                continue;
            }
            double currentDistance = getViewTop(movingView)
                    - getViewBottom(view);
            if (currentDistance < minDistance) {
                movingViewPrev = view;
                minDistance = currentDistance;
            }
        }
        boolean result;
        if (movingViewPrev == null) {
            result = (getViewTop(movingView) - moveTo >= 0);
        } else {
            if (getViewBottom(movingViewPrev) < getViewTop(movingView) - moveTo) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Not bound when the moving view lies within the hidden view's width. Otherwise it is bound if
     * any other view above it reaches past the hidden view's span, since the moving view then
     * rests on something that stays. The list is copied so removing the hidden view leaves the
     * shared map entry intact.
     */
    private boolean isBindingToTop(SView invisibleView, SView movingView) {
        List<SView> movingViewAbove = new ArrayList<SView>(relatedViewsAbove.get(movingView));
        movingViewAbove.remove(invisibleView);
        if (isIntersectFullByWidth(invisibleView, movingView)) {
            return false;
        } else {
            // bound to the top if some other view above is not covered by the hidden one
            for (SView view : movingViewAbove) {
                if (!isIntersectFullByWidth(invisibleView, view)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Negative heights count as zero; a null v2 gives false, while a null v1 with a non-null v2
     * gives true.
     */
    private boolean isBelow(SView v1, SView v2) {
        boolean result = false;
        if (v2 != null) {
            if (v1 != null) {
                SnappiiFrame frame1 = v1.getFrame();
                SnappiiFrame frame2 = v2.getFrame();
                double h1 = frame1.getHeight() > 0 ? frame1.getHeight() : 0;
                double h2 = frame2.getHeight() > 0 ? frame2.getHeight() : 0;
                result = ((frame1.getTop() < frame2.getTop()) && (frame1
                        .getTop() + h1) < frame2.getTop() + h2);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Mirror of isBelow; here a null v2 gives true and a null v1 gives false.
     */
    private boolean isAbove(SView v1, SView v2) {
        boolean result = true;
        if (v2 != null) {
            if (v1 != null) {
                SnappiiFrame frame1 = v1.getFrame();
                SnappiiFrame frame2 = v2.getFrame();
                double h1 = frame1.getHeight() > 0 ? frame1.getHeight() : 0;
                double h2 = frame2.getHeight() > 0 ? frame2.getHeight() : 0;
                result = ((frame1.getTop() > frame2.getTop()) && (frame1
                        .getTop() + h1) > frame2.getTop() + h2);
            } else {
                result = false;
            }
        }
        return result;
    }

    // it is assumed all inputs are valid
    private double getOffsetForInvisibleView(SView invisibleView,
                                             SView prevView, SView nextView) {
        // Zero when nothing is below. With nothing above, the offset is the next view's top, which
        // pulls it to the top edge. Otherwise it is the gap from the hidden view's top to the next
        // view's top: hidden top 100 and next top 150 give 50.
        double offset;
        if (prevView == null && nextView == null) {
            offset = 0;
        } else if (prevView != null && nextView == null) {
            offset = 0;
        } else {
            SnappiiFrame currentFrame = invisibleView.getFrame();
            SnappiiFrame nextFrame = nextView.getFrame();
            if (prevView == null) {
                offset = nextFrame.getTop();
            } else {
                SnappiiFrame prevFrame = prevView.getFrame();
                double oldOffsetPrev = 0;
                offset = 0;
                // If prev is hidden too, this view has not moved yet, and next fits within prev's
                // width, the gap is measured from prev's top instead: prev top 40, hidden top 100
                // and next top 150 give 50 + 60 = 110.
                if (((View) prevView).getVisibility() == View.GONE
                        && moveOffsets.get(invisibleView) == 0
                        && isIntersectFullByWidth(prevView, nextView)) {
                    oldOffsetPrev = currentFrame.getTop()
                            - prevFrame.getTop();
                }
                if (nextView != null) {
                    offset = nextFrame.getTop() - currentFrame.getTop()
                            + oldOffsetPrev;
                }
                // Vertical overlap of the hidden view with either neighbour cancels the move.
                if (isIntersectByHeight(invisibleView, prevView) ||
                        isIntersectByHeight(invisibleView, nextView)) {
                    offset = 0;
                }
            }
        }
        return offset;
    }

    /**
     * Heights are clamped to zero. When frames only touch, order decides: top 0 height 50 against
     * top 50 gives false (50 > 50 fails), but the reverse call gives true (50 <= 50).
     */
    private boolean isIntersectByHeight(SnappiiFrame frame1, SnappiiFrame frame2) {
        boolean result;
        if (frame1 != null && frame2 != null) {
            double h1 = frame1.getHeight() > 0 ? frame1.getHeight() : 0;
            double h2 = frame2.getHeight() > 0 ? frame2.getHeight() : 0;
            double top1 = frame1.getTop();
            double bottom1 = frame1.getTop() + h1;
            double top2 = frame2.getTop();
            double bottom2 = frame2.getTop() + h2;
            if (top1 < top2) {
                result = bottom1 > top2;
            } else {
                result = top1 <= bottom2;
            }
        } else {
            result = false;
        }
        return result;
    }

    private boolean isIntersectByHeight(SView v1, SView v2) {
        if (v1 != null && v2 != null) {
            SnappiiFrame frame1 = v1.getFrame();
            SnappiiFrame frame2 = v2.getFrame();
            return isIntersectByHeight(frame1, frame2);
        } else {
            return false;
        }
    }

    // true if v2 is inside v1 (or v1 == v2)
    private boolean isIntersectFullByWidth(SView v1, SView v2) {
        boolean result;
        if (v1 != null && v2 != null) {
            SnappiiFrame frame1 = v1.getFrame();
            SnappiiFrame frame2 = v2.getFrame();
            double start1 = frame1.getLeft();
            double end1 = frame1.getLeft() + frame1.getWidth();
            double start2 = frame2.getLeft();
            double end2 = frame2.getLeft() + frame2.getWidth();
            // Slack is twice deltaPx on each side: with deltaPx 6, v2 may start up to 12px left of
            // v1 and end up to 12px right of it and still count as inside.
            result = (start2 - start1 >= -(deltaPx << 1))
                    && (end2 - end1 <= deltaPx << 1);
        } else {
            result = false;
        }
        return result;
    }

    // true if v2 over v1 by width
    private boolean isIntersectByWidth(SView v1, SView v2) {
        boolean result;
        if (v1 != null && v2 != null) {
            SnappiiFrame frame1 = v1.getFrame();
            SnappiiFrame frame2 = v2.getFrame();
            double start1 = frame1.getLeft();
            double end1 = frame1.getLeft() + frame1.getWidth();
            double start2 = frame2.getLeft();
            double end2 = frame2.getLeft() + frame2.getWidth();
            // Same edge rule as the height check: touching edges count only when v1 starts at or
            // right of v2's start.
            if (start1 < start2) {
                result = end1 > start2;
            } else {
                result = start1 <= end2;
            }
        } else {
            result = false;
        }
        return result;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Custom per-child layout information.
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The horizontal, vertical position of the child within the parent
         * layout.
         */
        public int x, y;
        /**
         * Set only through the five-argument constructor; when true, measure passes keep y as
         * assigned.
         */
        public boolean pinned = false;

        public LayoutParams(int width, int height, int theX, int theY) {
            this(width, height, theX, theY, false);
        }

        public LayoutParams(int width, int height, int theX, int theY, boolean pinned) {
            super(width, height);
            x = theX;
            y = theY;
            this.pinned = pinned;
        }

        /**
         * Keeps only width and height; x, y and pinned start at 0, 0 and false.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // Override to allow type-checking of LayoutParams.
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type are rebuilt through generateLayoutParams.
        return p instanceof ExpandableAbsoluteLayout.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false makes children show their pressed state at once instead of after the
        // delay used in scrolling containers.
        return false;
    }

    /**
     * Re-sorts and rebuilds the maps, covering views added while disabled, then schedules a new
     * measure and layout.
     */
    public void enableAutoLayout() {
        isAutoLayoutEnabled = true;
        if(isAutoLayoutEnabled){
            finishLayout();
            requestLayout();
        }
    }

    /**
     * Only the flag changes; offsets from the last pass stay until the next measure.
     */
    public void disableAutoLayout() {
        isAutoLayoutEnabled = false;
    }

    public List<SView> getSViews() {
        // Returns the live list, which each finishLayout re-sorts.
        return views;
    }
}
