package com.obvarel.usa_shopping_global_shipping.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableInputView;

import java.io.File;
import java.io.FileOutputStream;

public class ViewUtils {
    private static final String TAG = ViewUtils.class.getSimpleName();

    /**
     * Draws the view into a bitmap and writes it as a JPEG to getScreenShotPath(), replacing the
     * previous screenshot. Must run on the UI thread.
     */
    public static File makeScreenShot(View root) {
        File file = new File(getScreenShotPath());
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            bitmap.recycle();
        } catch (Exception e) {
            Log.e(TAG, "On making screenshot", e);
        }
        return file;
    }

    /**
     * The same path on every call, so the last screenshot can be found again (bug report).
     */
    public static String getScreenShotPath() {
        return new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), "screenshot.jpg").getPath();
    }

    /**
     * Height of all data rows of the list and the dividers between them. Header views are not
     * counted.
     */
    public static int measureList(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter == null) {
            return 0;
        }
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        if (count > 1) {
            height += listView.getDividerHeight() * (count - 1);
        }
        return height;
    }

    /**
     * The header keeps the height its layout params give it (the input's frame), also before it
     * has been laid out.
     */
    public static int measureListWithHeader(STableInputView listView) {
        View header = listView.getAdapter().getView(0, null, listView);
        return measureList(listView) + Math.max(listView.getHeaderHeight(), header.getLayoutParams().height);
    }

    /**
     * Lets a scrolling view inside a scrolling parent keep the gesture: the parents may not
     * intercept from DOWN until UP or CANCEL.
     */
    public static void processInnerScroll(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
    }

    public static boolean isInUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Puts the replacement where the placeholder is: same parent, index, layout params and id. A
     * replacement still attached elsewhere (a recreated fragment view) is detached first.
     */
    public static void replaceView(View placeholder, View replacement) {
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        int index = parent.indexOfChild(placeholder);
        ViewGroup.LayoutParams params = placeholder.getLayoutParams();
        parent.removeViewAt(index);
        if (replacement.getParent() != null) {
            ((ViewGroup) replacement.getParent()).removeView(replacement);
        }
        replacement.setId(placeholder.getId());
        parent.addView(replacement, index, params);
    }
}
