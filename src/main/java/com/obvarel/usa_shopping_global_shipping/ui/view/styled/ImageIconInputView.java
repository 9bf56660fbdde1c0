/*
 * Abstract input view that stacks a full-size, centre-cropped image under a centred icon and marks
 * itself with a border when a value is required. showImage loads a path through Universal Image
 * Loader. A failed load brings the icon back. A finished load can hide the icon, records the
 * bitmap size and drops the border. drawImageBorder asks an EmptyValidator whether getValue() is
 * empty. setRequired, setEnabled, showIcon and hideImage each redraw the border. The control id,
 * frame and listeners are plain fields kept for subclasses and for the SView contract.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.styled;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.ui.validation.EmptyValidator;
import com.obvarel.usa_shopping_global_shipping.ui.validation.ValidationStatus;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCanBeChanged;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;

public abstract class ImageIconInputView<V extends SValue> extends RelativeLayout implements View.OnClickListener, SCanBeChanged, SView<V> {

    private UserInputListener userInputListener;
    private SnappiiFrame frame;
    private String controlId;
    private ImageView iconView;
    private ImageView imageView;
    private boolean required;

    /**
     * Starts as SViewListener.DUMMY rather than null, so callers can use getSViewListener() before
     * any listener is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Image height and width stay 0 until a load completes with a non-null bitmap.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;

    public ImageIconInputView(final Context context) {
        super(context);
        init();
    }

    private void init() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // The image is added first and the icon second, so the icon draws on top of the image.
        this.addView(imageView, params);

        iconView = new ImageView(getContext());
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(iconView, params);

        setOnClickListener(this);
    }

    public void setIconResourceId(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Only reassigns the field. The ImageView that init added stays in the layout, and later calls
     * act on the new reference.
     */
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void showImage(String path) {
        showImage(path, true);
    }

    public void showImage(String path, final boolean hideIcon) {
        // Caching is off in memory and on disk, so each call reloads the path. EXIF data is read
        // so the photo shows in its recorded orientation.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(path, imageView, displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failed load shows the icon again, which also redraws the border.
                showIcon();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (hideIcon) {
                    hideIcon();
                }
                // A null bitmap keeps the earlier size and leaves the border as it was.
                if (bitmap != null) {
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    // Once a bitmap is shown, the required border is removed whatever the
                    // validation state is.
                    removeImageBorder();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    public void hideImage() {
        // Clearing the drawable comes before showIcon, so the border check sees the view without
        // its picture.
        imageView.setImageDrawable(null);
        showIcon();
    }

    public void showIcon() {
        iconView.setVisibility(View.VISIBLE);
        drawImageBorder();
    }

    public void hideIcon() {
        iconView.setVisibility(View.GONE);
    }

    public void setRequired(boolean required) {
        this.required = required;
        drawImageBorder();
    }

    /**
     * Draw image border when input is required
     */
    public void drawImageBorder() {
        // A null value counts as empty, so a required view with no value gets the required border.
        ValidationStatus status = ValidationStatus.IS_EMPTY;
        if (getValue() != null) {
            EmptyValidator validator = new EmptyValidator();
            validator.setValue(getValue());
            status = validator.validate().getStatus();
        }
        // The required border needs all three conditions. For example, a disabled required view
        // with an empty value gets the plain selector.
        if (required && isEnabled() && status == ValidationStatus.IS_EMPTY) {
            imageView.setBackgroundResource(R.drawable.image_required_selector);
        } else {
            imageView.setBackgroundResource(R.drawable.image_not_required_selector);
        }
    }

    /**
     * Remove border for required image
     */
    private void removeImageBorder() {
        imageView.setBackgroundResource(R.drawable.image_not_required_selector);
    }

    @Override
    public void onClick(final View view) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!isInEditMode()) {
            // isInEditMode() is true in the layout editor, where the fade is skipped. Enabling
            // fades in; disabling fades to partly transparent.
            Animation animation = AnimationUtils.loadAnimation(getContext(), enabled ? R.anim.fade_in : R.anim.fade_out_semi);
            startAnimation(animation);
        }
        drawImageBorder();
    }

    protected int getImageHeight() {
        return imageHeight;
    }

    protected int getImageWidth() {
        return imageWidth;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    protected UserInputListener getUserInputListener() {
        return userInputListener;
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }
}
