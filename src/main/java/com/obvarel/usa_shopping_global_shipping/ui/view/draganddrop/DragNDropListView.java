package com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new position: a vertical move beyond the touch slop
 * that starts on a row picks the row up, an image of it follows the finger, and lifting the
 * finger drops it on the row underneath.
 */
public class DragNDropListView extends ListView {

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    private final int touchSlop;
    private int startPosition = INVALID_POSITION;
    private int downY;
    private boolean dragging = false;
    private View dragView;
    private Bitmap dragBitmap;
    /**
     * Distance from the top of the dragged row to the finger, kept while dragging.
     */
    private int dragOffsetY;
    private int dragY;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Sees the touches that go to the row's own views (check box, toggle) and takes them over
     * once a drag starts.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPosition = pointToPosition((int) ev.getX(), y);
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPosition != INVALID_POSITION && Math.abs(y - downY) > touchSlop) {
                    startDrag(y);
                    if (dragging) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startPosition != INVALID_POSITION && Math.abs(y - downY) > touchSlop) {
                    startDrag(y);
                    if (dragging) {
                        // The list stops tracking this touch as a tap or a scroll.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (dragging) {
                    dragY = y;
                    if (dragListener != null) {
                        dragListener.onDrag(x, y, this);
                    }
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDrag(y, ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                startPosition = INVALID_POSITION;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(int y) {
        View item = getChildAt(startPosition - getFirstVisiblePosition());
        if (item == null || item.getWidth() == 0 || item.getHeight() == 0) {
            startPosition = INVALID_POSITION;
            return;
        }
        // The image is taken before the listener changes the row's look.
        dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(dragBitmap));
        dragView = item;
        dragOffsetY = downY - item.getTop();
        dragY = y;
        dragging = true;
        if (dragListener != null) {
            dragListener.onStartDrag(item);
        }
        invalidate();
    }

    /**
     * Only the vertical position picks the target row; above the first or below the last row
     * means the first or last visible row.
     */
    private void stopDrag(int y, boolean drop) {
        dragging = false;
        if (dragListener != null) {
            dragListener.onStopDrag(dragView);
        }
        dragView = null;
        dragBitmap = null;
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
            to = (getChildCount() > 0 && y < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        if (drop && to != INVALID_POSITION && to != startPosition && dropListener != null) {
            dropListener.onDrop(startPosition, to);
        }
        startPosition = INVALID_POSITION;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, null);
        }
    }
}
