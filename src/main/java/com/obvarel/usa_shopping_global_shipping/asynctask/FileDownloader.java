/*
 * Downloads a URL over HTTP on a background thread into a local file, showing an optional progress
 * dialog while it runs. The target file is the one set through setDst if any, otherwise a file
 * that the FileManager derives from the URL. An existing file is reused unless forceReplace is
 * set. Subclasses set dst in their constructors and extend onPostExecute to act on the finished
 * file.
 */
package com.obvarel.usa_shopping_global_shipping.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * FileDownloader: download a file from the given URL and store it in local storage (may be accessed by {@link #getDst() getDst()}
 */

public class FileDownloader extends AsyncTask<String, Void, File> {
	private final static String TAG = FileDownloader.class.getName();

	protected String url = "";
    /**
     * File storage manager. Use it to generate dst destination file {@link #getDst()}
     */
    protected FileManager fileManager = null;
    /**
     * progress dialog. will be shown {@link #onPreExecute()} and dismissed {@link #onPostExecute}
     */
    protected ProgressDialog dlg = null;
    /**
     * need show progress dialog
     */
    protected boolean showProgressDlg = true;
    protected boolean permanentStorage = false;
    private boolean forceReplace = false;

    /**
     * destination file. will be returned as result
     */
    private File dst = null;

    protected Context context;

    public FileDownloader(Context context, String url, boolean showProgressDlg) {
        this.showProgressDlg = showProgressDlg;
        this.url = url;
        this.context = context;
        this.fileManager = new FileManager(context);
    }

    @Override
    protected void onPreExecute() {
        if (showProgressDlg) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(String... params) {
        // A destination set by a subclass takes precedence over the FileManager's URL-based file.
        File resultFile = getDst();
        try {
            if( resultFile == null ) {
                resultFile = fileManager.getFile(url);
            }
            // An existing file acts as a cache hit, and nothing is fetched unless forceReplace is
            // set.
            if (!resultFile.exists() || isForceReplace()) {
                // The URL is percent-decoded before being parsed. For example, a%2Fb is turned
                // into a/b before the request is built.
                URL requestURL = new URL(URLDecoder.decode(url, "UTF-8"));
                URI uri = URI.create(requestURL.toString());
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(uri);

                HttpResponse response = httpClient.execute(request);
                InputStream is = response.getEntity().getContent();

                OutputStream os = new FileOutputStream(resultFile);
                IoUtils.copyStream(is, os, null);
                os.close();
            }
        } catch (Exception exc) {
            // Any failure is only logged. The file is still returned, so callers may receive a
            // file that is missing or only partly written.
            Log.e(TAG, "On file save", exc);
        }
        return resultFile;
    }

    @Override
    protected void onPostExecute(File resultFile) {
        // Only the dialog is handled here; PDFDownloader and SharedReportDownloader call this
        // first and then act on the file.
        try {
            if (showProgressDlg) {
                if (dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute", e);
        }
    }

    /**
     * binary object will be downloaded as this File.
     */
    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }
    
    /**
     * When true, doInBackground downloads again even if the destination file already exists.
     */
    public boolean isForceReplace() {
		return forceReplace;
	}

	public void setForceReplace(boolean forceReplace) {
		this.forceReplace = forceReplace;
	}
    
}
