/*
 * A read-only text field that shows a calculated control's value. createView sets the control id,
 * then calls init, which looks the control up in the app config by that id, so the id must be set
 * first. init applies alignment, frame, hint, font size, colour, typeface and visibility, and
 * disables editing. setValue stores a re-keyed copy, notifies the view listener and shows its
 * text. getValue hands out another copy.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

public class SCalculatedFieldView extends SEditTextView implements
        SView<SValue> {
    private static final String TAG = SCalculatedFieldView.class.getName();

    protected SViewListener sViewListener = SViewListener.DUMMY;

    private SValue defaultValue;
    private SValue value;

    public SCalculatedFieldView(Context context) {
        super(context);
    }

    public static SView createView(Context context, CalculatedField input) {
        SCalculatedFieldView view = new SCalculatedFieldView(context);
        view.setControlId(input.getControlId());
        view.init();
        return view;
    }

    protected void init() {
        CalculatedField input = (CalculatedField) SnappiiApplication
                .getConfig().getControlById(getControlId());
        int horizontalGravity;
        // RIGHT and CENTER map to their own gravity and any other alignment maps to LEFT. The
        // chosen value is always combined with vertical centring.
        switch (input.getAlignment()) {
            case RIGHT:
                horizontalGravity = Gravity.RIGHT;
                break;
            case CENTER:
                horizontalGravity = Gravity.CENTER;
                break;
            default:
                horizontalGravity = Gravity.LEFT;
        }
        this.setGravity(horizontalGravity | Gravity.CENTER_VERTICAL);

        // Without a frame, both the background flag and the drawn background are turned off.
        if (!input.isShowFrame()) {
            setShowBackground(false);
            this.setBackgroundColor(Color.TRANSPARENT);
        }

        if (StringUtils.isNotBlank(input.getPlaceHolder())) {
            this.setHint(input.getPlaceHolder());
        }

        float fontSize = (float) input.getFontSize();
        // A non-positive configured size falls back to the app's initial text size scaled by
        // scaleX, in pixels. An initial size of 14 with scaleX 1.5 gives 21 px.
        if (fontSize <= 0) {
            Config config = SnappiiApplication.getConfig();
            fontSize = (float) (config.getInitTextSize() * config.getScaleX());
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        this.setInputType(InputType.TYPE_CLASS_TEXT);

        // Not focusable, no long press and no cursor, so the user cannot type into or select the
        // field.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setLongClickable(false);
        this.setCursorVisible(false);

        if (input.getFontColor() != null)
            this.setTextColor(input.getFontColor().toColor());

        this.setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()),
                StylingUtils.getStyleByName(input.getCustomFontStyle()));

        if (!input.isVisible()) {
            // INVISIBLE rather than GONE, so the hidden field still takes its space in the layout.
            this.setVisibility(View.INVISIBLE);
        }
        this.setFrame(input.getFrame());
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
        // Returns a copy, so callers cannot change the stored value. setValue must have run first,
        // or there is no value to copy.
        return value.clone(this.getControlId());
    }

    public void setValue(SValue value) {
        // The listener runs before setText, so at that moment the stored value is new but the
        // displayed text is still the old one.
        this.value = value.clone(this.getControlId());
        setEnabled(value.isEnabled());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
        this.setText(this.value.getTextValue());
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        defaultValue = value;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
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
}
