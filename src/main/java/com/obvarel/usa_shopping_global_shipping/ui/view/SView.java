/*
 * The contract shared by views bound to a configured control: its id, its layout frame, a value of
 * type T and a listener for changes.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;

public interface SView<T extends SValue> {
  String getControlId();

  void setControlId(String controlId);

  SnappiiFrame getFrame();

  void setFrame(SnappiiFrame frame);

  T getValue();

  void setValue(T value);

  void setSViewListener(SViewListener listener);
}
