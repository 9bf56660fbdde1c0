/*
 * Holds RSS reader settings as strings that start empty, so getUrl returns an empty string rather
 * than null until a value is set.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class RSSReaderButton extends SnappiiButton{
    private String tabId          = "";
    private String tabType        = "";
    private String url            = "";
    private String urlFieldId     = "";

    /**
     * Sets the id through setControlId; the other base settings keep their defaults.
     */
    public RSSReaderButton(String controlId) {
        setControlId(controlId);
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl(){
        return this.url;
    }

    public void setUrlFieldId(String urlFieldId) {
        this.urlFieldId = urlFieldId;
    }
}
