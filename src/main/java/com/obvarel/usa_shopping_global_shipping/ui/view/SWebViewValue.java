/*
 * Holds the settings that choose what an SWebView shows and how: a URL, inline HTML, a PDF flag, a
 * new-tab flag, and a zip bundle address with its index path. copyTo copies each field after the
 * base fields, and clone then sets the given control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

public class SWebViewValue extends SValue {
  /**
   * When true, SWebView keeps its default WebViewClient and does not intercept mailto or intent
   * links.
   */
  private boolean newWebTab;
  /**
   * PDFs load through an online viewer; offline, a cached local copy keyed by the URL is offered
   * instead.
   */
  private boolean isPDFViewer;
  /**
   * Takes precedence over html when loading, and showHtmlBundle overwrites it with the local
   * bundle address.
   */
  private String url;
  private String html;
  private String codeSource; // "Zip file" when the page comes from a downloaded HTML bundle
  /**
   * The key for both the local bundle file lookup and the JsApi work folder.
   */
  private String zipFileUrl;
  /**
   * Relative to the bundle location and appended to its local URL before the user query.
   */
  private String indexPath;


  protected final void copyTo(SWebViewValue clone) {
    super.copyTo(clone);
    clone.newWebTab = newWebTab;
    clone.isPDFViewer = isPDFViewer;
    clone.url = url;
    clone.html = html;
    clone.codeSource = codeSource;
    clone.zipFileUrl = zipFileUrl;
    clone.indexPath = indexPath;
  }

  public SWebViewValue() {
    super();
  }

  public SWebViewValue(String controlId) {
    super(controlId);
  }

  public boolean isNewWebTab() {
    return newWebTab;
  }

  public void setNewWebTab(boolean newWebTab) {
    this.newWebTab = newWebTab;
  }

  public boolean isPDFViewer() {
    return isPDFViewer;
  }

  public void setPDFViewer(boolean isPDFViewer) {
    this.isPDFViewer = isPDFViewer;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getHtml() {
    return html;
  }

  public void setHtml(String html) {
    this.html = html;
  }

  public String getCodeSource() {
    return codeSource;
  }

  public void setCodeSource(String codeSource) {
    this.codeSource = codeSource;
  }

  public String getZipFileUrl() {
    return zipFileUrl;
  }

  public void setZipFileUrl(String zipFileUrl) {
    this.zipFileUrl = zipFileUrl;
  }

  public String getIndexPath() {
    return indexPath;
  }

  public void setIndexPath(String indexPath) {
    this.indexPath = indexPath;
  }

  @Override
  public SWebViewValue clone(String controlId) {
    // The control id is set after copyTo, so the given id replaces the copied one.
    SWebViewValue clone = new SWebViewValue();
    copyTo(clone);
    clone.setControlId(controlId);
    return clone;
  }
}
