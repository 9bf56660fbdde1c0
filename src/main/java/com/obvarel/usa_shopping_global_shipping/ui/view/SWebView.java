/*
 * Shows web content for a configured control: a URL, inline HTML, a PDF, or a downloaded HTML
 * bundle. setValue is the entry point. A bundle is shown from local storage if present, downloaded
 * if the device is online, or reported in an alert. Any other source goes to startBrowser, which
 * shows a progress dialog, exposes a JsApi to page scripts as "SnappiiDroid", installs a link
 * handler and loads the content. onPause and detaching from the window unregister the JsApi
 * listeners, and the isJsApiResume flag lets one setValue call store a value without reloading.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.api.JsApi;
import com.obvarel.usa_shopping_global_shipping.asynctask.HTMLBundleDownloader;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SWebView extends WebView implements SView<SWebViewValue>, WaitActivityResult {
  private static final String TAG = SWebView.class.getSimpleName();
  private String controlId;
  private SnappiiFrame frame;
  private SWebViewValue value;
  private JsApi jsApi;
  /**
   * When true, the next setValue only stores its value and resets the flag.
   */
  private boolean isJsApiResume;

  public SWebView(Context context, String controlId) {
    super(context);
    init(context, controlId);
  }

  private void init(Context context, String controlId) {
    this.controlId = controlId;

    // The control must exist in the app configuration; its frame becomes this view's frame.
    SnappiiButton button = SnappiiApplication.getConfig().getControlById(controlId);
    frame = button.getFrame();
    setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    WebSettings settings = getSettings();
    settings.setSupportZoom(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(true);
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setLoadsImagesAutomatically(true);
    setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
    setWebChromeClient(new WebChromeClient());
    getSettings().setPluginState(PluginState.ON);
    setWebViewClient(new WebViewClient());
    // Every touch is passed to processInnerScroll, and returning false lets the WebView still
    // handle it; the offline PDF branch later replaces this listener.
    setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        ViewUtils.processInnerScroll(SWebView.this, event);
        return false;
      }
    });
    // On API 19 and later this turns on remote debugging for every WebView in the process.
    if(Build.VERSION.SDK_INT >= 19){
      WebView.setWebContentsDebuggingEnabled(true);
    }
    int paddings = 0;
    setPadding(paddings,paddings,paddings,paddings);
    setInitialScale(100);
  }

  @Override
  public void onPause(){
    super.onPause();
    if(jsApi != null){
      jsApi.unregisterListeners();
    }
  }

  private boolean checkHTMLBundleExisting() {

    SnappiiApplication app = SnappiiApplication.getInstance();
    FileManager fileManager = app.getFileManager();
    // The zip URL is mapped to a local file by the FileManager; the bundle counts as present when
    // that file exists.
    File htmlzip = fileManager.getFile(value.getZipFileUrl());
    return htmlzip.exists();
  }

  public void showHtmlBundle() {
    SnappiiApplication app = SnappiiApplication.getInstance();
    FileManager fileManager = app.getFileManager();
    File htmlzip = fileManager.getFile(value.getZipFileUrl());
    value.setUrl(Uri.fromFile(htmlzip).toString() + "/" + value.getIndexPath() + "?user="
        + URLEncoder.encode(Utils.getUserInfoInJSON()));
    startBrowser();
  }

  /**
   * At most one dialog is tracked: startBrowser dismisses any earlier one before creating another.
   */
  ProgressDialog progressDialog;

  private void startBrowser() {
    WebSettings settings = getSettings();

    // Non-PDF content only logs the user agent and goes on to load normally.
    if (!value.isPDFViewer()) {
      Log.d(TAG, settings.getUserAgentString());
    } else {
      // An offline PDF is looked up as a local file keyed by its URL with a ".pdf" suffix, and the
      // method returns before the online loading below.
      if (!Utils.isConnected()) {
        FileManager fileManager = new FileManager(getContext());

        File f = fileManager.getFile(value.getUrl(), ".pdf");
        if (f.exists()) {

          String html = "<HTML><BODY><h3>Tap to open file.</h3></BODY></HTML>";

          loadData(html, "text/html", "utf-8");
          // This listener consumes every touch event and opens the local file in an external PDF
          // app when a touch is released.
          setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              if (event.getAction() == MotionEvent.ACTION_UP) {
                FileManager fileManager = new FileManager(getContext());
                File f = fileManager.getFile(value.getUrl(), ".pdf");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(f), "application/pdf");

                v.getContext().startActivity(intent);
              }
              return true;
            }
          });
        } else {
          String html = "<HTML><BODY><h3>File not found.</h3></BODY></HTML>";

          loadData(html, "text/html", "utf-8");
        }
        // offline the message stays; the online viewer below would replace it with an error page
        return;
      }
    }
    removeProgressDialog();

    progressDialog = new ProgressDialog(getContext());
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMessage(Utils.getLocalString("loadingLabel"));
    progressDialog.setCancelable(true);
    progressDialog.show();
    // This chrome client replaces the one set in init so page progress drives the dialog, which is
    // dismissed at 100.
    setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        try {
          progressDialog.setProgress(progress);
          if (progress == 100) {
            removeProgressDialog();
          }
        } catch (Exception e) {
        }
      }
    });

    // A new JsApi is created for each load, bound to the work folder chosen by getWorkFolder.
    jsApi = new JsApi(getContext(), this, getWorkFolder());
    addJavascriptInterface(jsApi, "SnappiiDroid");

    // With newWebTab set, the plain WebViewClient from init stays and mailto links are not
    // intercepted.
    if (!value.isNewWebTab()) {
      setWebViewClient(new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
          super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          if (url.startsWith("mailto:")) {
            Activity activity = (Activity) getContext();
            if (activity != null) {
              int queryIndex = url.indexOf('?');
              // a mailto link without a query has only the address
              if (queryIndex < 0) {
                queryIndex = url.length();
              }
              String to = url.substring("mailto:".length(), queryIndex);

              String params = queryIndex < url.length() ? url.substring(queryIndex + 1) : "";
              // An empty query still yields one empty key, which maps to "".
              String[] temp = params.split("&");
              Map<String, String> m = new HashMap<String, String>(temp.length);
              for (String s : temp) {
                String[] temp2 = s.split("=");
                try {
                  // A pair with more than one "=" splits into more than two parts, so its value is
                  // stored as "".
                  m.put(temp2[0], temp2.length == 2 ? URLDecoder.decode(temp2[1], "UTF-8") : "");
                } catch (UnsupportedEncodingException e) {
                  Log.e(TAG, e.getMessage());
                }
              }

              Intent i = newEmailIntent(to, m.get("subject"), m.get("body"), m.get("cc"));
              activity.startActivity(i);
              // The page is reloaded after the send intent is started, and true keeps the WebView
              // from loading the mailto URL itself.
              view.reload();
              return true;
            }
          } else if (url.startsWith("intent:")) {
            // intent links are consumed and never loaded.
            return true;
          }

          // All other URLs are loaded by the WebView itself.
          return false;
        }
      });
    }
    // A non-blank URL takes precedence over inline HTML; if both are blank nothing is loaded.
    if (StringUtils.isNotBlank(value.getUrl())) {
      if (value.isPDFViewer()) {
        Log.d(TAG, "PDF: " + value.getUrl());
        // The PDF address is appended as the url parameter of the Google Docs viewer.
        loadUrl("https://docs.google.com/gview?embedded=true&url=" + value.getUrl());
      } else {
        Log.d(TAG, "URL: " + value.getUrl());
        loadUrl(value.getUrl());
      }
    } else if (StringUtils.isNotBlank(value.getHtml())) {
      Log.d(TAG, "HTML: " + value.getHtml());
      // The #CDATAOPEN and #CDATACLOSE placeholders are turned back into CDATA markers, and
      // relative references resolve against the app's asset folder.
      loadDataWithBaseURL("file:///android_asset/",
          value.getHtml().replace("#CDATAOPEN", "<![CDATA[").replace("#CDATACLOSE", "]]>"),
          "text/html", "utf-8", "");
    }
  }

  private void removeProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }


  @Override
  public boolean onActivityResult(SBundle resultBundle) {
    // Always returns false.
    return false;
  }

  @Override
  public void setSViewListener(SViewListener listener) {

  }

  public JsApi getJsApi() {
    return jsApi;
  }

  private File getWorkFolder() {
    File workFolder = null;
    SnappiiApplication app = SnappiiApplication.getInstance();
    FileManager fileManager = app.getFileManager();
    // Chosen in order: the bundle location for zip sources, then a folder keyed by the URL, then
    // one keyed by the HTML text; it is null when none applies, and otherwise created if missing.
    if ("Zip file".equals(value.getCodeSource())) {
      workFolder = fileManager.getFile(value.getZipFileUrl());
    } else if (StringUtils.isNotBlank(value.getUrl())) {
      workFolder = fileManager.getFile(value.getUrl(), "_jsapi");
    } else if (StringUtils.isNotBlank(value.getHtml())) {
      workFolder = fileManager.getFile(value.getHtml(), "_jsapi");
    }
    if (workFolder != null && !workFolder.exists()) {
      workFolder.mkdirs();
    }
    return workFolder;
  }

  private Intent newEmailIntent(String address, String subject, String body, String cc) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
    // The body is rendered from HTML, and a missing body becomes empty text.
    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body != null ? body : ""));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    // cc is passed as a single string, while the recipient goes in a one-element array.
    intent.putExtra(Intent.EXTRA_CC, cc);
    intent.setType("text/html");
    return intent;
  }

  @Override
  public String getControlId() {
    return controlId;
  }

  @Override
  public void setControlId(String controlId) {
    this.controlId = controlId;
  }

  @Override
  public SnappiiFrame getFrame() {
    return frame;
  }

  @Override
  public void setFrame(SnappiiFrame frame) {
    this.frame = frame;
  }

  @Override
  public SWebViewValue getValue() {
    return value;
  }

  @Override
  public void setValue(SWebViewValue value) {
    // The value is stored before the flag check, so even a skipped reload updates what getValue
    // returns.
    this.value = value;
    if(isJsApiResume){
      isJsApiResume = false;
    }else{
      if ("Zip file".equals(value.getCodeSource())) {
        if (checkHTMLBundleExisting()) {
          showHtmlBundle();
        } else if(Utils.isConnected()){
          // Only reached when the bundle is absent and the device is online; the downloader is
          // given this view along with the zip URL.
          HTMLBundleDownloader downloader = new HTMLBundleDownloader(value.getZipFileUrl(), this);
          downloader.execute("");
        }else{
          AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
          alertDialog.setTitle(Utils.getLocalString("alertErrorTitle"));
          alertDialog.setMessage("Can't download HTML bundle.");
          alertDialog.setButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
          alertDialog.show();
        }
      }else{
        startBrowser();
      }
    }



  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Detaching also unregisters the JsApi listeners through onPause.
    this.onPause();
  }

}
