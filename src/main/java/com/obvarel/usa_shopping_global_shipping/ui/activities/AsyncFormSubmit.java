/*
 * Runs a submitted form's configured actions on a background thread and collects one ActionResult
 * for each action that runs. Local files are uploaded first when any action needs a remote copy.
 * Then login and sign-up run before email, data source, custom command and server actions.
 * onPreExecute reads the app config and, unless quiet, shows a progress dialog; doInBackground
 * depends on that config, so the task must be started through execute. Data source writes recurse
 * through relationships to store table rows as linked child records. The record's finished flag is
 * saved at the end, and onPostExecute passes collected shared reports to the listener and calls
 * the onFormSubmitted hook.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.ContentType;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.CodeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.HasFieldId;
import com.obvarel.usa_shopping_global_shipping.config.controls.LocationInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceAddResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskHelper;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskRecord;
import com.obvarel.usa_shopping_global_shipping.database.JsonResponseParser;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.UploadProgressListener;
import com.obvarel.usa_shopping_global_shipping.network.transferobjects.LoginValue;
import com.obvarel.usa_shopping_global_shipping.network.transferobjects.SignUpValue;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SharedReportListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.CustomProgressDialog;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.SAudioValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCodeValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFileValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SImageValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableInputValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableSelectionValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SVideoValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input parameters and publishes no progress values; upload progress goes to the dialog
 * through posted runnables instead.
 */
public class AsyncFormSubmit extends AsyncTask<Void, Void, List<ActionResult>>{
	
	public static final String TAG = AsyncFormSubmit.class.getSimpleName();
	
