package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

/**
 * Class which implements sign control view
 *
 */
public class SignView extends View
{

    /**
     * Pen width in pixels. It equals StateBundle's default brush size of 10.
     */
    private final int DEFAULT_STROKE_WIDTH = 10;

    public SignView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Ensures onDraw runs for this view.
        setWillNotDraw(false);
        // Drawing cache enabled so the rendered signature can be captured from the view.
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context)
    {
        super(context);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    /**
     * Initializes paint object
     */
    public void init()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins and caps smooth the strokes and turn the one-pixel tap segment into a
        // visible dot.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        paint.setColor(Color.BLACK);
        currentPath = new Path();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        Log.d("SignView", "Sign view layout start");
        // The bitmap is rebuilt and whitened on every layout pass, so strokes and setBitmap
        // content do not survive a relayout. The view must have non-zero width and height here.
        bmp = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
        canvasBmp = new Canvas(bmp);
        clearAll();
        Log.d("SignView", "Sign view layout finish");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        ViewUtils.processInnerScroll(this, event);
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Strokes build up in currentPath and are burned into the bitmap only on
                // ACTION_UP. Until then onDraw paints the path over the bitmap.
                currentPath.moveTo(event.getX(), event.getY());
                //adding longer line in case user just taps (no movement - no line)
                currentPath.lineTo(event.getX() + 1, event.getY() + 1);
                break;
            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                canvasBmp.drawPath(currentPath, paint);
                currentPath.reset();
                break;
            default:
                break;
        }
        invalidate();
        // Consuming the event keeps MOVE and UP events coming for this gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // bmp is null after clearCurrent until the next layout.
        if (bmp != null)
        {
            canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        canvas.drawPath(currentPath, paint);
    }

    /**
     * Returns a copy of the internal bitmap with the signature
     *
     * @return copy of the signature bitmap
     */
    public Bitmap getBitmap()
    {
        // Valid only after the first layout, when bmp exists.
        Bitmap bmpCopy = Bitmap.createBitmap(bmp);
        return bmpCopy;
    }

    /**
     * sets the stroke width
     *
     * @param strokeWidth stroke width
     */
    public void setStrokeWidth(float strokeWidth)
    {
        paint.setStrokeWidth(strokeWidth);
    }

    //canvas to draw on
    private Canvas canvasBmp;
    //bitmap to draw on
    private Bitmap bmp;
    //path (actual sketch)
    private Path currentPath;
    //a bitmap which can be used to initialize current bitmap (should be shown before a user draws)
    private Bitmap initialBitmap;
    //paint to draw
    private Paint paint;

    /**
     * Returns current stroke width
     *
     * @return stroke width
     */
    public float getStrokeWidth()
    {
        return paint.getStrokeWidth();
    }

    /**
     * sets the stroke colour
     *
     * @param colour colour to be set
     */
    public void setColor(int colour)
    {
        paint.setColor(colour);
    }

    /**
     * Returns current colour
     *
     * @return current colour
     */
    public int getColor()
    {
        return paint.getColor();
    }

    /**
     * Sets the background bitmap
     *
     * @param bitmap bitmap to be set as background
     */
    public void setBitmap(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            // Stretched to fill the canvas without keeping the aspect ratio. For example, a
            // 200×100 source maps (0,0,199,99) onto (0,0,w-1,h-1). It is drawn over the existing
            // content.
            canvasBmp.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1),
                    new RectF(0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            // Kept so that clearCurrent can restore it.
            initialBitmap = bitmap;
            invalidate();
        }
        else
        {
            // Null only forgets the initial bitmap. The canvas keeps what is drawn.
            initialBitmap = null;
        }
    }

    /**
     * Clears image and moves control to a white state
     */
    public void clearAll()
    {
        Paint p = new Paint();
        p.setStrokeWidth(0);
        p.setColor(Color.WHITE);
        // The default fill style covers the whole bitmap, so the stroke width has no effect.
        canvasBmp.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), p);
        currentPath.reset();
        invalidate();
    }

    /**
     * Sets signature to an initial state (if there was an initial bitmap set earlier, the method returns to that state)
     */
    public void clearCurrent()
    {
        if (initialBitmap == null)
        {
            // Dropping bmp and requesting layout makes onLayout build a fresh white bitmap.
            bmp = null;
            requestLayout();
        }
        else
        {
            // Redraws the initial bitmap, scaled over the whole canvas.
            setBitmap(initialBitmap);
        }
    }
}
