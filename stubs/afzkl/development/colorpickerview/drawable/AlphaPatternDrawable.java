// Replacement for the colour picker library's AlphaPatternDrawable: a grey and white checkerboard to show translucent colours against.
package afzkl.development.colorpickerview.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {
    private final int squareSize;
    private final Paint white = new Paint();
    private final Paint gray = new Paint();

    public AlphaPatternDrawable(int squareSize) {
        this.squareSize = Math.max(1, squareSize);
        white.setColor(0xFFFFFFFF);
        gray.setColor(0xFFCBCBCB);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        for (int top = bounds.top, row = 0; top < bounds.bottom; top += squareSize, row++) {
            for (int left = bounds.left, col = 0; left < bounds.right; left += squareSize, col++) {
                canvas.drawRect(left, top, Math.min(left + squareSize, bounds.right), Math.min(top + squareSize, bounds.bottom),
                        (row + col) % 2 == 0 ? white : gray);
            }
        }
    }

    /** The pattern is always drawn opaque. */
    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * Ignores the filter, just as setAlpha ignores its argument. The library's drawable throws
     * UnsupportedOperationException from both methods.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
