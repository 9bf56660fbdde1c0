/*
 * Text field that changes its background to show a required state and reports edits to a form. A
 * required, enabled field with blank text gets the required selector; every other state gets the
 * plain selector. Each call to setRequired, setEnabled or a text change on a required field
 * rebuilds the background. When the hosting SnappiiTabActivity's current fragment is a
 * FormPercentFillingListener, each text change on a required field also asks it to recalculate how
 * much of the form is filled.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.styled;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.interfaces.FormPercentFillingListener;
import com.obvarel.usa_shopping_global_shipping.ui.activities.SnappiiTabActivity;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

public class EditText extends android.widget.EditText implements TextWatcher {

    private boolean required;
    /**
     * Opacity applied to every background drawable: 255 (opaque) while enabled, 100 when disabled.
     */
    private int alpha = 255;

    public EditText(Context context) {
        super(context);
        addTextChangedListener(this);
        init();
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
        init();
    }

    public EditText(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(this);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(StylingUtils.getAppTypeFace());
            // Setting required to false also installs the first background, because setRequired
            // rebuilds it.
            setRequired(false);
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        setBackgroundDrawable(getBackgroundDrawable());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The alpha must change before the background is rebuilt, since getBackgroundDrawable
        // reads it.
        alpha = enabled ? 255 : 100;
        setBackgroundDrawable(getBackgroundDrawable());
    }

    private Drawable getBackgroundDrawable() {
        Drawable drawable;
        // All three conditions must hold for the required look, so a disabled or filled-in
        // required field looks like an optional one.
        if (isRequired() && StringUtils.isBlank(getText()) && isEnabled()) {
            drawable = getResources().getDrawable(R.drawable.field_required_selector);
        } else {
            drawable = getResources().getDrawable(R.drawable.field_not_required_selector);
        }
        drawable.setAlpha(alpha);
        return drawable;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Fields that are not required skip both the fill recalculation and the background
        // refresh.
        if (isRequired()) {
            if (getContext() instanceof SnappiiTabActivity) {
                Fragment currentFragment = ((SnappiiTabActivity) getContext()).peekCurrentFragment();
                if (currentFragment instanceof FormPercentFillingListener) {
                    ((FormPercentFillingListener) currentFragment).calculateFilling();
                }
            }
            // Rebuilding here makes the border switch as the text goes from blank to non-blank and
            // back.
            setBackgroundDrawable(getBackgroundDrawable());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
