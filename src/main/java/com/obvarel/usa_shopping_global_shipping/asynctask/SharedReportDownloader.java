/*
 * Downloads a shared report into app storage under a name built from the report name, then can
 * save a record of it to a data source, open it, or both. The constructor replaces the TIMESTAMP
 * tag in the name, checks that the resulting path stays inside the storage directory, and makes it
 * unique before setting it as the destination. One timestamp instant is cached and reused for the
 * file name and both stored date fields, so they always agree.
 */
package com.obvarel.usa_shopping_global_shipping.asynctask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.Files;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.ReportDataSourceStub;
import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SharedReportDownloader extends FileDownloader {
    private final static String TAG = SharedReportDownloader.class.getName();
    /**
     * This is created lazily on first use and then shared by all three formatters.
     */
    private Calendar timeStamp = null;
    SharedReport report;
    Set<SharedReport.Action> postActions;


    /**
     * replaceTags must run before the path is resolved, because it rewrites report.name. If both
     * path checks fail, dst stays unset and the base class falls back to the URL-based file.
     */
    public SharedReportDownloader(Context context, SharedReport report, Set<SharedReport.Action> postActions, boolean showProgressDlg) {
        super(context, report.url, showProgressDlg);
        this.report = report;
        replaceTags();
        String storageDir = String.valueOf(fileManager.getFileStorageDir());
        String reportFileName = resolveReportPath(storageDir, this.report.name);
        // If the full name escapes the storage directory, only its last path segment is tried.
        if (reportFileName == null) {
            reportFileName = resolveReportPath(storageDir, new File(this.report.name).getName());
        }
        if (reportFileName != null) {
            reportFileName = FileManager.getNearestAvailableName(reportFileName);
            File resultFile = new File(reportFileName);
            setDst(resultFile);
        }
        this.postActions = postActions;
    }

    /**
     * Returns the joined path only if its canonical form lies strictly inside storageDir, and null
     * otherwise. For example, with storageDir /data/files, the name ../x becomes /data/x. That
     * does not start with /data/files/, so the result is null. A name that resolves to storageDir
     * itself is also rejected.
     */
    private static String resolveReportPath(String storageDir, String name) {
        String path = storageDir + File.separator + name;
        try {
            String base = new File(storageDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (target.startsWith(base + File.separator)) {
                return path;
            }
        } catch (IOException e) {
            Log.e(TAG, "on resolveReportPath", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(File resultFile) {
        super.onPostExecute(resultFile);

        // Saving runs before viewing when both actions are requested. Both run even if the
        // download failed.
        if (postActions.contains(SharedReport.Action.SAVE)) {
            saveReportToDataSource(resultFile);
        }
        if (postActions.contains(SharedReport.Action.VIEW)) {
            viewReport(resultFile);
        }
    }

    private void replaceTags() {
        // The first argument is a regular expression, but TIMESTAMP has no special characters, so
        // each literal occurrence is replaced.
        report.name = report.name.replaceAll("TIMESTAMP", getReportPrettyTimeStamp());
    }

    private void saveReportToDataSource(File resultFile) {
        String timeStamp = getReportSystemTimeStamp();
        String date = getReportDate();
        String formName = SnappiiApplication.getConfig().getControlById(report.formId).getTitle();

        Map<String, String> values = new HashMap<>();
        int resId = -1;
        switch (report.type) {
            case PDF:
                resId = R.drawable.pages_icon_24x24;
                break;
            case XLS:
                resId = R.drawable.chart_icon_24x24;
                break;
            case INVALID:
                resId = -1;
                break;
        }
        String iconUri = "drawable://" + resId;

        // The stored name is rebuilt from the actual file. For example, report.pdf gives
        // report.pdf, while a file named report with no extension gives report with no trailing
        // dot.
        String fileBaseName = Files.getNameWithoutExtension(resultFile.getPath());
        String extension = Files.getFileExtension(resultFile.getPath());
        String reportName = fileBaseName + (StringUtils.isNotEmpty(extension)? "." + extension : "");

        values.put(ReportDataSourceStub.FORM_ID_FIELD_ID, report.formId);
        values.put(ReportDataSourceStub.REPORT_NAME_FIELD_ID, reportName);
        values.put(ReportDataSourceStub.REPORT_CONTENT_TYPE_FIELD_ID, report.type.getValue());
        values.put(ReportDataSourceStub.FORM_NAME_FIELD_ID, formName);
        values.put(ReportDataSourceStub.TIMESTAMP_FIELD_ID, timeStamp);
        values.put(ReportDataSourceStub.REPORT_DATE_FIELD_ID, date);
        values.put(ReportDataSourceStub.ICON_FIELD_ID, iconUri);
        values.put(ReportDataSourceStub.REPORT_URL_FIELD_ID, report.url);
        values.put(ReportDataSourceStub.REPORT_LOCAL_PATH_FIELD_ID, resultFile.getPath());

        try {
            // Failures to store the record are only logged, so the downloaded file stays on disk
            // either way.
            DataSourceManager.getInstance().add(-1, values);
        } catch (Exception e) {
            Log.e(TAG, "on saveReportToDataSource", e);
        }
    }

    private Calendar getReportTimeStamp() {
        if (timeStamp == null) {
            timeStamp = Calendar.getInstance();
        }
        return timeStamp;
    }

    private String getReportPrettyTimeStamp() {
        // Hyphens are used between hours and minutes, so the value can be placed in a file name
        // without colons.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm");
        outFormat.setTimeZone(TimeZone.getDefault());

        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportSystemTimeStamp() {
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z");
        // The formatter uses the first time zone ID whose raw offset is zero. The seconds and
        // fractional digits are literal text, so seconds always read as 00.
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportDate() {
        // The time of day is written as literal zeros, so only the date part depends on the
        // timestamp.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z");
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private void viewReport(File resultFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from the report type's value, the same string stored as the
            // content type in saveReportToDataSource.
            intent.setDataAndType(Uri.fromFile(resultFile), report.type.getValue());
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }
}
