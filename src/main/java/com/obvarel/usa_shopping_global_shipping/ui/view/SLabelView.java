/*
 * Shows a text control configured by a Label. createView sets the alignment, a font size clamped
 * to the frame height, the colour, the typeface and whether the label may grow; labels that may
 * not grow get a fixed line count and an ellipsis. setValue stores a copy of the value tagged with
 * this control id and shows its text. For a resizable label that is not linked to another control,
 * it also remeasures the view so its height fits the text.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.Label;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

public class SLabelView extends TextView implements SView<SValue> {

    protected String controlId;
    private SnappiiFrame frame;
    private SValue value;
    /**
     * Set only in createView: true unless resizing was turned off or the label belongs to a
     * button.
     */
    private boolean resizable;

    public SLabelView(Context context) {
        super(context);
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
        // A null value becomes a new SValue for this control, so the text is always set from a
        // value.
        if (value != null) {
            this.value = value.clone(getControlId());
        } else {
            this.value = new SValue(getControlId());
        }
        setText(this.value.getTextValue());

        if (needAdjustHeight()) {
            adjustHeight();
        }
    }

    private boolean needAdjustHeight() {
        // Requires controlId to name a Label in the config; a label with a non-empty linked
        // control id never resizes.
        Label control = (Label) SnappiiApplication.getConfig().getControlById(controlId);
        // can adjust height just when: resizable, not linked to other field
        return resizable && !StringUtils.isNotEmpty(control.getLinkedControlId());
    }

    private void adjustHeight() {
        ViewParent parent = getParent();

        // Without a parent there are no layout params to update, so the height change is skipped.
        if (parent != null) {

            int widthSpec = View.MeasureSpec.makeMeasureSpec((int) frame.getWidth(),
                    View.MeasureSpec.EXACTLY);
            // Width is fixed to the frame width; the height spec 0 means UNSPECIFIED, so the
            // measured height is what the text needs at that width.
            measure(widthSpec, 0);

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();

            // Asks the parent to lay out again so the new height takes effect.
            parent.requestLayout();
        }
    }
    public static SLabelView createView(Context context, Label iLabel, boolean removeResize) {
        SLabelView labelView = new SLabelView(context);

        labelView.setControlId(iLabel.getControlId());

        // A missing or unknown alignment falls back to left and an unknown vertical alignment to
        // top; the vertical flag is OR-ed into the horizontal gravity.
        String alignMent = iLabel.getTextAlignment();

        if ("left".equals(alignMent)) {
            labelView.setGravity(Gravity.LEFT);
        } else if ("right".equals(alignMent)) {
            labelView.setGravity(Gravity.RIGHT);
        } else if ("center".equals(alignMent)) {
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            labelView.setGravity(Gravity.LEFT);
        }

        String vertAlignment = iLabel.getVerticalAlign();
        if ("top".equals(vertAlignment)) {
            labelView.setGravity(labelView.getGravity() | Gravity.TOP);
        } else if ("middle".equals(vertAlignment)) {
            labelView.setGravity(labelView.getGravity() | Gravity.FILL_VERTICAL);
        } else if ("bottom".equals(vertAlignment)) {
            labelView.setGravity(labelView.getGravity() | Gravity.BOTTOM);
        } else {
            labelView.setGravity(labelView.getGravity() | Gravity.TOP);
        }

        SnappiiFrame frame = iLabel.getFrame();
        // keep the font size within the frame height
        double fontSize = iLabel.getFontSize();
        float fSize;
        // A font size of 20 in a frame of height 18 gives 18 * 0.9 = 16.2 px, while 16 in the same
        // frame stays 16.
        if (fontSize < frame.getHeight()) {
            fSize = (float)fontSize;
        } else {
            fSize = (float) (frame.getHeight() * 0.9f);
        }

        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize);

        labelView.setTextColor(iLabel.getColor().toColor());

        String fontName = iLabel.getCustomFontName();

        if (StringUtils.isEmpty(fontName)) {
            fontName = SnappiiApplication.getConfig().getGlobalFont();
        }

        // The global font is used when the label has none, with Verdana passed as the alternative.
        labelView.setTypeface(StylingUtils.getTypeFaceOneOf(fontName, "Verdana"));

        labelView.resizable = !removeResize && !iLabel.isForButton();

        labelView.setFrame(iLabel.getFrame());
        if (labelView.resizable) {
            // Resizable labels never shrink below the frame height.
            labelView.setMinHeight((int) iLabel.getFrame().getHeight());
        } else {

            double labelFrameHeight = iLabel.getFrame().getHeight();
            double textSize = labelView.getTextSize();
            //*1.2 to ensure that last line is not cut out
            int calcLine = (int) Math.ceil(labelFrameHeight / (textSize * 1.2d));
            labelView.setLines(calcLine);

            // Text beyond those lines ends in an ellipsis.
            labelView.setEllipsize(TextUtils.TruncateAt.END);
        }

        return labelView;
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
     * The listener is ignored, so the label reports no changes.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }

}
