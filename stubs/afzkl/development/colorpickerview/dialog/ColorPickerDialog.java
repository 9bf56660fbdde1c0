// Replacement for the colour picker library's ColorPickerDialog: an AlertDialog with alpha, red, green and blue sliders over a swatch; getColor() gives the chosen colour.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import afzkl.development.colorpickerview.drawable.AlphaPatternDrawable;

/**
 * Picks the colour with four sliders, one per channel from 0 to 255, over a single swatch. The
 * library's dialog instead uses its colour picker view, which is a saturation and value square
 * with hue and alpha bars.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar alpha;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;
    private final View alphaRow;
    private final ColorDrawable swatch = new ColorDrawable();

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        View preview = new View(context);
        preview.setBackground(new LayerDrawable(new Drawable[] {new AlphaPatternDrawable((int) (5 * density)), swatch}));
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        alpha = addSlider(layout, "A", Color.alpha(initialColor));
        alphaRow = (View) alpha.getParent();
        red = addSlider(layout, "R", Color.red(initialColor));
        green = addSlider(layout, "G", Color.green(initialColor));
        blue = addSlider(layout, "B", Color.blue(initialColor));
        swatch.setColor(initialColor);
        setView(layout);
    }

    private SeekBar addSlider(LinearLayout layout, String label, int value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView name = new TextView(getContext());
        name.setText(label);
        row.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(this);
        row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    /** Without the alpha slider the colour is opaque. */
    public void setAlphaSliderVisible(boolean visible) {
        alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            alpha.setProgress(255);
        }
    }

    public int getColor() {
        return Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        swatch.setColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