	private final Context context;
	/**
	 * Supplies the form value and action list. Its finished flag is set during doInBackground and
	 * saved by updateFormSubmissionInfo.
	 */
	private FormSubmitTaskRecord submitTaskRecord;
	private final SFormValue form;
	private final NewSnappiiRequestor requestor;
	/**
	 * Assigned in onPreExecute on the UI thread, so it is null until the task is executed.
	 */
	private Config config;
	/**
	 * Created only when isQuiet is false. In quiet mode it stays null, and every dialog update is
	 * guarded by an isQuiet check.
	 */
	private CustomProgressDialog progressDialog;
	/**
	 * Filled by sendToEmail from parsed responses and delivered to sharedReportListener in
	 * onPostExecute.
	 */
	private List<SharedReport> reports = new ArrayList<>();
	/**
	 * Defaults to true, so the two-argument constructor runs with no dialog.
	 */
	private boolean isQuiet = true;
	private SharedReportListener sharedReportListener = null;
	/**
	 * Reads the form value from the record once. Each task gets its own requestor, which
	 * onPostExecute destroys.
	 */
	public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord){
		this.submitTaskRecord = submitTaskRecord;
		this.form = submitTaskRecord.getFormValue();
		this.context = context;
    	this.requestor = new NewSnappiiRequestor(context);
	}
	
	/**
	 * Chains through the three-argument constructor, so the listener is set after isQuiet.
	 */
	public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord, boolean isQuiet, SharedReportListener sharedReportListener) {
		this(context, submitTaskRecord, isQuiet);
		this.sharedReportListener = sharedReportListener;
	}
	
	public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord, boolean isQuiet) {
		this(context, submitTaskRecord);
		this.isQuiet = isQuiet;
	}
	
	/**
	 * Runs on the worker thread. It either runs each queued action for a universal form, or does a
	 * single data source write for an advanced control. Any other control type produces an empty
	 * result list, but the record is still saved.
	 */
	@Override
	protected List<ActionResult> doInBackground(Void... params) {
		List<ActionResult> results = new ArrayList<>();
				
		Collection<SValue> values = form.getValues();
		String formValueControlId = form.getControlId();

		// The control's type selects the processing branch below. It is also passed to
		// needToUploadImages.
		SnappiiButton control = config.getControlById(formValueControlId);
		
		// Upload runs before any action, because uploadFiles swaps local paths for the returned
		// values inside the form. Later actions then send the uploaded references. When offline,
		// the local paths are kept.
		if (Utils.isConnected() && needToUploadImages(control)) {
			uploadFiles(values);
		}
		
		if (!isQuiet)
			updateProgressDialog(Utils.getLocalString("waitForSubmit"), true);		
				
		List<FormAction> actions = submitTaskRecord.getActions().getList();
		//login and sign up actions are processed first
		Collections.sort(actions, new Comparator<FormAction>() {			
			@Override
			public int compare(FormAction lhs, FormAction rhs) {
				boolean lhsIsLoginOrSignUp = FormAction.ACTION_TYPE_LOGIN.equals(lhs.getActionType()) || FormAction.ACTION_TYPE_SIGN_UP.equals(lhs.getActionType());
				boolean rhsIsLoginOrSignUp = FormAction.ACTION_TYPE_LOGIN.equals(rhs.getActionType()) || FormAction.ACTION_TYPE_SIGN_UP.equals(rhs.getActionType());				
				return lhsIsLoginOrSignUp == rhsIsLoginOrSignUp ? 0 : lhsIsLoginOrSignUp ? -1 : 1;
			}
		});
		
		List<FormAction> completedActions = new ArrayList<>();
				
		if (control instanceof UniversalFormControl) {
			// An action skipped with continue while offline is not added to completedActions. It
			// stays in the list, so the record is not marked finished on its account.
			for (FormAction action : actions) {
				ActionResult result;
				String actionType = action.getActionType();		
				
				if (FormAction.ACTION_TYPE_LOGIN.equals(actionType)) {
					if(!Utils.isConnected()){
						continue;
					}else{
						result = sendToLogin(action, form);
						// Login marks the record finished whatever the outcome, so it is not
						// queued for another attempt.
						submitTaskRecord.setFinished(true);
					}
				} else if (FormAction.ACTION_TYPE_SIGN_UP.equals(actionType)) {
					if(!Utils.isConnected()){
						continue;
					}else{
						result = sendToSignUp(action, form);
						submitTaskRecord.setFinished(true);
					}
				} else if (FormAction.ACTION_TYPE_EMAIL.equals(actionType)) {
					if(Utils.isConnected()){
						result = sendToEmail(action, form,submitTaskRecord.getUserChosenReportType());
					}else {
						continue;
					}
				} else if (FormAction.ACTION_TYPE_DATA_SOURCE.equals(actionType)) {
					// Data source actions run even offline. Command mode takes priority over
					// multiple adding.
					if(action.isUseCommandMode()){
						result = sendCustomCommand(action, form);	
					}else if(action.isMultipleAdding()){
						result = sendMultipleToDatasource(action.getDataSourceId());
					}else{
                        result = sendToDatasource(action.getDataSourceId());
					}
				} else if (FormAction.ACTION_TYPE_SERVER.equals(actionType)) {
					if(Utils.isConnected()){
						result = sendToServer(action, form);	
					}else {
						continue;
					}					
				} else {
					// An unrecognised type ends the task with this error, so
					// updateFormSubmissionInfo is not reached.
					throw new UnknownError("Unsupported action type: " + actionType);
				}
				
				results.add(result);
				
				if(result.isSuccess()){
					completedActions.add(action);	
				}
				
				//stop processing if login or sign up was unsuccessful
				if(!result.isSuccess() && (FormAction.ACTION_TYPE_LOGIN.equals(actionType) || FormAction.ACTION_TYPE_SIGN_UP.equals(actionType))){
					submitTaskRecord.setFinished(true);
					break;
				}
			}
			// Removes the succeeded actions from the list taken from the record. The record counts
			// as finished only when nothing is left.
			actions.removeAll(completedActions);
			if (actions.isEmpty()){
				submitTaskRecord.setFinished(true);
			}
		} else if (control instanceof AdvancedControl) {
			Log.d(TAG, control.toString());
			AdvancedControl advControl = (AdvancedControl) control;
			// An advanced control writes only to its own data source. The record is finished only
			// if that write succeeds.
			ActionResult result = sendToDatasource(advControl.getDataSourceId());
			if(result.isSuccess()){
				submitTaskRecord.setFinished(true);
			}
			results.add(result);
		}
		// Saves the record's current state whichever branch ran, including the flags set above.
		updateFormSubmissionInfo();
		Log.d(TAG, "Form processed");
		return results;
	}
    /**
     * Runs on the UI thread before doInBackground. If the context is not an Activity, the cast
     * fails, the error is logged and progressDialog stays null.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        config = SnappiiApplication.getConfig();
        try{
            if (!isQuiet)
                progressDialog = CustomProgressDialog.show((Activity) context, Utils.getLocalString("waitForSubmit"), true);
        }catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
	
	/**
	 * Runs on the UI thread. If dismiss throws, processReports is skipped, but onFormSubmitted is
	 * still called with the results.
	 */
	@Override
	protected void onPostExecute(List<ActionResult> result) {
		requestor.destroy();
		try {
			if (!isQuiet)
				progressDialog.dismiss();
			processReports();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		onFormSubmitted(result);		
	}

	/**
	 * Delivers only when a listener was given and at least one report was parsed.
	 */
	private void processReports() {
		if(null != sharedReportListener && !reports.isEmpty()){
			sharedReportListener.shareReportReceived(reports);
		}
	}
	
	/**
	 * Called on the UI thread after every submission with the collected results, in action order.
	 * The list can be empty.
	 */
	public void onFormSubmitted(List<ActionResult> result){
        // does nothing by default; subclasses may override
	}

	/**
	 * Returns true when a remote copy of files is needed. That is the case when the advanced
	 * control's data source is remote, when any action is not a data source action, or when any
	 * data source action targets a remote source. For example, a single action writing to a local
	 * source gives false; adding an EMAIL action gives true.
	 */
	private boolean needToUploadImages(SnappiiButton snappiiButton) {
		boolean isLocalOnly = true;

		if (snappiiButton instanceof AdvancedControl) {
			AdvancedControl advControl = (AdvancedControl) snappiiButton;
			DataSource dataSource = config.getDataSourceById(advControl.getDataSourceId());
			if (dataSource != null && dataSource.isRemote())
				isLocalOnly = false;
		}

		List<FormAction> actions = submitTaskRecord.getActions().getList();
		for (FormAction action : actions) {
			DataSource dataSource = config.getDataSourceById(action.getDataSourceId());

			// Email, server, login and sign-up actions all send data off the device, so one of
			// them is enough to require upload.
			if (!action.getActionType().equals(FormAction.ACTION_TYPE_DATA_SOURCE)) {
				isLocalOnly = false;
				break;
			}

			if (dataSource != null && dataSource.isRemote()) {
				isLocalOnly = false;
				break;
			}

		}
		return !isLocalOnly;
	}
	
	/**
	 * The helper is closed in finally even when the update fails. A failure is logged and not
	 * rethrown.
	 */
	private void updateFormSubmissionInfo() {
		FormSubmitTaskHelper taskHelper = FormSubmitTaskHelper.getHelper(context);
		try {
			taskHelper.update(submitTaskRecord);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			taskHelper.close();
		}
	}

	/**
	 * Builds request parameters in one of two formats and sends them to the action URL with GET or
	 * POST.
	 */
	private ActionResult sendToServer(FormAction action, SFormValue form) {

		ActionResult actionResult = new ActionResult();

		String url = action.getUrl();
		String responceType = action.getResponseType();
		String parameterFormat = action.getParametersFormat();
		String result = null;
		String method;
		NewSnappiiRequestor.RequestParams rParams = new NewSnappiiRequestor.RequestParams();
		// JSON format sends every value as one JSON array under a single "data" parameter. A value
		// whose toJson throws is left out.
		if("JSON".equals(parameterFormat)){
			JSONArray jData = new JSONArray();
			Collection<SValue> values = form.getValues();
			for(SValue v: values){
				try{
					jData.put(v.toJson());
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			rParams.add("data", jData.toString());
		}else{
			// Name-value format sends only values whose control is a FormInput with a non-blank
			// parameter name. A value whose processing throws is skipped, and the rest are still
			// sent.
			Collection<SValue> values = form.getValues();
			for(SValue v: values){
				try{
					SnappiiButton control = config.getControlById(v.getControlId());
					if (control instanceof FormInput) {
						// A location input can add address, latitude, longitude and map image path
						// under their own names. It then also falls through to the generic
						// parameter below.
						if (control instanceof LocationInput) {
							if (v instanceof SLocationValue){
								SLocationValue locationValue = (SLocationValue) v;
								LocationInput locationInput = (LocationInput) control;

								String addressParameterName = locationInput.getAddressParameterName();
								if(StringUtils.isNotBlank(addressParameterName)){
									// A failed reverse-geocode lookup drops only the address
									// parameter.
									try {
										Address addressValue = LocationUtils.getAddressByLocation(locationValue.getLatitude(), locationValue.getLongitude());
										String fullAddress = LocationUtils.addressToString(addressValue);
										rParams.add(addressParameterName,fullAddress);
									}catch (Exception e) {
										Log.e(TAG, e.getMessage(), e);
									}
								}

								String latitudeParameterName = locationInput.getLatitudeParameterName();
								if(StringUtils.isNotBlank(latitudeParameterName)) {
									rParams.add(latitudeParameterName,Double.valueOf(locationValue.getLatitude()));
								}

								String longitudeParameterName = locationInput.getLongitudeParameterName();
								if(StringUtils.isNotBlank(longitudeParameterName)) {
									rParams.add(longitudeParameterName,Double.valueOf(locationValue.getLongitude()));
								}

								if(locationInput.isIncludeMapImage()){
									String mapImageParameterName = locationInput.getMapImageParameterName();
									if(StringUtils.isNotBlank(mapImageParameterName)){
										rParams.add(mapImageParameterName,locationValue.getPath());
									}
								}
							}
						}else if(control instanceof CodeInput){
							if(v instanceof SCodeValue) {
								CodeInput codeInput = (CodeInput) control;
								SCodeValue codeValue = (SCodeValue) v;

								String parameterImageName = codeInput.getParameterImageName();
								if (StringUtils.isNotBlank(parameterImageName)) {
									rParams.add(parameterImageName, codeValue.getPath());
								}
							}
						}

						// Every FormInput, including the location and code inputs above, also
						// sends its string form under its main parameter name.
						FormInput formInput = (FormInput) control;
						String parameterName = formInput.getParameterName();
						String value = v.toString();
						if(StringUtils.isNotBlank(parameterName) && (value != null)){
							rParams.add(parameterName, value);
						}
					}
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}


        // Any method other than GET or POST sends nothing and leaves result null, which reports
        // failure.
        method = action.getMethodType();
        try {
            if (FormAction.METHOD_TYPE_GET.equals(method)) {
                result = requestor.doGetRequest(url, rParams, null);
            } else if (FormAction.METHOD_TYPE_POST.equals(method)) {
                result = requestor.doPostRequest(url, rParams, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "on sendToServer", e);
        }
        actionResult.setResult(result);
		actionResult.setResponseType(responceType);
		// Success means only that a response body came back. Its content is not inspected here;
		// the response type travels with it for the caller.
		actionResult.setSuccess(result != null);
		return actionResult;

	}
	
	/**
	 * Finds the parent data source from the form item's parent, or from the item itself when there
	 * is no parent. It links through the relationship both sources share. Any exception on this
	 * path falls back to a write with no parent link, for example a missing data source item, or
	 * no shared relationship making callSubmit dereference null.
	 */
	private ActionResult sendToDatasource(int datasourceId) {
		ActionResult actionResult = null;

		try {
			DataSource dataSource = config.getDataSourceById(datasourceId);
			DatasourceItem parentItem = form.getDatasourceItem().getParentItem();
			Integer parentDsId = null;
			if(parentItem != null){
				parentDsId = parentItem.getDataSourceId();
			}else{
				parentDsId = form.getDatasourceItem().getDataSourceId();
			}
			DataSource parentDatasource = config.getDataSourceById(parentDsId);
			Relationship relationship = getCommonRelationship(parentDatasource, dataSource);
			actionResult = callSubmit(relationship, dataSource, form);
		} catch (Exception e) {
			Log.e(TAG, "unable submit to child. Start submit without parent");
			actionResult = sendToDatasource(datasourceId, form, null, null);
		}

		return actionResult;
	}

	/**
	 * Only for form mode 1; any other mode reports failure. Rows from every table input are
	 * written one by one, and the returned result is that of the last row. With no rows, the
	 * result stays a failure.
	 */
	private ActionResult sendMultipleToDatasource(int datasourceId) {
		ActionResult actionResult = new ActionResult();
		actionResult.setSuccess(false);
		try {
			if(form.getMode() != 1) throw new Exception();
			List<SFormValue> values = new ArrayList<>();
			DataSource dataSource = config.getDataSourceById(datasourceId);
			Iterator<SValue> iterator = form.getValues().iterator();
			while(iterator.hasNext()){
				SValue value = iterator.next();
				if(value instanceof STableInputValue){
					STableInputValue val = (STableInputValue) value;
					values.addAll(val.getRows());
				}
			}
			Iterator<SFormValue> rowIterator = values.iterator();
			while(rowIterator.hasNext()){
				SFormValue v = rowIterator.next();
				DatasourceItem parentItem = v.getDatasourceItem().getParentItem();
				Integer parentDsId = null;
				if(parentItem != null){
					parentDsId = parentItem.getDataSourceId();
				}else{
					parentDsId = v.getDatasourceItem().getDataSourceId();
				}
				DataSource parentDatasource = config.getDataSourceById(parentDsId);
				Relationship relation = getCommonRelationship(parentDatasource, dataSource);
				// A row with no shared relationship is written without a parent link.
				if(relation != null){
					actionResult = callSubmit(relation, dataSource, v);
				}else{
					actionResult = sendToDatasource(datasourceId, v, null, null);
				}
			}
		}catch (Exception e){
			actionResult.setSuccess(false);
		}
		return actionResult;
	}

	/**
	 * Core write: maps form values to field pairs, adds the optional parent link, and fills the
	 * parent id fields. It then updates or adds the record and writes child rows from table
	 * controls. The result reflects only this record's own write.
	 */
	private ActionResult sendToDatasource(int datasourceId, SFormValue value, String parentIdFieldName, String parentIdFieldValue) {
		Log.d(TAG, "Submit to datasource:" + value.toString());
		ActionResult result = new ActionResult();
		
		DataSourceManager dataSourceManager;

		DatasourceItem datasourceItem = value.getDatasourceItem();
		DatasourceItem parentItem = null;
		if(datasourceItem != null){
			parentItem = datasourceItem.getParentItem();
		}
		DataSource dataSource = config.getDataSourceById(datasourceId);

		Collection<SValue> formValues = new LinkedList<>();

		//work on a copy of the form values
		formValues.addAll(value.getValues());
		
		SnappiiButton snappiiControl = SnappiiApplication.getConfig().getControlById(value.getControlId());
		
		Map<String, String> keyPairs;
		// Table selection controls map their values through their own rules; other controls use
		// the generic mapping.
		if (snappiiControl instanceof TableSelectionControl) {
			keyPairs = DataSourceUtils.getDatasourceValuesFromTableSelection((TableSelectionControl) snappiiControl, formValues);
		} else {
			keyPairs = DataSourceUtils.getDatasourceValues(formValues);
		}

		// The parent link is added only when both name and value are given. The top-level calls
		// pass null for both.
		if(dataSource != null){
			if((parentIdFieldName != null) && (parentIdFieldValue != null))
			keyPairs.put(parentIdFieldName, parentIdFieldValue);
		}

		// For each relationship where this data source is the parent, makes sure the record
		// carries the parent id field. One GUID per call is shared as the fallback. For example,
		// fields "orderId" and "orderRef" with no existing values both get the same GUID.
		ArrayList<Relationship> relationships = dataSource.getRelationships();
		String defaultId = Utils.Guid();
		for(Relationship r: relationships){
			int parentDsId = r.getParentDataSourceId();
			if(parentDsId == datasourceId){
				String fieldName = r.getParentIdField();
				if(!keyPairs.containsKey(fieldName)){
					String fieldValue = getFieldValueForChildDatasourceRelation(fieldName, value, defaultId);
					keyPairs.put(fieldName, fieldValue);
				}
			}
		}


		try {
			DataSourceAddResult addResult;
			// Updates in place when the form edits an existing item of this same data source with
			// a non-blank primary key. Otherwise it adds a new record.
			if(!(datasourceItem == null || datasourceItem.isEmpty()) && (datasourceItem.getDataSourceId() == datasourceId) && StringUtils.isNotBlank(datasourceItem.getPrimaryKey())){
				addResult = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), datasourceItem.getPrimaryKey(), keyPairs);
				if(addResult.isSuccess()){
					DatasourceItem dItem = value.getDatasourceItem(); 	
					for(Map.Entry<String,String> dField: keyPairs.entrySet()){
						DataSourceUtils.fillDataSourceItem(dataSource, dItem, dField.getKey(), dField.getValue());
					}
					// After an update, the item is refreshed with the written fields so it matches
					// the stored record.
					value.setDatasourceItem(dItem);						
				}
								
			}else{ 		
				// Cleared before the add, so a failed add leaves the form with no data source
				// item.
				value.setDatasourceItem(null);
				dataSourceManager = DataSourceManager.getInstance();
				addResult = dataSourceManager.add(dataSource.getId(), keyPairs);
				if (addResult.isSuccess()) {
					DatasourceItem addedDatasourceItem = new DatasourceItem();
					Set<Map.Entry<String, String>> entrySet = keyPairs.entrySet();
					for (Map.Entry<String, String> dField : entrySet) {
						DataSourceUtils.fillDataSourceItem(dataSource, addedDatasourceItem, dField.getKey(), dField.getValue());
					}
					addedDatasourceItem.setDataSourceId(dataSource.getId());
					// The new item keeps the earlier parent link, so a later write can still find
					// its parent.
					addedDatasourceItem.setParentItem(parentItem);
					value.setDatasourceItem(addedDatasourceItem);
				}
			}
			
			Log.d(TAG, addResult.toString());
			
			// Children are written only after the parent succeeds. Their link value is read from
			// keyPairs, where the relationship loop above added the parent id field if it was
			// missing.
			if (addResult.isSuccess()) {
				for (SValue parentFormItemValue : formValues) {
					// Each selected row is written to the selection control's submit data source
					// with the parent's id field name and value copied in. The results of these
					// child writes are not checked.
					if (parentFormItemValue instanceof STableSelectionValue) {
						TableSelectionControl tableSelectionControl = (TableSelectionControl) config.getControlById(parentFormItemValue.getControlId());
						int dataSourceId = tableSelectionControl.getSubmitDataSourceId();
						DataSource childDatasource = config.getDataSourceById(dataSourceId);
						Relationship relationship = getCommonRelationship(dataSource, childDatasource);
						String currentIdFieldName = relationship.getParentIdField();
						String currentIdFieldValue = keyPairs.get(currentIdFieldName);
						STableSelectionValue childFormItemValue = (STableSelectionValue) parentFormItemValue;
						for (SFormValue formValue : childFormItemValue.getRows()) {
							sendToDatasource(dataSourceId, formValue, currentIdFieldName, currentIdFieldValue);
						}
					} else if (parentFormItemValue instanceof STableInputValue) {
						TableInput tableInput = (TableInput) config.getControlById(parentFormItemValue.getControlId());
						int dataSourceId = tableInput.getDataSourceId();
						STableInputValue childFormItemValue = (STableInputValue) parentFormItemValue;
						DataSource childDatasource = config.getDataSourceById(dataSourceId);
						Relationship relationship = getCommonRelationship(dataSource, childDatasource);
						if(relationship != null){
							String currentIdFieldName = relationship.getParentIdField();
							String currentIdFieldValue = keyPairs.get(currentIdFieldName);
							removeChildren(relationship, currentIdFieldValue);
							for (SFormValue formValue : childFormItemValue.getRows()) {
								Log.d(TAG, relationship.getType().toString());
								callSubmit(relationship,childDatasource, formValue, currentIdFieldValue);
							}
						}
                    }
				}
			} else {
				Log.e(TAG, "Can`t add record to datasource: " + datasourceId + " " + keyPairs.toString());
			}
			result.setSuccess(addResult.isSuccess());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			result.setSuccess(false);
			result.setResult(e.getMessage());
		}

		return result;
	}
	
	/**
	 * Sends a named command for the data source. Inputs are keyed by control name; images send
	 * their path rather than their text value. Only an IOException turns the result into a
	 * failure.
	 */
	private ActionResult sendCustomCommand(FormAction action, SFormValue value) {
		ActionResult result = new ActionResult();
		HashMap<String, String> inputs = new HashMap<>();
		Collection<SValue> values = value.getValues();
		for(SValue v: values){
			SnappiiButton control = config.getControlById(v.getControlId());
			if(control != null && StringUtils.isNotEmpty(control.getName())){
				String textValue = v.getTextValue();
				if (v instanceof SImageValue) {
					textValue = ((SImageValue) v).getPath();
				}
				inputs.put(control.getName(),textValue);
			}
		}
		HashMap<String, String> dsValues = new HashMap<>();
		result.setSuccess(true);
		DatasourceItem dItem = value.getDatasourceItem();
		if(dItem != null){
            // The raw values of the item being edited go along with the command. A new form with
            // no item sends an empty map.
            dsValues.putAll(dItem.getRawValues());
		}
		
		try {
			requestor.executeCustomListOperation(action.getCommand(), action.getDataSourceId(), dsValues, inputs);
		} catch (IOException e) {
			result.setSuccess(false);
            Log.e(TAG, "on sendCustomCommand", e);
        }

		return result;
	}

	/**
	 * Takes the link value from the task's own form field, not the formValue argument. It uses the
	 * parent item's matching field, or a new GUID when there is none.
	 */
	private ActionResult callSubmit(Relationship relationship, DataSource dataSource, SFormValue formValue) throws Exception {
		String parentIdField = relationship.getParentIdField();
		String defaultId = Utils.Guid();
		String fieldValue = getFieldValueForParentDatasourceRelation(parentIdField, form, defaultId);
		return callSubmit(relationship, dataSource, formValue, fieldValue);
	}

	/**
	 * For one-to-one and one-to-many, removes child records whose child id field equals the value.
	 * For many-to-many, removes the junction rows whose currentId equals it. Failures are logged
	 * only.
	 */
	private void removeChildren(Relationship relationship, String fieldValue) {
		try {
			switch (relationship.getType()) {
			case ONE_TO_ONE:
			case ONE_TO_MANY:
				String childIdField = relationship.getChildIdField();
				int dataSourceId = relationship.getChildDataSourceId();
				DataSourceManager.getInstance().removeAll(dataSourceId, childIdField, fieldValue);
				break;
			case MANY_TO_MANY:
				int junctionTableId = relationship.getJunctionTableId();
				DataSourceManager.getInstance().removeAll(junctionTableId, "currentId", fieldValue);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * For one-to-one and one-to-many, writes the child with its child id field set to the parent
	 * value. For many-to-many, it adds junction row {currentId: parent value, relatedId: new
	 * GUID}, then writes the child with its child id field set to that GUID. A failed junction add
	 * or an unhandled type returns null.
	 */
	private ActionResult callSubmit(Relationship relationship, DataSource dataSource, SFormValue formValue, String fieldValue) throws Exception {
		ActionResult res = null;
		switch (relationship.getType()) {
		case ONE_TO_ONE:
		case ONE_TO_MANY:
			relationship.getParentIdField();
			String childIdField = relationship.getChildIdField();
			res = sendToDatasource(dataSource.getId(), formValue, childIdField, fieldValue);
			break;
		case MANY_TO_MANY:
			int junctionTableId = relationship.getJunctionTableId();
			relationship.getParentIdField();
			String fieldName = relationship.getChildIdField();
			String relatedValue = Utils.Guid();
			Map<String, String> junctionValues = new HashMap<>();
			junctionValues.put("currentId", fieldValue);
			junctionValues.put("relatedId", relatedValue);
			DataSourceAddResult addResult = DataSourceManager.getInstance().add(junctionTableId, junctionValues);
			if (addResult.isSuccess()) {
				res = sendToDatasource(dataSource.getId(), formValue, fieldName, relatedValue);
			} else {
				Log.e(TAG, "Can`t add record to junction table: " + junctionTableId);
			}
			break;
		}
		return res;
	}
	
	/**
	 * Returns the first parent relationship whose id matches any of the child's relationships,
	 * following the order of the parent's list. It returns null when they share none.
	 */
	private Relationship getCommonRelationship(DataSource parentDataSource, DataSource childDataSource){
		Relationship resultRelationship = null;
		ArrayList<Relationship> parentRelationships = parentDataSource.getRelationships(); 
		ArrayList<Relationship> childRelationships = childDataSource.getRelationships();
		
		parentRelationshipsLoop: for(Relationship pr: parentRelationships){
			for(Relationship cr: childRelationships){
				if(pr.getId().equals(cr.getId())){
					resultRelationship = pr;
					break parentRelationshipsLoop;
				}
			}
		}
		return resultRelationship;
	}

	/**
	 * Success requires a JSON object response that the parser accepts. Shared reports parsed from
	 * it are tagged with the form's control id and queued for the listener. A non-JSON response
	 * fails and carries the raw text as its result.
	 */
	private ActionResult sendToEmail(FormAction formAction, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
		Log.d(TAG, "Send to email: " + formValue.toString());
		ActionResult result = new ActionResult();
		try {
			String responseText = requestor.submitForm(formAction, formValue, userChosenReportType, null);
			
			boolean successOperation;
			
			boolean isJson = true;
			
			try{
				new JSONObject(responseText);
			}catch(JSONException e){
				isJson = false;
			}
			
			if (isJson) {
				successOperation = JsonResponseParser.isResultSuccess(responseText);
				List<SharedReport> reportsForOneForm = JsonResponseParser.parseShareReportResponse(responseText);
				for (SharedReport report : reportsForOneForm) {
					report.formId = formValue.getControlId();
				}
				reports.addAll(reportsForOneForm);
			} else {
				successOperation = false;
				result.setResult(responseText);
			}
			
			result.setSuccess(successOperation);

			if(!successOperation){
				Log.w(TAG, responseText);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			result.setSuccess(false);
			result.setResult(e.getMessage());
		}
		
		return result;
	}	
	
	/**
	 * Any exception, including a form without login data, becomes a failure with the text
	 * "Internal error".
	 */
	private ActionResult sendToLogin(FormAction formAction, SFormValue formValue) {
		Log.d(TAG, "Send to login: " + formValue.toString());
		ActionResult result;
		try {
			LoginValue loginValue = formValue.getLoginValue();
			String response = requestor.getUserLogin(loginValue.getEmail(), loginValue.getPassword(), SnappiiApplication.getConfig().getAppId(), null);
			result = parseLoginResponse(response, loginValue);
        } catch (Exception e) {
            Log.e(TAG, "sendToLogin", e);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
        }
        return result;
    }

	/**
	 * Any response that looks like JSON counts as success and logs the user in with the password
	 * typed in the form. Any other response fails and carries the raw text.
	 */
	private ActionResult parseLoginResponse(String response, LoginValue loginValue){
        ActionResult actionResult = new ActionResult();
        if(Utils.maybeJson(response)){
            UserLoginInfo userLoginInfo = UserLoginInfo.parseFromString(response);
            LoginUtils.loginUser(userLoginInfo, context, loginValue.getPassword());
            actionResult.setLogin(true);
            actionResult.setSuccess(true);
        }else{
            actionResult.setSuccess(false);
            actionResult.setResult(response);
        }
		return actionResult;
	}
	
	private ActionResult sendToSignUp(FormAction formAction, SFormValue formValue) {
		Log.d(TAG, "Send to sign up: " + formValue.toString());
		ActionResult result;
		try {
			SignUpValue signUpValue = formValue.getSignUpValue();
			String response = requestor.signupUser(signUpValue.getEmail(), signUpValue.getUserName(), signUpValue.getPassword(),signUpValue.getCompanyId(),
					signUpValue.getCompany(),signUpValue.getCompanySize(),signUpValue.getPhoneNumber(), signUpValue.getJobTitle(), signUpValue.getMemberId(), signUpValue.getCustom(), null);
			// The sign-up response goes through the login parser, so a successful sign-up also
			// logs the user in.
			result = parseLoginResponse(response, signUpValue);
		} catch (Exception e) {
            Log.e(TAG, "sendToSignUp", e);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
		}
		return result;
	}
	
	/**
	 * Only the parent item is searched. When there is no item, no parent or no matching field, the
	 * default GUID is used.
	 */
	private String getFieldValueForParentDatasourceRelation(String parentIdField, SFormValue form, String defaultValue) {
		String result = null;
		String where = null;
		if(form.getDatasourceItem() != null){
			if(form.getDatasourceItem().getParentItem() != null){
				result = findValue(form.getDatasourceItem().getParentItem(), parentIdField);
				where = "Data source";
			}
		}
		if (result == null){
			where = "Guid";
			result = defaultValue;
		}
		Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);
		return result;
	}
	
	/**
	 * Searches in order: form values by field id, then the form's item, then that item's parent,
	 * then the default. For example, if only the parent item has the field, the parent's value is
	 * used.
	 */
	private String getFieldValueForChildDatasourceRelation(String parentIdField, SFormValue form, String defaultValue) {
		String result = null;
		String where = "Form value";

		result = findValue(form, parentIdField);
		if (result == null) {
			where = "Data source item";
			result = findValue(form.getDatasourceItem(), parentIdField);
		}

		if (result == null){
			where = "Parent data source";
			if(form.getDatasourceItem() != null){
				result = findValue(form.getDatasourceItem().getParentItem(), parentIdField);
			}
		}

		if (result == null) {
			where = "Guid";
			result = defaultValue;
		}
		Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);
		return result;
	}

	/**
	 * Returns the string form of the first value whose control declares this field id. Controls
	 * without a field id are ignored, and no match gives null.
	 */
	private String findValue(SFormValue form, String fieldName) {
		String result = null;

		Collection<SValue> values = form.getValues();
		String controlId;
		for (SValue sValue : values) {
			controlId = sValue.getControlId();
			SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
			if ((control instanceof HasFieldId)) {
				String formFieldName = ((HasFieldId) control).getFieldId();
				if (StringUtils.equals(formFieldName, fieldName)) {
					result = sValue.toString();
					break;
				}
			}
		}

		return result;
	}

	/**
	 * A null item or a missing key gives null, which lets the callers move on to the next source.
	 */
	private String findValue(DatasourceItem datasourceItem, String fieldName) {
		String result = null;
		
		if (datasourceItem != null) {
			Map<String, SValue> datasourceItemValues = datasourceItem.getValues();
			if (datasourceItemValues.containsKey(fieldName)){
				result = datasourceItemValues.get(fieldName).toString();				
			}
		}
	
		return result;
	}
	
	/**
	 * File values of any other kind upload as UNKNOWN.
	 */
	private ContentType getContentTypeForValue(SFileValue sFileValue) {
		if(sFileValue instanceof SImageValue){
			return ContentType.IMAGE;
		}else if(sFileValue instanceof SAudioValue){
			return ContentType.AUDIO;
		}else if(sFileValue instanceof SVideoValue){
			return ContentType.VIDEO;
		}
		return ContentType.UNKNOWN;
	}
	
	/**
	 * Changes the values in place, recursing into every table input row. Non-empty files get their
	 * returned paths, and video thumbnails are uploaded as images.
	 */
	private void uploadFiles(Collection<SValue> values) {
		for (SValue sValue : values) {
			if (sValue instanceof SFileValue && !sValue.isEmpty()) {
				SFileValue sFileValue = (SFileValue) sValue;
				String path = sFileValue.getPath();
				ContentType contentType = getContentTypeForValue(sFileValue);
				String filePath = uploadIfNeeded(path, sFileValue.getControlId(), contentType);
				sFileValue.setPath(filePath);
			}
			// The thumbnail is checked separately, so it is uploaded even when the video value
			// itself is empty.
			if (sValue instanceof SVideoValue) {
				SVideoValue sVideoValue = (SVideoValue) sValue;
				if (StringUtils.isNotEmpty(sVideoValue.getThumbnail())) {
					String thumbnailPath = uploadIfNeeded(sVideoValue.getThumbnail(), sVideoValue.getControlId(), ContentType.IMAGE);
					sVideoValue.setThumbnail(thumbnailPath);
				}
			}
			if (sValue instanceof STableInputValue) {
				STableInputValue sTableInputValue = (STableInputValue) sValue;
				List<SFormValue> rows = sTableInputValue.getRows();
				for (SFormValue row : rows) {
					Collection<SValue> rowValues = row.getValues();
					uploadFiles(rowValues);
				}
			}
		}
	}
	
	/**
	 * Called from the worker thread, so the update is posted to the main thread. Callers invoke it
	 * only when not quiet, the mode in which onPreExecute creates the dialog.
	 */
	private void updateProgressDialog(final String label, final boolean isIntermediate) {
		Runnable updateDialogRunnable = new Runnable() {

			@Override
			public void run() {
				progressDialog.setLabel(label);
				progressDialog.setIntermediate(isIntermediate);
			}
		};
		runOnUi(updateDialogRunnable);
	}
	
	private String uploadIfNeeded(String path, String controlId, ContentType type) {
		String result= path;
		if(StringUtils.isNotEmpty(path) && !path.startsWith("http")){			
			if (path.startsWith("file:")) {
	            path = Uri.parse(path).getPath();
	        }
			UploadProgressListener listener = null;
			if (!isQuiet) {
				listener = new UploadProgressListener() {

					@Override
					public void uploadEvent(UploadEvent event) {						

					}

					@Override
					public void uploadProgressChanged(final long progressValue, final long maxValue) {
						Runnable updateDialogRunnable = new Runnable() {

							@Override
							public void run() {
								if (progressDialog != null) {
									// For example, 512 of 2048 bytes gives 25. A maxValue of zero
									// gives a non-finite quotient, which the int cast turns into
									// Integer.MAX_VALUE, or 0 when progress is also zero.
									int progressPercentage = (int) (100 * ((double) progressValue / maxValue));
									progressDialog.setProgressPercentage(progressPercentage);
								}
							}
						};
						runOnUi(updateDialogRunnable);
					}
				};

				// Each upload switches the dialog label and sets it to show percentage progress.
				updateProgressDialog("Uploading files", false);

			}
			try {
				result = requestor.uploadFile(path, controlId, type, listener);
			} catch (IOException e) {
				Log.e(TAG, "on upload file", e);
			}
		}
		return result;
	}
	
	/**
	 * A handler on the main looper runs each runnable after the main thread's current work, in the
	 * order they were posted.
	 */
	private void runOnUi(Runnable runnable) {
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(runnable);

	}

}
