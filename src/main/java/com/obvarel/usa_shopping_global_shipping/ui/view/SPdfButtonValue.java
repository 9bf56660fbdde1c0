/*
 * Value object for a PDF button: on top of the image state it inherits from SImageValue, it
 * carries the PDF's URL and two image URLs, one for before and one for after loading. clone builds
 * a copy under a new control id, copies the inherited state through copyTo, then copies the three
 * strings across.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

public class SPdfButtonValue extends SImageValue {

    private String pdfUrl;
    private String notLoadedImageUrl;
    private String loadedImageUrl;


    public SPdfButtonValue() {
    }

    public SPdfButtonValue(String controlId) {
        super(controlId);
    }

    /**
     * Only the control id differs from this value. The three URL strings are shared references,
     * which is harmless for immutable strings.
     */
    @Override
    public SPdfButtonValue clone(String controlid) {
        SPdfButtonValue clone = new SPdfButtonValue(controlid);
        this.copyTo(clone);

        clone.pdfUrl = this.pdfUrl;
        clone.notLoadedImageUrl = this.notLoadedImageUrl;
        clone.loadedImageUrl = this.loadedImageUrl;

        return clone;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getNotLoadedImageUrl() {
        return notLoadedImageUrl;
    }

    public void setNotLoadedImageUrl(String notLoadedImageUrl) {
        this.notLoadedImageUrl = notLoadedImageUrl;
    }

    public String getLoadedImageUrl() {
        return loadedImageUrl;
    }

    public void setLoadedImageUrl(String loadedImageUrl) {
        this.loadedImageUrl = loadedImageUrl;
    }
}
