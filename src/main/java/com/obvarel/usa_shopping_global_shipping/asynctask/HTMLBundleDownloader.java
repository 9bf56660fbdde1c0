/*
 * Fetches a zipped HTML bundle and unpacks it into a directory keyed by its URL, then tells the
 * SWebView to show it. A progress dialog covers the work. doInBackground skips the download when
 * that directory already exists, and onPostExecute always calls showHtmlBundle, whether or not the
 * download succeeded.
 */
package com.obvarel.usa_shopping_global_shipping.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.SWebView;
import com.obvarel.usa_shopping_global_shipping.utils.IOUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTMLBundleDownloader extends AsyncTask<String, Void, File> {

    private static final String TAG = HTMLBundleDownloader.class.getSimpleName();
    private String zipFileURL = "";
    private FileManager fileManager;
    private File resultDir;
    private ProgressDialog dlg;
    private SWebView sWebView;

    public HTMLBundleDownloader(String url, SWebView webView) {
        this.zipFileURL = url;
        fileManager = SnappiiApplication.getInstance().getFileManager();
        sWebView = webView;
    }

    @Override
    protected void onPreExecute() {
        dlg = ProgressDialog.show(sWebView.getContext(), "", Utils.getLocalString("loadingLabel"), true);
    }

    @Override
    protected File doInBackground(String... arg0) {
        try {
            // The directory's existence serves as the "already unpacked" marker, so it is created
            // first and the archive is fetched only when it is missing.
            resultDir = fileManager.getFile(zipFileURL);
            if (!resultDir.exists()) {
                resultDir.mkdir();
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(zipFileURL);

                HttpResponse response = httpClient.execute(request);
                InputStream is = response.getEntity().getContent();

                // The archive goes to a separate .zip file for the same URL. It is deleted after
                // extraction, leaving only the unpacked directory.
                File zipArchive = fileManager.getFile(zipFileURL, ".zip");
                OutputStream os = new FileOutputStream(zipArchive);
                IoUtils.copyStream(is, os, null);
                os.close();

                IOUtils.unzip(zipArchive, resultDir);
                zipArchive.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "HTMLBundleDownloader on doInBackground:", e);
            // Deleting the directory is what lets a later attempt retry, because the existence
            // check above would otherwise treat the bundle as already unpacked.
            resultDir.delete();
        }
        return resultDir;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (dlg != null) {
            dlg.dismiss();
        }
        sWebView.showHtmlBundle();
    }

}
