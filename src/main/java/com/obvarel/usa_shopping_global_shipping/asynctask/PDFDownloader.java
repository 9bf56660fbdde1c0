/*
 * Downloads a PDF to a file with a .pdf extension derived from its URL, and can optionally open it
 * in an external viewer once the download finishes.
 */
package com.obvarel.usa_shopping_global_shipping.asynctask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class PDFDownloader extends FileDownloader {
    private final static String TAG = PDFDownloader.class.getName();

    private boolean showPDFAfterDownload = false;

    public PDFDownloader(Context context, String url, boolean showProgressDlg, boolean showPDFAfterDownload) {
        super(context, url, showProgressDlg);
        // The destination is set here, before the task runs, so the base doInBackground downloads
        // to this .pdf file instead of its default file.
        File resultFile = fileManager.getFile(url, ".pdf");
        setDst(resultFile);
        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File resultFile) {
        super.onPostExecute(resultFile);

        // The viewer is launched even if the download failed. A toast is shown only when no app
        // can handle the PDF type.
        if( showPDFAfterDownload) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(resultFile), "application/pdf");
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        }
    }

}
