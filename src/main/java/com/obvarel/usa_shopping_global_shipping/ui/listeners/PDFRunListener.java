/*
 * Opens the PDF behind a button, downloading it first when there is no local copy. execute asks
 * FileManager for the file that belongs to the URL and records the URL on the button's value. It
 * then takes one of three paths: hand the existing file to a viewer app, start a PDFDownloader
 * that refreshes the button when it finishes, or show an error dialog when the device is offline.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.asynctask.PDFDownloader;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SPDFButtonView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;

public class PDFRunListener implements Executor {

    private static final String TAG = PDFRunListener.class.getName();
    private String url;
    private Context context;
    private SView view;


    public PDFRunListener(Context context, String url, SView view) {
        super();
        this.url = url;
        this.context = context;
        this.view = view;
    }

    @Override
    public void execute() {
        // opening downloaded PDF or download and open
        FileManager fm = new FileManager(context);
        File file = fm.getFile(url, ".pdf");
        // The view passed to the constructor must be an SPDFButtonView. For any other SView this
        // cast throws before anything else runs.
        SPDFButtonView pdfButtonView = (SPDFButtonView) view;
        pdfButtonView.getValue().setPdfUrl(url);

        // An existing file is opened without any connectivity check, so a file already on the
        // device can be shown offline.
        if (file.exists()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                // If no installed app handles application/pdf, startActivity throws
                // ActivityNotFoundException, which is turned into a toast below.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Utils.isConnected()) {
                PDFDownloader downloader = new PDFDownloader(context, url, true, true) {
                    @Override
                    protected void onPostExecute(File result) {
                        // The refresh runs after the downloader's own onPostExecute in super, so
                        // the button is redrawn only once the download task has finished.
                        super.onPostExecute(result);
                        if (view instanceof SPDFButtonView) {
                            ((SPDFButtonView) view).refresh();
                        }
                    }
                };
                downloader.execute("");
            } else {
                // Offline with no local copy, nothing is downloaded. The dialog only informs, and
                // its OK button just cancels it.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
                alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
                alertDialog.setButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
                alertDialog.show();
            }
        }
    }
}
