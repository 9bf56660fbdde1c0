/*
 * Holds an image as a file value: clone copies every field through copyTo and then retags the copy
 * with the given control id, and createEmpty returns a fresh value marked empty.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

public class SImageValue extends SFileValue {

    public SImageValue() {
        super();
    }
    public SImageValue(String controlId) {
        super(controlId);
    }
    @Override
    public SImageValue clone(String controlId)  {
        SImageValue copyObject = new SImageValue();
        copyTo(copyObject);
        copyObject.setControlId(controlId);
        return copyObject;

    }
    /** return an empty image value.
     */
    public static SImageValue createEmpty() {
        SImageValue val = new SImageValue();
        val.setEmpty(true);
        return val;
    }
}
