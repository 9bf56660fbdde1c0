/*
 * Shows a list of businesses on the map. createView sets the view's id and frame from a
 * MapNearbyControl. For every control except Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW, it also
 * asks the requestor for that control's nearby list. On success the list is wrapped in an
 * SBusinessListValue and passed to setValue, which hands it to setMapData in MapView for
 * rendering.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.MapNearbyControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;

import java.util.List;

public class MapBusinessView extends MapView implements SView<SBusinessListValue> {

  private SBusinessListValue value;

  public MapBusinessView(Context context) {
    super(context);
  }


  public SnappiiFrame getFrame() {
    return frame;
  }

  public void setFrame(SnappiiFrame frame) {
    this.frame = frame;
  }

  public SBusinessListValue getValue() {
    return value;
  }

  /**
   * A null value is ignored, leaving the previous value and map contents as they were.
   */
  public void setValue(SBusinessListValue value) {
    if (value != null) { 
      this.value = value;
      setMapData(value); 
    }
  }

  @Override
  public void setSViewListener(SViewListener listener) {

  }

  public String getControlId() {
    return controlId;
  }

  public void setControlId(String controlId) {
    this.controlId = controlId;
  }
  
  public static SView createView(Context context, MapNearbyControl mapButton, NewSnappiiRequestor requestor) {
    final MapBusinessView view = new MapBusinessView(context);
    view.setControlId(mapButton.getControlId());
    view.setFrame(mapButton.getFrame());
    // For the additional nearby-map control no request is made, and the map gets business data
    // only if setValue is called later.
    if(!mapButton.getControlId().equals(Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW)) {
      try {
        requestor.getNearbyList(mapButton.getControlId(), new BaseAsyncHandler<List<Business>>() {
          @Override
          public void onSuccess(List<Business> result) {
            SBusinessListValue bisnessListValue = new SBusinessListValue();
            bisnessListValue.setControlId(view.getControlId());
            bisnessListValue.setData(result);
            // The new value carries the view's control id, and setValue then starts a fresh
            // rendering pass with the fetched businesses.
            view.setValue(bisnessListValue);
          }

          @Override
          public void onError(Exception e) {
          }
        });
      } catch (Exception e) {
        // Only exceptions thrown by the getNearbyList call itself reach this handler.
        Log.e(TAG, e.getMessage(), e);
      }
    }
    return view;
  }
}
