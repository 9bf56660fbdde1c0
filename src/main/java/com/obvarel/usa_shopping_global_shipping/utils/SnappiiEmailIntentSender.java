/*
 * Turns a crash report into an email draft. send writes every report field into an HTML page in
 * the app cache and zips that page together with any saved screenshot into logs.zip. It then
 * deletes the source files and starts an ACTION_SEND intent that attaches the zip. The recipient
 * is ACRA's mailTo address unless the app Config supplies a non-blank error-logs address.
 * saveLogsToFile returns null when writing fails, and the log is then left out of the sources to
 * zip.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.commons.lang3.StringUtils;

public class SnappiiEmailIntentSender implements ReportSender {
    private static final String TAG = SnappiiEmailIntentSender.class.getName();

    private final Context context;
    private FileManager fileManager;

    /**
     * Opening markup of the log page: the groupTitle rule styles each field name and groupBody
     * styles its value, while HTML_TEMPLATE_FOOTER closes the body and html tags opened here.
     */
    private final String HTML_TEMPLATE_HEADER = "<!doctype html>" +
            "<html>" +
            "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <style>" +
                    "        .groupTitle {" +
                        "            font-weight: bold;" +
                        "            font-size : 16px;" +
                    "        }" +
                    "        .groupBody {" +
                        "            font-size: 12px;" +
                    "        }" +
                "    </style>" +
            "</head>" +
            "<body>" +
                "<h1>Bug report:</h1>";

    private final String HTML_TEMPLATE_FOOTER = "</body>" +
            "</html>";

    public SnappiiEmailIntentSender(Context context) {
        this.context = context;
        fileManager = SnappiiApplication.getInstance().getFileManager();
    }

    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException {

        String packageName = context.getPackageName();

        // A null result means writing failed; the null and exists check below then keeps the log
        // out of the list of sources.
        File log = saveLogsToFile(errorContent);

        List<String> array = new ArrayList<String>();

        if (log != null && log.exists()) {
            array.add(log.getPath());
        }

        // The screenshot is optional and is added only when a file exists at its path.
        File screenShot = new File(ViewUtils.getScreenShotPath());

        if (screenShot.exists()) {
            array.add(screenShot.getPath());
        }

        String[] sourcesArray = array.toArray(new String[array.size()]);

        // The name is fixed inside the cache dir, so every report writes to the same zip path.
        File zip = new File(fileManager.getCacheDir(), "logs.zip");

        Compress compress = new Compress(sourcesArray, zip.getPath());
        compress.zip();

        // Sources are removed once zipped, so of the three files only logs.zip remains; a failed
        // delete is not logged.
        for (String path : array) {
            File file = new File(path);
            boolean deleted = file.delete();
            if (deleted) {
                Log.d(TAG, "File deleted: " + path);
            }
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "Bug report. App: " + Utils.GetApplicationName(context, packageName));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "Device: " + Build.MODEL + "\n" + "Bug description: ");
        // Fallback recipient, replaced only when Config exists and its error-logs address is not
        // blank (isNotBlank rejects null, empty and whitespace-only strings).
        String email = ACRA.getConfig().mailTo();

        Config config = SnappiiApplication.getConfig();

        if (config != null) {
            String error_logs_email = config.getErrorLogsEmail();
            if (StringUtils.isNotBlank(error_logs_email)) {
                email = error_logs_email;
            }
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });

        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip));

        context.startActivity(emailIntent);
    }

    /**
     * Rewrites logs.html from scratch: any old file is deleted, then the header, one h2/p pair per
     * report field and the footer are written. Newlines in values become <br/>, so "a\nb" is
     * written as "a<br/>b". Any exception while writing makes it return null, even if part of the
     * file was already written; the writer is closed in finally either way.
     */
    private File saveLogsToFile(CrashReportData errorContent) {
        File outputFile = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), "logs.html");

        if (outputFile.exists()) {
            boolean deleted = outputFile.delete();
            Log.d(TAG, "Log file deleted: " + deleted);
        }

        Writer writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(outputFile));

            writer.append(HTML_TEMPLATE_HEADER);

            for (Map.Entry<ReportField, String> entry : errorContent.entrySet()) {
                writer.append("<h2 class='groupTitle'>");
                writer.append(entry.getKey().name());
                writer.append("</h2>");
                writer.append("<p class='groupBody'>");
                writer.append(entry.getValue().replaceAll("\n", "<br/>"));
                writer.append("</p>");
                writer.flush();
            }

            writer.append(HTML_TEMPLATE_FOOTER);
            writer.flush();

        } catch (Exception e) {
            Log.e(TAG, "On get system log", e);
            outputFile = null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close log writer", e);
                }
            }
        }

        return outputFile;
    }
}
