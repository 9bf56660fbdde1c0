/*
 * Provides a form control that records a video through the platform camera app and keeps the
 * result as an SVideoValue with a JPEG thumbnail. A tap starts recording when nothing is stored;
 * otherwise it offers Play, Record or Clear. startRecord reserves an mp4 file, puts its URI in an
 * SBundle and launches capture with a request code the application generates from that bundle.
 * onActivityResult takes the bundle for this control id, builds a new value from the stored URI,
 * writes a thumbnail and passes the value to setValue. setValue updates the icon and image and
 * notifies the view listener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoInput;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.ImageIconInputView;
import com.obvarel.usa_shopping_global_shipping.utils.IOUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SVideoInputView extends ImageIconInputView<SVideoValue>
    implements SView<SVideoValue>, WaitActivityResult {
  private final static String TAG = SVideoInputView.class.getSimpleName();

  /**
   * Configuration read by startRecord for the duration limit and recording quality; only
   * createView assigns it, so a view that records must be built through createView.
   */
  VideoInput videoInput;
  /**
   * Copied in and out with clone under this view's control id, so callers get separate instances
   * from the one stored here.
   */
  private SVideoValue value;

  public static SVideoInputView createView(Context context, VideoInput videoInputControl) {
    SVideoInputView view = new SVideoInputView(context);
    view.setControlId(videoInputControl.getControlId());
    view.setFrame(videoInputControl.getFrame());
    view.videoInput = videoInputControl;
    view.setRequired(videoInputControl.isRequired());
    return view;
  }

  public SVideoInputView(Context context) {
    super(context);
    init();
  }

  /**
   * The view is its own click listener, and the icon set here is the one setValue restores for an
   * empty value.
   */
  private void init() {
    setOnClickListener(this);
    setIconResourceId(2130837655);
    getIconView().bringToFront();
  }

  public SVideoValue getValue() {
    // Returns null until a value has been set or recorded.
    return value != null ? value.clone(getControlId()) : null;
  }

  /**
   * value must be non-null because it is cloned before anything else is read from it; a listener
   * must also be set, since getSViewListener is called unconditionally.
   */
  public void setValue(SVideoValue value) {
    this.value = value.clone(getControlId());
    setEnabled(value.isEnabled());
    if (value.isEmpty()) {
      hideImage();
      setIconResourceId(2130837655);
    } else {
      showImage(value.getThumbnail(), false);
      setIconResourceId(2130837630);
    }
    if (getSViewListener().wantReceive()) {
      getSViewListener().onValueChanged(this);
    }
  }

  @Override
  public boolean onActivityResult(SBundle resultBundle) {
    // Results addressed to another control are ignored, and every path returns false.
    if (getControlId().equals(resultBundle.getControlId())) {
      if (resultBundle.getResultCode() == Activity.RESULT_OK) {
        // The previous value is handed to removeLocalImageFile before it is replaced.
        IOUtils.removeLocalImageFile(value);

        Bundle bundle = resultBundle.getBundle();
        String url = bundle.getString(MediaStore.EXTRA_OUTPUT);
        SVideoValue sVideoValue = new SVideoValue(getControlId());
        sVideoValue.setEmpty(false);
        sVideoValue.setPath(Uri.parse(url).getPath());

        // createVideoThumbnail can return null; the value is then kept with a path but no
        // thumbnail.
        Bitmap bitmap =
            ThumbnailUtils.createVideoThumbnail(sVideoValue.getPath(),
                MediaStore.Images.Thumbnails.MICRO_KIND);
        if (bitmap != null) {
          try {
            SnappiiApplication app = SnappiiApplication.getInstance();
            // The name depends only on the control id (control "c7" gives "c7thumbnail"), so each
            // new recording for the same control reuses the same thumbnail file name.
            File picture = app.getFileManager().fileToStorage("video", getControlId() + "thumbnail", "jpg");
            FileOutputStream fos = new FileOutputStream(picture);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();

            sVideoValue.setThumbnail(Uri.fromFile(picture).toString());
          } catch (IOException e) {
            // If writing the thumbnail fails, the value is still stored with its video path and no
            // thumbnail.
            Log.e(TAG, "on creating thumbnail", e);
          }
        }
        // setValue runs before the user input callback, so that callback already sees the new
        // value.
        setValue(sVideoValue);
        if (getUserInputListener() != null) {
          getUserInputListener().onUserInput();
        }
      }
    }
    return false;
  }

  public void onClick(View v) {
    if (value == null || value.isEmpty()) {
      startRecord();
    } else {
      // The item order must match the switch below: index 0 plays, 1 records and 2 clears.
      String[] items =
          new String[] {Utils.getLocalString("playButton", "Play"), Utils.getLocalString("recordButton", "Record"),
              Utils.getLocalString("clearButton", "Clear")};
      DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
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
            default:
              break;
          }
        }
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setItems(items, listener).setCancelable(true).setNegativeButton(
          Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });

      builder.create().show();
    }
  }

  /**
   * Replaces the value with an empty one for this control, so setValue hides the image and
   * restores the empty icon.
   */
  private void clear() {
    SVideoValue sVideoValue = new SVideoValue(getControlId());
    sVideoValue.setEmpty(true);
    setValue(sVideoValue);
  }

  private void startPlaying() {
    // The context must be a TabBottomAppActivity; otherwise the cast throws.
    TabBottomAppActivity parent = (TabBottomAppActivity) getContext();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    Uri uri = Uri.parse(value.getPath());
    if (StringUtils.isEmpty(uri.getScheme())) {
      uri = Uri.parse("file://" + value.getPath());
    }
    intent.setDataAndType(uri, "video/*");
    try {
      parent.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // Shown when no installed app can handle the video intent.
      Toast.makeText(getContext(), "No video players", Toast.LENGTH_SHORT).show();
    }
  }

  private void startRecord() {
    TabBottomAppActivity parent = (TabBottomAppActivity) getContext();
    SBundle bundle = new SBundle(getControlId());

    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    SnappiiApplication app = SnappiiApplication.getInstance();
    try {
      // Each recording gets a new GUID-named file, so earlier recordings are not overwritten.
      File file =
          app.getFileManager().fileToStorage("video", Utils.Guid(), "mp4");
      Uri uri = Uri.fromFile(file);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      int duration = videoInput.getMaxDuration();
      // A zero or negative maximum adds no duration limit.
      if (duration > 0) {
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
      }
      // The enum ordinal is passed directly, so the order of the quality constants must match the
      // values the capture app expects.
      intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality().ordinal());
      // onActivityResult reads the output location back from this bundle under the same key.
      bundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, uri.toString());
      int code = app.generateActivityRequestCode(bundle);
      parent.startActivityForResult(intent, code);
    } catch (IOException e) {
      Log.e(TAG, "on create file", e);
      Toast.makeText(parent, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
    }
  }
}
