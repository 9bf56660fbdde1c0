/*
 * Lets the user set an image for a form control, either a photo (type 1) or a finger drawing (type
 * 2), and holds the result as an SImageValue. A click opens a dialog of actions built from the
 * control's config; picking one launches the gallery, the camera or DrawActivity through the
 * hosting TabBottomAppActivity. An SBundle records the control id and the chosen action, so
 * onActivityResult can match the result to this view. A successful result is copied into a new
 * timestamped jpg from FileManager and stored through setValue, which updates the image, the
 * enabled state and the SViewListener. Brush size and colour carry over between drawing sessions
 * and are kept in the StateBundle for drawing inputs.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.common.io.Files;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.controls.DrawingInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.PhotoInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DrawActivity;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.ImageIconInputView;
import com.obvarel.usa_shopping_global_shipping.utils.IOUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SImageInputView extends ImageIconInputView<SImageValue> implements View.OnClickListener,
        CanSaveState, SCanBeChanged, SView<SImageValue>, WaitActivityResult {
    /**
     * Log tag.
     */
    public static final String TAG = SImageInputView.class.getSimpleName();
    /**
     * Starts as an empty value so isEmpty and setEnabled have a value before setValue runs.
     */
    private SImageValue value = SImageValue.createEmpty();
    /**
     * 1 for photo input and 2 for drawing input, as chosen in createView; it selects the default
     * icon and whether brush state is saved.
     */
    private int type;
    private int brushColor = Color.BLACK;
    /**
     * Default stroke width sent to DrawActivity; clear resets it to this same 10.
     */
    private float brushSize = 10;

    public SImageInputView(Context context, int type) {
        super(context);
        init(type);
    }

    private void init(int type) {
        this.type = type;
        setDefaultIcon();
        // Both known types use FIT_XY; any other type keeps the ImageView's current scale type.
        switch (this.type) {
        case 1:
            getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
            break;
        case 2:
            getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
            break;
        }
    }

    private void setDefaultIcon() {
        // Any type other than 1 or 2 sets no icon.
        switch (type) {
        case 1:
            setIconResourceId(2130837627);
            break;
        case 2:
            setIconResourceId(2130837582);
            break;
        }
    }

    public static SImageInputView createView(Context context, SnappiiButton sButton) {
        // type 2 is finger drawing input, type 1 is photo input
        SImageInputView view = new SImageInputView(context,
                sButton instanceof DrawingInput ? 2 : 1);
        view.setControlId(sButton.getControlId());
        view.setFrame(sButton.getFrame());
        if (sButton instanceof PhotoInput) {
            view.setRequired(((PhotoInput) sButton).isRequired());
        } else if (sButton instanceof DrawingInput) {
            view.setRequired(((DrawingInput) sButton).isRequired());
        }
        return view;
    }

    @Override
    public SImageValue getValue() {
        // Returns a copy tagged with this control id, so callers that change it do not alter the
        // stored value.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SImageValue value) {
        // A null value is treated as empty, so the enabled and listener steps below always have a
        // value to work with.
        if (value == null) {
            value = SImageValue.createEmpty();
        }

        // Empty values are stored as given and hide the image; non-empty ones are copied and
        // retagged, and a blank path falls back to the default icon.
        if (value.isEmpty()) {
            this.value = value;
            hideImage();
        } else {
            this.value = value.clone(getControlId());
            if (StringUtils.isNotBlank(value.getPath())) {
                showImage(value.getPath());
            } else {
                setDefaultIcon();
            }
        }
        // Uses the incoming value's enabled flag, so every value passed in also decides whether
        // the view is enabled.
        setEnabled(value.isEnabled());

        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    public void onClick(View arg0) {
        // The control config is looked up on each click, so the dialog reflects the current config
        // for this id.
        SnappiiButton button = SnappiiApplication.getConfig().getControlById(getControlId());
        editImage(button);
    }

    private void editImage(final SnappiiButton button) {

        try {
            // Insertion order sets the dialog item order; keys are the localized labels shown and
            // values the action keys, so two equal labels would collapse into one entry.
            final Map<String, String> actionList = new LinkedHashMap<String, String>();
            if (button instanceof PhotoInput) {
                actionList
                        .put(Utils.getLocalString("chooseLibraryOption"), "chooseLibraryOption");
                actionList.put(Utils.getLocalString("takePhotoOption"), "takePhotoOption");
                if (((PhotoInput) button).isAllowMemos()) {
                    actionList.put(Utils.getLocalString("drawPhotoOption"), "drawPhotoOption");
                }
            } else if (button instanceof DrawingInput) {
                actionList.put(Utils.getLocalString("drawPhotoOption"), "drawPhotoOption");
            }
            // Clear is offered only when an image is present.
            if (!isEmpty()) {
                actionList.put(Utils.getLocalString("clearButton"), "clearButton");
            }

            final String[] items = actionList.keySet().toArray(new String[actionList.size()]);

            Context context = getContext();
            if (context instanceof TabBottomAppActivity) {
                ((TabBottomAppActivity) context).hideKeyboard();
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SnappiiApplication application = SnappiiApplication.getInstance();
                    // The bundle tags the request with this control id and, further down, the
                    // action, so the result can be routed back to this view.
                    SBundle sb = new SBundle(getControlId());

                    // which indexes items, whose order matches the map's, to recover the action
                    // key.
                    String actionKey = actionList.get(items[which]);
                    Intent intent = null;
                    if ("chooseLibraryOption".equals(actionKey)) {
                        // choose photo from gallery

                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        sb.getBundle().putString("activityResultType", "chooseLibraryOption");
                    } else if ("takePhotoOption".equals(actionKey)) {
                        // take a photo
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // file for the camera output
                        FileManager fileManager = application.getFileManager();
                        File output;
                        // The camera writes to a file for this control; its URI is also kept in
                        // the bundle, because onActivityResult reads the photo from that path.
                        output = fileManager.getFile(button.getControlId());

                        Uri uri = Uri.fromFile(output);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        sb.getBundle().putString("activityResultType", "takePhotoOption");

                        sb.getBundle().putString(MediaStore.EXTRA_OUTPUT, uri.toString());
                    } else if ("drawPhotoOption".equals(actionKey)) {
                        intent = new Intent(getContext(), DrawActivity.class);

                        // An existing image is handed to DrawActivity; the measured size, the
                        // control id and the current brush go with it, so drawing resumes with the
                        // last stroke width and colour.
                        if (!isEmpty()) {
                            intent.putExtra("image_uri", value.getPath());
                        }
                        int srcWidth = getMeasuredWidth();
                        int srcHeight = getMeasuredHeight();

                        intent.putExtra("src_width", srcWidth);
                        intent.putExtra("src_height", srcHeight);
                        intent.putExtra("control_id", getControlId());
                        intent.putExtra("stroke_width", brushSize);
                        intent.putExtra("brush_color", brushColor);
                        sb.getBundle().putString("activityResultType", "drawPhotoOption");
                    } else if ("clearButton".equals(actionKey)) {
                        // Clearing launches nothing, since intent stays null.
                        clear();
                        if (getUserInputListener() != null) {
                            getUserInputListener().onUserInput();
                        }
                    }

                    if (intent != null) {
                        // The request code comes from the application for this bundle; getContext
                        // must be a TabBottomAppActivity here or the cast throws.
                        int requestCode = application.generateActivityRequestCode(sb);
                        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            };

            // An empty drawing input has only the draw action in items, because clear is left out
            // when empty, so index 0 is draw and the dialog is skipped; the listener never uses
            // the null dialog.
            if (isEmpty() && button instanceof DrawingInput) {
                // if there is no image, don't show the dialog, just let user draw.
                listener.onClick(null, 0);
            } else {
                new AlertDialog.Builder(getContext())
                        .setItems(items, listener)
                        .setCancelable(true)
                        .setNegativeButton(
                                Utils.getLocalString("cancelButton", "Cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create().show();
            }
        } catch (Exception e) {
            // Any failure while building the dialog, or while running the direct draw action
            // above, is logged and the click does nothing further.
            Log.e(TAG, "Error on CameraView", e);
        }

    }

    /**
     * @return true if there is no image.
     */
    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {

        // Results for other controls are ignored; for this control only RESULT_OK is handled, so a
        // cancelled pick leaves the value unchanged.
        final boolean mayBeDone = getControlId().equals(sBundle.getControlId());
        try {
            if (mayBeDone) {

                TabBottomAppActivity activity = (TabBottomAppActivity) getContext();

                switch (sBundle.getResultCode()) {
                case Activity.RESULT_OK:
                    FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
                    // The current image file is removed before a new destination is made; each
                    // result gets a fresh file named from the current time in milliseconds with a
                    // jpg extension.
                    removeOldLocalImageFile();
                    File destFile = fileManager.fileToStorage(getControlId(),
                            Long.toString(System.currentTimeMillis()), "jpg");

                    // set value and call listener
                    SImageValue tmpVal = new SImageValue();
                    Bundle bundle = sBundle.getBundle();
                    String activityType = bundle.getString("activityResultType");
                    // The camera photo path comes from the URI saved in the bundle when the
                    // request was made; the temporary file is copied to storage and then deleted.
                    if ("takePhotoOption".equals(activityType)) {
                        String imgFromCamera = bundle.getString(MediaStore.EXTRA_OUTPUT);
                        File tmp = new File(Uri.parse(imgFromCamera).getPath());

                        // store in permanent storage
                        Files.copy(tmp, destFile);

                        // dispose tmp file
                        tmp.delete();

                        tmpVal.setPath(Uri.fromFile(destFile).toString());
                        tmpVal.setEmpty(false);
                    } else if ("drawPhotoOption".equals(activityType)) {

                        // get file from draw activity
                        String filePath = sBundle.getData().getExtras().getString("file");
                        // DrawActivity returns its output file path under "file" along with the
                        // brush it ended with; both are read back so the next drawing session
                        // starts from them.
                        File f = new File(filePath);
                        // copy to destination file
                        Files.copy(f, destFile);
                        // dispose temporary
                        f.delete();

                        tmpVal.setPath(Uri.fromFile(destFile).toString());
                        tmpVal.setEmpty(false);
                        brushSize = sBundle.getData().getExtras().getFloat("stroke_width");
                        brushColor = sBundle.getData().getExtras().getInt("brush_color");
                    } else if ("chooseLibraryOption".equals(activityType)) {

                        // A gallery pick is read through the content resolver from the result's
                        // data URI and written to the destination file.
                        InputStream iStream = activity.getContentResolver().openInputStream(
                                sBundle.getData().getData());

                        fileManager.writeStreamToFile(iStream, destFile);

                        tmpVal.setPath(Uri.fromFile(destFile).toString());
                        tmpVal.setEmpty(false);
                    }

                    // setValue copies tmpVal with this control id, shows the image and notifies
                    // the SViewListener; the user input listener is told separately because this
                    // change came from the user.
                    setValue(tmpVal);

                    if (getUserInputListener() != null) {
                        getUserInputListener().onUserInput();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Returns false for every result, whether or not it was handled here.
        return false;
    }

    public void removeOldLocalImageFile() {
        // Deletes the file behind the current value through IOUtils; onActivityResult calls this
        // before storing a new result.
        IOUtils.removeLocalImageFile(value);
    }

    /**
     * remove the image and reset the brush.
     */
    public void clear() {
        // Works on a copy from getValue, so the empty value goes through setValue, which hides the
        // image and notifies listeners like any other change.
        final SImageValue val = getValue();
        val.setEmpty(true);
        val.setPath(null);
        val.setTextValue(null);
        setValue(val);
        brushSize = 10;
        brushColor = Color.BLACK;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a change and keeps the stored value's enabled flag in line with the view's.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            value.setEnabled(enabled);
        }
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        // Brush state is saved only for drawing inputs; photo inputs keep nothing here.
        if (type == 2) {
            stateBundle.setDrawInputBrushSize(getControlId(), brushSize);
            stateBundle.setDrawInputColor(getControlId(), brushColor);
        }
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        // Restores the brush for drawing inputs under this control id.
        if (type == 2) {
            brushSize = stateBundle.getDrawInputBrushSize(getControlId());
            brushColor = stateBundle.getDrawInputColor(getControlId());
        }
    }
}
