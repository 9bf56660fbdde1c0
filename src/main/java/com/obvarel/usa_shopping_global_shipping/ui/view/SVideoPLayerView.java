/*
 * Displays a stored video as a thumbnail and icon and opens it in an external player when tapped,
 * without recording. setValue stores a copy, choosing the icon by emptiness and showing the
 * thumbnail when one exists. onClick launches a viewer only for a non-empty value.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.config.controls.VideoPlayer;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.ImageIconInputView;

import org.apache.commons.lang3.StringUtils;

public class SVideoPLayerView extends ImageIconInputView<SVideoValue> {

  public static SVideoPLayerView createView(Context context, VideoPlayer control) {
    SVideoPLayerView view = new SVideoPLayerView(context);
    view.setControlId(control.getControlId());
    view.setFrame(control.getFrame());
    // Display-only controls are never marked required.
    view.setRequired(false);
    return view;
  }

  /**
   * Unlike the input view, getValue returns this instance itself rather than a copy.
   */
  SVideoValue value;

  public SVideoPLayerView(Context context) {
    super(context);
    init();
  }

  public SVideoValue getValue() {
    return value;
  }

  public void setValue(SVideoValue value) {
    if (value != null) {
      this.value = value.clone(getControlId());
    } else {
      // A null argument is replaced by a new value, so the checks below never see null.
      this.value = new SVideoValue();
    }
    if (this.value.isEmpty()) {
      setIconResourceId(2130837622);
    } else {
      setIconResourceId(2130837630);
      // Without a thumbnail only the icon is shown.
      if (StringUtils.isNotEmpty(this.value.getThumbnail())) {
        showImage(this.value.getThumbnail(), false);
      }
    }
    showIcon();
  }

  public void onClick(View v) {
    if (value != null && !value.isEmpty()) {
      TabBottomAppActivity parent = (TabBottomAppActivity) getContext();
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // The stored path is used as-is; no file scheme is added for bare paths here.
      intent.setDataAndType(Uri.parse(value.getPath()), "video/*");
      try {
        parent.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(getContext(), "No video players", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void init() {
    getIconView().bringToFront();
  }
}
