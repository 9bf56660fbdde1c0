/*
 * Builds a single-line or multi-line text field from a TextInput control and keeps an SValue in
 * step with what is typed. createView applies the control's hint, scaled text size, required flag,
 * default value, input type, font and frame. Once setValue has stored a copy of a given value,
 * each text change updates that copy and schedules a listener notification. The notification is
 * debounced so a burst of edits produces one callback.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.config.controls.TextInput;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

public class STextInputView extends SEditTextView implements SView<SValue> {
    private static final String TAG = STextInputView.class.getName();

    private Handler handler;
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SValue defaultValue;

    public STextInputView(Context context) {
        super(context);
    }

    public static SView createView(Context context, TextInput control) {
        STextInputView editText = new STextInputView(context);
        editText.setControlId(control.getControlId());
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            editText.setHint(control.getPlaceHolder());
        }
        Config config = SnappiiApplication.getConfig();
        // Text size is the configured base size times the horizontal scale factor, applied in raw
        // pixels; for example a base of 16 at scale 1.5 gives 24 px.
        float textSize = (float) (config.getInitTextSize() * config.getScaleX());
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editText.setRequired(control.isRequired());
        if (StringUtils.isNotBlank(control.getDefaultValue())) {
            // The default value is only stored on the view here; createView does not put it into
            // the field's text.
            SValue defaultValue = new SValue();
            defaultValue.setTextValue(control.getDefaultValue());
            editText.setDefaultValue(defaultValue);

        }

        // NUMBER allows decimals and a sign, EMAIL also sets the email flag, PASSWORD masks input,
        // and any other data type keeps the field's existing input type.
        if (DataType.NUMBER.equals(control.getDataType())) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (DataType.EMAIL.equals(control.getDataType())) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.email = true;
        } else if (DataType.TEXT.equals(control.getDataType())) {
            if (control.isScrollable()) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setGravity(Gravity.TOP | Gravity.LEFT);

                editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // While the field has focus the parent is told not to take over touches,
                        // so a drag scrolls the multi-line text instead of the surrounding layout.
                        v.getParent().requestDisallowInterceptTouchEvent(v.isFocused());
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // Let the parent intercept touch events again.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            default:
                                break;
                        }

                        // Returning false lets the EditText still handle the touch itself, for
                        // cursor placement and focus.
                        return false;
                    }
                });

            } else {

                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else if (DataType.PASSWORD.equals(control.getDataType())) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        editText.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
        editText.setFrame(control.getFrame());
        return editText;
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        // The view keeps its own copy under its own control id, so later typing changes that copy
        // and not the caller's object.
        this.value = value.clone(getControlId());
        // Emptiness and the enabled flag are read from the passed value, while the shown text
        // comes from the copy.
        if (value.isEmpty()) {
            this.setText("");
        } else {
            this.setText(this.value.getTextValue());
        }
        setEnabled(value.isEnabled());
        notifyViewListener();
    }

    /**
     * Each call cancels callbacks pending on the previous handler and posts a new one for 300 ms,
     * so typing three characters 100 ms apart fires onValueChanged once, 300 ms after the last
     * keystroke.
     */
    public void notifyViewListener() {
        if (sViewListener.wantReceive()) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            handler = new Handler();
            final STextInputView view = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sViewListener.onValueChanged(view);
                }
            }, 300);
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        defaultValue = value;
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
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Before setValue has been called there is no value, so text changes are neither recorded
        // nor reported; afterwards each change clears the default flag and sets empty when the
        // text has zero length.
        if (this.value != null) {
            this.value.setDefault(false);
            this.value.setTextValue(text.toString());
            this.value.setEmpty(StringUtils.isEmpty(text));
            notifyViewListener();
        }

    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the stored value's enabled flag in step with the widget.
        if (value != null) {
            value.setEnabled(enabled);
        }
    }

}
