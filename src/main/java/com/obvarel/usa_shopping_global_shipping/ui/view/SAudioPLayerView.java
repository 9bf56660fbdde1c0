package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.config.controls.AudioPlayer;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.ImageIconInputView;

public class SAudioPLayerView extends ImageIconInputView<SAudioValue> {
    public static SAudioPLayerView createView(Context context, AudioPlayer audioInput) {
        SAudioPLayerView view = new SAudioPLayerView(context);
        view.setControlId(audioInput.getControlId());
        view.setFrame(audioInput.getFrame());
        view.setRequired(false);
        return view;
    }

    SAudioValue value;

    public SAudioPLayerView(Context context) {
        super(context);
    }

    /**
     * Returns the stored object itself rather than a copy.
     */
    @Override
    public SAudioValue getValue() {
        return value;
    }

    @Override
    public void setValue(SAudioValue value) {
        // A null argument is replaced by a new SAudioValue, so the field is never null after this
        // call. A non-null argument is stored as a copy under this control's id.
        this.value = value != null ? value.clone(getControlId()) : new SAudioValue();
        if (value == null || value.isEmpty()) {
            setIconResourceId(R.drawable.play_audio_disabled);
        } else {
            setIconResourceId(R.drawable.play_audio);
        }
        showIcon();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while there is no value or the value is empty.
        if (value != null && !value.isEmpty()) {
            TabBottomAppActivity activity = (TabBottomAppActivity) getContext();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The path is parsed as it stands, without adding a file scheme, and the context must
            // be a TabBottomAppActivity.
            intent.setDataAndType(Uri.parse(value.getPath()), "audio/*");
            try {
                activity.startActivity(intent);
            }catch (ActivityNotFoundException noPlayers){
                Toast.makeText(getContext(), "No audio players", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
