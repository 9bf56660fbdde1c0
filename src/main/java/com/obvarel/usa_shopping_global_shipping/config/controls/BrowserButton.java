/*
 * Describes a button that shows web content. It keeps a direct url or html string, a field id
 * paired with each, zip-file, code-source and index-path settings, a type and a new-tab flag. Both
 * constructors reset every string to empty and fetch the shared FileManager from the
 * SnappiiApplication instance. Only the first passes a base control to the superclass and
 * explicitly nulls the activity, web view and data map.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.app.Activity;
import android.webkit.WebView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;

import java.util.HashMap;

public class BrowserButton extends SnappiiButton {

    private static final String TAG = BrowserButton.class.getName();
    private String url;
    private String html;

    private String urlFieldId;
    private String htmlFieldId;
    private String zipFileUrl;
    private String codeSource;
    private String indexPath;
    private String type;
    private boolean newWebTab;
    /**
     * Taken from the application singleton during construction, so
     * SnappiiApplication.getInstance() must already return an instance before any BrowserButton is
     * made.
     */
    private FileManager fileManager;
    private Activity parentActivity;
    private WebView webView;
    private HashMap<String, String> data;

    public BrowserButton(SnappiiButton baseControl) {
        super(baseControl);
        this.url = "";
        this.html = "";
        this.urlFieldId = "";
        this.htmlFieldId = "";
        this.zipFileUrl = "";
        this.codeSource = "";
        this.indexPath = "";
        this.type = "";

        this.parentActivity = null;
        this.webView = null;
        this.data = null;

        this.fileManager = SnappiiApplication.getInstance().getFileManager();
    }

    //Convenience Constructor
    public BrowserButton(String controlId) {
        this.url = "";
        this.html = "";
        this.urlFieldId = "";
        this.htmlFieldId = "";
        this.zipFileUrl = "";
        this.codeSource = "";
        this.indexPath = "";
        this.type = "";

        // The id is the only SnappiiButton property set here; the others keep whatever the
        // no-argument superclass constructor leaves.
        setControlId(controlId);
        fileManager = SnappiiApplication.getInstance().getFileManager();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setUrlFieldId(String urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public String getUrlFieldId() {
        return urlFieldId;
    }

    public void setHtmlFieldId(String htmlFieldId) {
        this.htmlFieldId = htmlFieldId;
    }

    public String getHtmlFieldId() {
        return htmlFieldId;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    /**
     * The type is stored as given, with no check against known values, unlike
     * BooleanInput.setType.
     */
    public void setType(String type) {
        this.type = type;
    }

    public boolean isNewWebTab() {
        // False unless setNewWebTab(true) has been called, since neither constructor sets it.
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }
}
