/*
 * Button themed from the application config. In the layout editor it keeps white fill and black
 * text; elsewhere it takes background, text colour, size and font from the button theme. A touch
 * listener swaps the background tint to a press colour on touch down and back on release or
 * cancel.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.styled;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

public class SystemButton extends Button {

    public static final String TAG = SystemButton.class.getSimpleName();
    /**
     * Tint reused by the touch listener to restore the normal look. It has no initializer, so the
     * value set in setTheme during construction is kept.
     */
    private int fill;

    public SystemButton(Context context) {
        super(context);
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTheme() {
        try {
            // Defaults used in the layout editor, where the config is not read.
            fill = Color.WHITE;
            int textColor = Color.BLACK;
            if (!isInEditMode()) {
                this.setBackgroundResource(R.drawable.btn_system_default);
                Config config = SnappiiApplication.getConfig();
                fill = config.getButtonTheme().getBackgroundColor().toColor();
                textColor = config.getButtonTheme().getTextColor().toColor();

                // Size in pixels is (initTextSize - 2) × scaleY. For example, 16 and 1.5 give 14 ×
                // 1.5 = 21 px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((config.getInitTextSize() - 2.0F) * config.getScaleY()));
                Typeface typeFace = StylingUtils.getTypeFaceOneOf(config.getGlobalFont(), "Verdana");
                // The font's own bold flag picks the style, so a bold face is set with
                // Typeface.BOLD.
                setTypeface(typeFace, typeFace.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            }
            setTextColor(textColor);
            // MULTIPLY tints the button drawable by the fill colour and keeps its shading.
            getBackground().setColorFilter(fill, PorterDuff.Mode.MULTIPLY);

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    int pressedColor;
                    // The press colour is read from the config on every touch event. When the
                    // config gives none, #FFBB00 is used.
                    AppColor pressColorConf = SnappiiApplication.getConfig().getButtonTheme().getPressColor();
                    if (pressColorConf != null) {
                        pressedColor = pressColorConf.toColor();
                    } else {
                        pressedColor = Color.parseColor("#FFBB00");
                    }
                    // A disabled button keeps its current tint and ignores touches for colouring.
                    if (isEnabled()) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // SRC_IN swaps the drawable's colours for the press colour but
                                // keeps its shape through its alpha.
                                getBackground().setColorFilter(pressedColor, PorterDuff.Mode.SRC_IN);
                                break;
                            case MotionEvent.ACTION_UP:
                                getBackground().setColorFilter(fill, PorterDuff.Mode.MULTIPLY);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                break;
                            default:
                                // Any other action, such as ACTION_CANCEL, also restores the
                                // normal tint, so a cancelled press does not stay highlighted.
                                getBackground().setColorFilter(fill, PorterDuff.Mode.MULTIPLY);
                                break;
                        }
                    }
                    // Returning false leaves the event unconsumed, so the normal press and click
                    // handling still runs.
                    return false;
                }
            });
        } catch (Exception e) {
            // An exception partway through leaves whatever styling was already applied and is only
            // logged.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
