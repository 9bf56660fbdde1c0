/*
 * Holds one form submit action read from configuration JSON. It stores the action type; for server
 * requests, the method, response type, URL and parameter format; and for data source submissions,
 * the data source, command and enum settings. GetFromJsonObject builds an action and reads only
 * the fields its action type uses, rewriting a networkDrivers action to an email action.
 * removeDoubleAction then works on a list of actions to drop a repeated email action.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.utils.AggregateFunction;
import com.obvarel.usa_shopping_global_shipping.utils.DataSourceEnums;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormAction implements Serializable {
    private static String TAG = FormAction.class.getSimpleName();

    public static String ACTION_TYPE_EMAIL = "email";
    public static String ACTION_TYPE_SERVER = "serverRequest";
    public static String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";

    public static String METHOD_TYPE_POST = "POST";
    public static String METHOD_TYPE_GET = "GET";

    public static String ACTION_TYPE_DATA_SOURCE = "submitByDatasource";
    public static String ACTION_TYPE_LOGIN = "submitLogin";
    public static String ACTION_TYPE_SIGN_UP = "submitSignUp";

    public static String RESPONSE_TYPE_MESSAGE = "message";
    public static String RESPONSE_TYPE_STATUS = "status";
    public static String RESPONSE_TYPE_HTML = "html";
    public static String RESPONSE_TYPE_URL = "url";

    private String actionType = "";
    private String methodType = "";
    private String responseType = "";
    private String url = "";
    /**
     * Default parameter format; GetFromJsonObject replaces it with an empty string when a server
     * action's JSON has no parametersFormat field.
     */
    private String parametersFormat = "Name/value pairs";
    /**
     * Stays 0 unless useDataSources is 1, and becomes -1 when useDataSources is 1 but dataSourceId
     * is absent.
     */
    private int dataSourceId;
    private String command;
    @Deprecated
    private boolean autoFillData;
    private boolean multipleAdding;
    private String guid;

    private DataSourceEnums.SubmissionType submissionType;
    private DataSourceEnums.FillFormFrom fillFormFrom;
    private AggregateFunction aggregateFunction;

    public FormAction() {
    }

    public FormAction(String actionType) {
        this.actionType = actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    public void setMultipleAdding(boolean multipleAdding) {
        this.multipleAdding = multipleAdding;
    }

    @Deprecated
    public boolean isAutoFillData() {
        return autoFillData;
    }

    @Deprecated
    public void setAutoFillData(boolean autoFillData) {
        this.autoFillData = autoFillData;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParametersFormat() {
        return parametersFormat;
    }

    public void setParametersFormat(String parametersFormat) {
        this.parametersFormat = parametersFormat;
    }

    /**
     * Gives every parsed action a new guid. Fields the action type does not use keep their
     * defaults: strings stay empty, the command stays null, and the enums stay null for actions
     * that are not data source submissions. For a data source action, an absent enum field is
     * passed as an empty string to fromValue and fromString.
     */
    public static FormAction GetFromJsonObject(JsonObject obj) {
        FormAction action = new FormAction();
        action.setGuid(Utils.Guid());

        action.setActionType(getFieldOfJson(obj, "actionType"));
        String currentActionType = action.getActionType();

        if (ACTION_TYPE_SERVER.equals(currentActionType)) {
            action.setMethodType(getFieldOfJson(obj, "methodType"));
            action.setResponseType(getFieldOfJson(obj, "responseType"));
            action.setUrl(getFieldOfJson(obj, "url"));
            action.setParametersFormat(getFieldOfJson(obj, "parametersFormat"));
        } else if (ACTION_TYPE_DATA_SOURCE.equals(currentActionType)) {
            if (getBooleanFieldOfJson(obj, "useDataSources")) {
                action.setDataSourceId(getIntegerFieldOfJson(obj, "dataSourceId"));
            }
            // multipleAdding and autoFillData are read only when addToDatasource is 1; otherwise
            // both stay false.
            if (getBooleanFieldOfJson(obj, "addToDatasource")) {
                action.setMultipleAdding(getBooleanFieldOfJson(obj, "multipleAdding"));
                action.setAutoFillData(getBooleanFieldOfJson(obj, "autoFillData"));
            }
            // The command is read only in command mode, so isUseCommandMode is true only when
            // useCommandMode was 1 and command was non-empty.
            if (getBooleanFieldOfJson(obj, "useCommandMode")) {
                action.setCommand(getFieldOfJson(obj, "command"));
            }
            String submissionType = getFieldOfJson(obj, "submissionType");
            String fillFormFrom = getFieldOfJson(obj, "fillFormFrom");
            String aggregateFunction = getFieldOfJson(obj, "aggregateFunction");

            action.setSubmissionType(DataSourceEnums.SubmissionType.fromValue(submissionType));
            action.setFillFormFrom(DataSourceEnums.FillFormFrom.fromValue(fillFormFrom));
            action.setAggregateFunction(AggregateFunction.fromString(aggregateFunction));

        } else if (ACTION_TYPE_NETWORK_DRIVERS.equals(currentActionType)) {
            // A networkDrivers action becomes an email action, so removeDoubleAction's duplicate
            // email rule also applies to it.
            action.setActionType(ACTION_TYPE_EMAIL);
        }
        return action;
    }

    private static String getFieldOfJson(JsonObject obj, String fieldName) {
        return obj.get(fieldName) != null ? obj.get(fieldName).getAsString() : "";
    }

    /**
     * True only when the field is present and its integer value is 1: for example 1 gives true,
     * while 0, 2 or an absent field give false.
     */
    private static boolean getBooleanFieldOfJson(JsonObject obj, String fieldName) {
        boolean result = true;
        if (obj.get(fieldName) != null) {
            if (obj.get(fieldName).getAsInt() != 1) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private static int getIntegerFieldOfJson(JsonObject obj, String fieldName) {
        // Returns -1 when the field is absent.
        return obj.get(fieldName) != null ? obj.get(fieldName).getAsInt() : -1;
    }

    /**
     * Removes at most one action: the last email action that comes after an earlier one. With
     * email, server, email, email, the email at index 3 is removed and the one at index 2 stays.
     */
    public static void removeDoubleAction(List<FormAction> actions){
        int doubleEmailIndex = -1;
        boolean isEmailExist = false;
        for (int i=0; i < actions.size(); i++){
            FormAction action = actions.get(i);
            if (action.getActionType().equals(ACTION_TYPE_EMAIL) && isEmailExist){
                doubleEmailIndex = i;
            }
             if (action.getActionType().equals(ACTION_TYPE_EMAIL)){
                isEmailExist = true;
             }
        }

        if (doubleEmailIndex != -1){
            actions.remove(doubleEmailIndex);
        }
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(DataSourceEnums.SubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    public DataSourceEnums.FillFormFrom getFillFormFrom() {
        return fillFormFrom;
    }

    public void setFillFormFrom(DataSourceEnums.FillFormFrom fillFormFrom) {
        this.fillFormFrom = fillFormFrom;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    /**
     * True when a non-empty command was set, which GetFromJsonObject does only when useCommandMode
     * is 1.
     */
    public boolean isUseCommandMode(){
        return StringUtils.isNotEmpty(this.command);
    }
}
