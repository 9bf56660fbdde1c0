package com.obvarel.usa_shopping_global_shipping.config.controls;

/**
 * Opens the PDF at a fixed URL, or at the URL in a field of the shown item. imageUrl2 is the
 * button's second icon, shown once the PDF is loaded.
 */
public class PDFButton extends SnappiiButton implements HasFieldId {

    private String url = "";
    private String fieldId = "";
    private String imageUrl2 = "";

    public PDFButton(SnappiiButton button) {
        super(button);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }
}
