/*
 * A file value that also carries a thumbnail URI string. It is written to JSON as one object under
 * "value" that holds the media and thumbnail addresses, with null fields written as empty strings.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import org.json.JSONException;
import org.json.JSONObject;

public class SVideoValue extends SFileValue {
  private String thumbnail;

  @Override
  protected void addValueFieldToJSON(JSONObject json) throws JSONException {
    JSONObject valueObject = new JSONObject();
    // For example, path "/v.mp4" with no thumbnail gives
    // {"value":{"mediaUrl":"/v.mp4","thumbnailUrl":""}}.
    valueObject.put("mediaUrl", getPath() != null ? getPath() : "");
    valueObject.put("thumbnailUrl", getThumbnail() != null ? getThumbnail() : "");
    json.put("value", valueObject);
  }

  protected final void copyTo(SVideoValue clone) {
    clone.thumbnail = thumbnail;
    super.copyTo(clone);
  }

  public SVideoValue() {
    super();
  }

  public SVideoValue(String controlId) {
    super(controlId);
  }

  @Override
  public SVideoValue clone(String controlId) {
    SVideoValue clone = new SVideoValue();
    copyTo(clone);
    clone.setControlId(controlId);
    return clone;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }
}
