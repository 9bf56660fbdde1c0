/*
 * A ToggleButton that shows a boolean form control as yes/no text (DEFAULT) or as two images
 * (CHECKBOX), configured by a BooleanInput. createView builds the view and registers it as its own
 * checked-change listener. For CHECKBOX it also registers the view as the image-loader callback
 * for both icons. setValue pushes a stored value into the checked state and visuals. User toggles
 * flow back through onCheckedChanged, which writes the yes or no value text and notifies both
 * listeners. Loaded bitmaps are cached by URI and repainted through updateView.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.HashMap;
import java.util.Map;

public class SBooleanInputView extends ToggleButton implements
        CompoundButton.OnCheckedChangeListener, ImageLoadingListener,
        SCanBeChanged, SView<SValue> {

    private static final String TAG = SBooleanInputView.class.getName();

    private BooleanInput input;

    /**
     * Starts as a dummy so calls can check wantReceive without a null test; userInputListener, by
     * contrast, may stay null and is checked before use.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private UserInputListener userInputListener;

    private SnappiiFrame frame;

    /**
     * Bitmaps keyed by the URI they were requested with. A lookup returns null until that URI's
     * load completes, so setValue and onCheckedChanged may paint a null bitmap until updateView
     * repaints.
     */
    private Map<String, Bitmap> icons = new HashMap<String, Bitmap>();

    private SBooleanValue defaultValue;
    private SBooleanValue value;

    protected String controlId;

    public SBooleanInputView(Context context) {
        super(context);
    }

    public static SView createView(Context context, BooleanInput input) {
        SBooleanInputView view = new SBooleanInputView(context);
        // Must be set before anything else, since setValue, onCheckedChanged, setLabelView and
        // updateView all read input.
        view.input = input;
        view.setControlId(input.getControlId());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()),
                StylingUtils.getStyleByName(input.getCustomFontStyle()));
        view.setPadding(0, 0, 0, 0);
        // Both cases set the on/off labels. Only CHECKBOX also requests the no and yes images, so
        // only that type receives the loader callbacks that lead to updateView.
        switch (input.getType()) {
            case DEFAULT:
                view.setLabelView(input);
                break;
            case CHECKBOX:
                view.setLabelView(input);
                view.loadIcon(input.getNoImage());
                view.loadIcon(input.getYesImage());
                break;
        }
        view.setFrame(input.getFrame());
        // Registered last, so the setup above never runs onCheckedChanged. After this, every
        // checked-state change runs it, including setChecked calls from setValue.
        view.setOnCheckedChangeListener(view);
        return view;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public SValue getValue() {
        return value;
    }

    public void setValue(SValue value) {
        // The stored value is a copy re-keyed to this control, but the yes/no test below reads the
        // caller's value, whose asBoolean looks up the control by its own id. A true result with
        // an empty copy still shows the no state.
        this.value = (SBooleanValue) value.clone(getControlId());
        SBooleanValue booleanValue = (SBooleanValue) value;
        if (booleanValue.asBoolean() && !this.value.isEmpty()) {
            // With the listener registered, setChecked fires onCheckedChanged when the state
            // actually flips. That rewrites the stored text, clears its empty flag and notifies
            // the user-input listener. The explicit setText or setImageView below covers the case
            // where the state did not change and no callback ran.
            setChecked(true);
            switch (input.getType()) {
                case DEFAULT:
                    this.setText(input.getYesLabel());
                    break;
                case CHECKBOX:
                    setImageView(icons.get(input.getYesImage()));
                    break;
            }
        } else {
            setChecked(false);
            switch (input.getType()) {
                case DEFAULT:
                    this.setText(input.getNoLabel());
                    break;
                case CHECKBOX:
                    setImageView(icons.get(input.getNoImage()));
                    break;
            }
        }
        // Applied after the visuals. The overridden setEnabled forwards only real changes.
        this.setEnabled(booleanValue.isEnabled());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calls with the same flag as the current state do nothing, so the superclass state
        // refresh runs only on an actual change.
        if (enabled != this.isEnabled()) {
            super.setEnabled(enabled);
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SBooleanValue value) {
        defaultValue = value;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mutates the stored value in place, so an object obtained earlier from getValue sees the
        // new text. setValue must have run first, or there is no value to write to.
        SValue sValue = this.getValue();
        if (isChecked) {
            switch (input.getType()) {
                case DEFAULT:
                    this.setText(input.getYesLabel());
                    break;
                case CHECKBOX:
                    setImageView(icons.get(input.getYesImage()));
                    break;
            }
            sValue.setTextValue(input.getYesValue());
        } else {
            switch (input.getType()) {
                case DEFAULT:
                    this.setText(input.getNoLabel());
                    break;
                case CHECKBOX:
                    setImageView(icons.get(input.getNoImage()));
                    break;
            }
            sValue.setTextValue(input.getNoValue());
        }
        // Any toggle marks the value non-empty, which setValue and updateView require before they
        // show the yes state.
        sValue.setEmpty(false);
        // The user-input listener is told before the view listener.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
        sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    private void setLabelView(BooleanInput input) {
        // ToggleButton shows textOn/textOff on each checked change, so null labels are replaced by
        // empty text.
        if (input.getYesLabel() == null)
            this.setTextOn("");
        else
            this.setTextOn(input.getYesLabel());

        if (input.getNoLabel() == null)
            this.setTextOff("");
        else
            this.setTextOff(input.getNoLabel());
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Stores the bitmap under the requested URI and repaints from the current value. Failed or
        // cancelled loads leave no entry.
        icons.put(imageUri, loadedImage);
        updateView();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    private void setImageView(Bitmap icon) {
        // The icon becomes the whole button background, replacing the default toggle look.
        Drawable drawable = new BitmapDrawable(this.getResources(), icon);
        setBackgroundDrawable(drawable);
        refreshDrawableState();
    }

    private void updateView() {
        // With no value yet, the no image shows. Otherwise the yes image shows only when asBoolean
        // is true and the value is not empty, the same rule setValue uses.
        if (value == null) {
            setImageView(icons.get(input.getNoImage()));
        } else {
            if (value.asBoolean() && !value.isEmpty()) {
                setImageView(icons.get(input.getYesImage()));
            } else {
                setImageView(icons.get(input.getNoImage()));
            }
        }
    }

    public void loadIcon(String imageUri) {
        // Results arrive asynchronously through this view's ImageLoadingListener methods.
        ImageLoader.getInstance().loadImage(imageUri, this);
    }
}
