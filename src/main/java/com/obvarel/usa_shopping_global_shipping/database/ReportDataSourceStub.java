/*
 * Names the field ids of a report data source: form and report names, content type, timestamp and
 * date, icon, remote URL and local file path.
 */
package com.obvarel.usa_shopping_global_shipping.database;

public class ReportDataSourceStub {

    public static String FORM_ID_FIELD_ID = "formId";
    public static String REPORT_NAME_FIELD_ID =  "reportName";
    public static String REPORT_CONTENT_TYPE_FIELD_ID =  "reportContentType";
    public static String FORM_NAME_FIELD_ID =  "formName";
    public static String TIMESTAMP_FIELD_ID = "timestamp";
    public static String REPORT_DATE_FIELD_ID = "date";


    public static String ICON_FIELD_ID = "icon";
    public static String REPORT_URL_FIELD_ID = "reportUrl";
    public static String REPORT_LOCAL_PATH_FIELD_ID = "localPath";
}
