/*
 * An input icon that records, plays or clears one audio clip. Tapping with no value starts the
 * recorder activity for a result, using a request code generated from this control's bundle. The
 * result then comes back through onActivityResult, which moves the recorded file into app storage
 * and makes it the new value. Tapping with a value opens a Play/Record/Clear dialog. Values are
 * copied on get and set under this control's id, and every set notifies the listener if it wants
 * to receive changes.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.AudioInput;
import com.obvarel.usa_shopping_global_shipping.soundrecorder.SoundRecorder;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.ImageIconInputView;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>, WaitActivityResult {
    private static final String TAG = SAudioInputView.class.getSimpleName();

    public static SAudioInputView createView(Context context, AudioInput audioInput) {
        SAudioInputView view = new SAudioInputView(context);
        view.setControlId(audioInput.getControlId());
        view.setFrame(audioInput.getFrame());
        view.audioInput = audioInput;
        view.setRequired(audioInput.isRequired());
        return view;
    }

    /**
     * Assigned only by createView. startRecord reads its max duration, so a view built with the
     * constructor alone has none.
     */
    AudioInput audioInput;
    private SAudioValue value;

    public SAudioInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnClickListener(this);
        setIconResourceId(R.drawable.record_audio);
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored value. Null stays null.
     */
    @Override
    public SAudioValue getValue() {
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SAudioValue value) {
        // The incoming value must be non-null. The stored copy takes this control's id whatever id
        // the argument carried, and the icon switches between record and play by emptiness.
        this.value = value.clone(getControlId());
        setEnabled(value.isEnabled());

        if (value.isEmpty()) {
            setIconResourceId(R.drawable.record_audio);
        } else {
            setIconResourceId(R.drawable.play_audio);
        }

        // getSViewListener() must return a listener here, or this call throws.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    /**
     * Bundles for other controls and results other than RESULT_OK are ignored. The returned Uri's
     * path is treated as a local file and renamed into a storage file under "audio" with a 3gp
     * extension. If the rename fails or an IOException is thrown, an error toast is shown and the
     * value is left as it was.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        boolean success = false;
        if (getControlId().equals(bundle.getControlId())) {
            if (bundle.getResultCode() == Activity.RESULT_OK) {
                SAudioValue newValue = new SAudioValue(getControlId());
                newValue.setEmpty(true);

                Cursor cursor = null;
                try {
                    Uri soundUri = ((Intent) bundle.getData()).getData();

                    String realPath = soundUri.getPath();
                    File sourceFile = new File(realPath);
                    File dest = SnappiiApplication.getInstance().getFileManager()
                            .fileToStorage("audio", getControlId(), "3gp");
                    // File.renameTo returns false instead of throwing when the move cannot be
                    // done, for example across file systems.
                    success = sourceFile.renameTo(dest);
                    if (success) {
                        newValue.setPath(dest.getAbsolutePath());
                        newValue.setEmpty(false);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "on saving audio", e);
                } finally {
                    if (cursor != null) cursor.close();
                }

                if (!success) {
                    Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                } else {
                    setValue(newValue);

                    if (getUserInputListener() != null) {
                        getUserInputListener().onUserInput();
                    }
                }
            }
        }
        // False is returned on every path, including after a successful save.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (value == null || value.isEmpty()) {
            startRecord();
        } else {
            // The positions 0, 1 and 2 of this array must match the cases in the switch below.
            String[] items = {Utils.getLocalString("playButton", "Play"), Utils.getLocalString("recordButton", "Record"), Utils.getLocalString("clearButton", "Clear")};
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            startPlaying();
                            break;
                        case 1:
                            startRecord();
                            break;
                        case 2:
                            clear();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            AlertDialog dialog = builder.setItems(items, listener).setCancelable(true).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).create();
            dialog.show();
        }
    }

    private void clear() {
        SAudioValue newValue = new SAudioValue(getControlId());
        newValue.setEmpty(true);
        setValue(newValue);
    }

    private void startPlaying() {
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = Uri.parse(value.getPath());
        if (StringUtils.isEmpty(uri.getScheme())) uri = Uri.parse("file://"+value.getPath());
        intent.setDataAndType(uri, "audio/*");
        try{
            activity.startActivity(intent);
        }catch (ActivityNotFoundException noPlayers){
            Toast.makeText(getContext(), "No audio players", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The duration limit is passed only when it is positive. The request code is generated from a
     * bundle holding this control's id, which is how onActivityResult can tell that a result
     * belongs to it.
     */
    private void startRecord() {
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        SBundle sBundle = new SBundle(getControlId());

        Intent recorderIntent = new Intent(getContext(), SoundRecorder.class);
        SnappiiApplication application = SnappiiApplication.getInstance();
        if (audioInput.getMaxDuration() > 0) recorderIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, audioInput.getMaxDuration());
        int requestCode = application.generateActivityRequestCode(sBundle);
        activity.startActivityForResult(recorderIntent, requestCode);
    }
}
