/*
 * Displays an image control that the user cannot edit. setValue stores a copy tagged with this
 * view's control id and looks up the Image config for that id to choose the scale type and a
 * fallback URL. It then loads the image asynchronously through ImageLoader and tells the
 * SImageViewListener once loading completes. createView sets the control id and frame, which
 * setValue relies on.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.Image;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SImageViewListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;

import org.apache.commons.lang3.StringUtils;

public class SImageView extends ImageView implements SView<SImageValue> {

    protected String controlId;
    private SnappiiFrame frame;
    private SImageValue value;
    private SImageValue defaultValue;

    private SImageViewListener listener;

    public SImageView(Context context) {
        super(context);
    }

    public SImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public SImageValue getValue() {
        // Returns the stored copy itself, not a new copy.
        return value;
    }

    @Override
    public void setValue(SImageValue value) {

        // value must not be null, since it is cloned without a check.
        this.value = value.clone(getControlId());

        // controlId must already be set and name an Image control, or the cast or the config
        // lookup fails.
        final Image control = (Image) SnappiiApplication.getConfig().getControlById(controlId);
        // Keeping the original ratio fits the whole image inside the view; otherwise it is
        // stretched to fill both dimensions.
        if (control.isKeepOriginalRatio()) {
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            setScaleType(ScaleType.FIT_XY);
        }
        String path;
        // An empty value falls back to the image URL in the control config.
        if (!this.value.isEmpty()) {
            path = this.value.getPath();
        } else {
            path = control.getImageUrl();
        }

        if (StringUtils.isNotBlank(path)) {

            // Loading runs asynchronously; only completion reaches the listener, while failure and
            // cancellation send no callback.
            ImageLoader.getInstance().displayImage(path, this, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    failReason.getType();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (listener != null) {
                        listener.onImageLoaded();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        } else {
            // With no path at all, a transparent resource replaces any earlier image.
            setImageResource(android.R.color.transparent);
        }
    }

    public SImageValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SImageValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public static SImageView createView(Context context, Image iImage) {
        SImageView imageView = new SImageView(context);

        imageView.setControlId(iImage.getControlId());
        imageView.setFrame(iImage.getFrame());
        return imageView;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The SViewListener is ignored; this view reports only through SImageViewListener.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }

    public SImageViewListener getImageViewListener() {
        return listener;
    }

    public void setImageViewListener(SImageViewListener listener) {
        this.listener = listener;
    }
}
