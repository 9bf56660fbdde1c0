/*
 * Shows a list of locations on the map. createView sets only the id and frame; data arrives later
 * through setValue. setValue notifies the listener and then starts rendering through setMapData in
 * MapView.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;

import com.obvarel.usa_shopping_global_shipping.config.controls.MapButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;

public class MapLocationView extends MapView implements SView<SLocationListValue> {

  private SLocationListValue value;
  /**
   * Starts as SViewListener.DUMMY so setValue can query the listener before one is set.
   */
  private SViewListener sViewListener = SViewListener.DUMMY;

  public MapLocationView(Context context) {
    super(context);
  }

  public SnappiiFrame getFrame() {
    return frame;
  }

  public void setFrame(SnappiiFrame frame) {
    this.frame = frame;
  }

  public SLocationListValue getValue() {
    return value;
  }

  /**
   * Unlike MapBusinessView, null is accepted and passed on. Rendering then adds only the
   * current-location marker, since MapRendering skips data markers when mapData is null.
   */
  public void setValue(SLocationListValue value) {
    this.value = value;
    if (sViewListener.wantReceive()) {
      sViewListener.onValueChanged(this);
    }
    setMapData(value);
  }

  public String getControlId() {
    return controlId;
  }

  public void setControlId(String controlId) {
    this.controlId = controlId;
  }

  @Override
  public void setSViewListener(SViewListener listener) {
    this.sViewListener = listener;

  }

  public static SView createView(Context context, MapButton mapButton) {
    final SView<SLocationListValue> view = new MapLocationView(context);
    view.setControlId(mapButton.getControlId());
    view.setFrame(mapButton.getFrame());
    return view;
  }
}
