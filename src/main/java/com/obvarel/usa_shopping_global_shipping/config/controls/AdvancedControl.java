/*
 * Describes a list-style form control whose settings come from one JSON object. The settings cover
 * frame type, data source, email and share options, list cell layout, a detail page, per-user-type
 * permissions, sort and search options and custom add/update forms. parseFromJson runs only
 * through the three-argument constructor, so the other two constructors leave every setting at its
 * field default. At run time the control builds search queries, picks between server-supplied and
 * client-set filters and sort orders, and checks the current user's type against the permission
 * lists. It also builds its pages: either the parsed detail controls or an add form generated from
 * the data source's fields. Generated controls are registered in the shared config's control map
 * and reused on later calls.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;
import com.obvarel.usa_shopping_global_shipping.interfaces.ServerFilteredControl;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A form input that also implements server-side filtering. The serverSearchOptions and
 * serverSortOptions holders are shared by the parser, the query builders and the accessors, so
 * replacing or mutating either changes what later searches and sorts use.
 */
public class AdvancedControl extends FormInput implements ServerFilteredControl{
    /**
     * Log tag, used when the JSON has no data source id.
     */
    protected final static String TAG = AdvancedControl.class.getSimpleName();
    // frameType
    private String viewMode;
    /**
     * Key used to look up the data source in the config; stays 0 when the JSON omits it.
     */
    private int dataSourceId;
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    private String emailButtonTitle = "";
    private String emailSuccessMessage = "";
    /**
     * Stored exactly as the integer found in the JSON; 0 when the key is absent.
     */
    private int emailFormat;
    /**
     * Already scaled by the config's vertical scale factor during parsing, not a raw JSON value.
     */
    private int cellViewHeight = 0;
    private int cellViewWidth = 0;
    /**
     * Holder pairing the server sort list with an always-apply flag; parsing replaces it
     * wholesale, while the setters below write into whichever holder is current.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    /**
     * Only non-empty strings are kept, whether the JSON gave a single string or an array.
     */
    private List<String> shareOptions = new ArrayList<>();

    /**
     * Replaced during parsing only when the search options carry isEnabled set to true; otherwise
     * this empty default holder stays.
     */
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();

    private boolean showRefreshButton;
    private boolean showShareButton;
    private boolean showHeaderPanel;
    private boolean showDetailOnScroll;
    private boolean allowChangeToOwner = false;
    /**
     * User-type strings allowed to add records. Null when the JSON has no such list, which the
     * permission checks treat as denied.
     */
    private ArrayList<String> addPermissions;
    private ArrayList<String> updatePermissions;
    private ArrayList<String> deletePermissions;
    private String reportFileName;
    private boolean isCustomAddForm = false;
    private boolean isCustomUpdateForm = false;
    /**
     * Empty whenever the standard form is used; otherwise the control id of the custom add form.
     */
    private String addFormControlId = "";
    private String updateFormControlId = "";
    private String emptyDataMessage = "";
    private boolean showAdvancedSearchButton = false;
    private boolean showSimpleSearch = false;
    /**
     * Operator for the simple search; falls back to CONTAINS when the JSON omits it or names an
     * unknown operator.
     */
    private AdvancedSearchCondition simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
    /**
     * Filled from the JSON's searchFields; if left empty, it is filled lazily with every visible
     * data-source field on first use.
     */
    private List<DataField> simpleSearchFields = new ArrayList<>();
    /**
     * Null until search options are parsed; GLOBAL when they are parsed without a searchScope key.
     */
    private DataSource.Scope searchScope;

    private List<SnappiiButton> cellControls;
    private List<SnappiiButton> detailsControls;
    /**
     * Form generated from listDetailView's pageControls under a random id and registered in the
     * config's control map.
     */
    private UniversalFormControl listDetail;
    /**
     * Filter set by client code. It takes precedence over the server search conditions unless
     * always-apply is set.
     */
    private List<WhereItem> whereItems;
    /**
     * Sort order set by client code. It takes precedence over the server sort list unless
     * always-apply is set.
     */
    private List<SortOption> clientSortOptions;

    public AdvancedControl() {
    }

    public AdvancedControl(SnappiiButton controlProperties) {
        super(controlProperties);
    }

    /**
     * Base properties are copied first so that parseFromJson can see any control id they already
     * carry.
     */
    public AdvancedControl(SnappiiButton controlProperties, JsonObject obj, Config config) {
        super(controlProperties);
        parseFromJson(obj, config);
    }

    /**
     * Reads every supported key from the control's JSON. Keys that are absent mostly leave field
     * defaults, but some nested keys are required once their parent key exists. dataSourceId is
     * read before listSearchOptions, and parseSearchOptions depends on that order to find the data
     * source.
     */
    private void parseFromJson(JsonObject obj, Config config) {
        // An id already set by the base constructor wins; "listId" is used only when none exists.
        if (StringUtils.isEmpty(getControlId())) {
            if (obj.get("listId") != null) {
                setControlId(obj.get("listId").getAsString());
            }
        }
        JsonElement frameType = obj.get("frameType");
        if (frameType != null) {
            String viewMode = frameType.getAsString();
            if("fullScreenView".equals(viewMode)) {
                this.viewMode = viewMode;
            }
            // "framedView" gives FRAME and any other value, fullScreenView included, gives
            // FULL_SCREEN. When frameType is absent, the control type from the base class stays.
            if("framedView".equals(viewMode)) {
                setControlType(ControlType.FRAME);
            } else {
                setControlType(ControlType.FULL_SCREEN);
            }
        }
        JsonElement jsonElement = obj.get("dataSourceId");
        // Without dataSourceId only an error is logged; parsing goes on with data source id 0.
        if (jsonElement != null) {
            setDataSourceId(jsonElement.getAsInt());
        } else {
            Log.e(TAG, "Missed datasourceId");
        }
        jsonElement = obj.get("showRefreshButton");
        if (jsonElement != null) {
            // Numeric flags count as true only for exactly 1, so a value of 2 yields false.
            showRefreshButton = (1 == jsonElement.getAsInt());
        }
        setShowShareButton(obj.get("showEmailButton") != null && (obj.get("showEmailButton").getAsInt() == 1));
        jsonElement = obj.get("showHeaderPanel");
        if (jsonElement != null) {
            showHeaderPanel = (1 == jsonElement.getAsInt());
        }
        jsonElement = obj.get("emailFormat");
        if (jsonElement != null) {
            setEmailFormat(jsonElement.getAsInt());
        }
        
        // When the email button is shown, all six keys must be present: obj.get returns null for a
        // missing key, and calling getAsString on it throws.
        if (showShareButton) {
            setEmailAddress(obj.get("emailAddress").getAsString());
            setSubject(obj.get("subject").getAsString());
            setMessage(obj.get("message").getAsString());
            setEmailButtonTitle(obj.get("emailButtonTitle").getAsString());
            setEmailSuccessMessage(obj.get("emailSuccessMessage").getAsString());
            setReportFileName(obj.get("reportName").getAsString());
        }

        JsonElement listCellView = obj.get("listCellView");

        if (listCellView != null && !listCellView.isJsonNull()) {
            JsonObject jCellView = listCellView.getAsJsonObject();
            JsonElement cellHeight = jCellView.get("cellHeight");
            if (cellHeight != null) {
                // The cast truncates after scaling, e.g. cellHeight 45 with scaleY 1.33 gives
                // 59.85, stored as 59.
                cellViewHeight = (int) (cellHeight.getAsInt() * config.getScaleY());
            }
            // A listCellView object must contain a cellControls array; each entry becomes a
            // control through the config.
            JsonArray jArr = listCellView.getAsJsonObject().get("cellControls").getAsJsonArray();
            List<SnappiiButton> cellControls = new ArrayList<>();
            for (int i  = 0; i < jArr.size(); i++) {
                JsonObject jElement = jArr.get(i).getAsJsonObject();
                cellControls.add(config.getButtonFromObj(jElement));
            }
            setCellControls(cellControls);
        }
        
        JsonElement listDetailView = obj.get("listDetailView");
        // One loop index is shared by the detail-page and permission loops below.
        int i;
        if (listDetailView != null && !listDetailView.isJsonNull()) {
            // The detail form is built only when pageControls exists; otherwise listDetail stays
            // null.
            if (listDetailView.getAsJsonObject().get("pageControls") != null) {
                JsonArray jArr = listDetailView.getAsJsonObject().get("pageControls").getAsJsonArray();
                listDetail = new UniversalFormControl();
                listDetail.setControlId(Utils.Guid());
                listDetail.setControlType(ControlType.FULL_SCREEN);

                List<SnappiiButton> detailsControls = new ArrayList<>();
                for (i = 0; i < jArr.size(); i++) {
                    JsonObject jElement = jArr.get(i).getAsJsonObject();
                    SnappiiButton buttonFromObj = config.getButtonFromObj(jElement);
                    SnappiiButton fullScreenAdvanceControl = null;

                    // Searches the children of each page control for a nested list whose view mode
                    // is fullScreenView.
                    if(buttonFromObj.getControls() != null) {
                        for (SnappiiButton snappiiButton : buttonFromObj.getControls()) {
                            if(snappiiButton instanceof AdvancedControl) {
                                AdvancedControl advancedControl = (AdvancedControl) snappiiButton;
                                if("fullScreenView".equals(advancedControl.getViewMode())) {
                                    fullScreenAdvanceControl = snappiiButton;
                                    break;
                                }
                            }
                        }
                    }

                    // A nested full-screen list replaces the whole detail page and stops reading
                    // further controls. For page controls A, B (holding full-screen list L) and C,
                    // the page becomes just [L].
                    if(fullScreenAdvanceControl != null) {
                        detailsControls.clear();
                        detailsControls.add(fullScreenAdvanceControl);
                        break;
                    } else {
                        detailsControls.add(buttonFromObj);
                    }
                }

                // The detail form always gets exactly one page.
                List<List<SnappiiButton>> arrayLists = new ArrayList<>();
                arrayLists.add(detailsControls);
                listDetail.setPages(arrayLists);
                // Registered so that the generated form can be found by its id like any configured
                // control.
                config.addControlToControlMap(listDetail);
            }
        }
        JsonElement permissions = obj.get("permissions");
        if (permissions != null && !permissions.isJsonNull()) {
            JsonObject permissionsObj = permissions.getAsJsonObject();
            // When a permissions object exists, its allowChangeToOwner key must exist too, or
            // getAsInt on null throws.
            allowChangeToOwner = (permissionsObj.get("allowChangeToOwner").getAsInt() == 1);

            // Each permission list is created only when its key is present, so an absent key
            // leaves null and an empty array leaves an empty list.
            JsonElement jsonPermissions = permissionsObj.get("add");
            if (jsonPermissions != null) {
                JsonArray addPermissionsJson = jsonPermissions.getAsJsonArray();
                addPermissions = new ArrayList<>();
                for (i = 0; i < addPermissionsJson.size(); i++) {
                    addPermissions.add(addPermissionsJson.get(i).getAsString());
                }
            }

            jsonPermissions = permissionsObj.get("update");
            if (jsonPermissions != null) {
                JsonArray updatePermissionsJson = jsonPermissions.getAsJsonArray();
                updatePermissions = new ArrayList<>();
                for (i = 0; i < updatePermissionsJson.size(); i++) {
                    updatePermissions.add(updatePermissionsJson.get(i).getAsString());
                }
            }

            jsonPermissions = permissionsObj.get("delete");
            if (jsonPermissions != null) {
                JsonArray deletePermissionsJson = jsonPermissions.getAsJsonArray();
                deletePermissions = new ArrayList<>();
                for (i = 0; i < deletePermissionsJson.size(); i++) {
                    deletePermissions.add(deletePermissionsJson.get(i).getAsString());
                }
            }
        }

        JsonElement listSortOptions = obj.get("listSortOptions");
        // The sort holder is replaced on every parse, even when listSortOptions is absent, with
        // whatever parseServerSortConditions returns for that element.
        ParsingUtils.ServerSortConditions serverSortOptions = ParsingUtils.parseServerSortConditions(listSortOptions);
        this.serverSortOptions = serverSortOptions;

        JsonElement listSearchOptions = obj.get("listSearchOptions");
        // Search settings, the simple search fields and the operator are touched only when
        // listSearchOptions exists.
        if (listSearchOptions != null) {
            parseSearchOptions(listSearchOptions, config);
        }

        JsonElement shareOptionsJsonElement = obj.get("shareOptions");
        if (shareOptionsJsonElement != null && !shareOptionsJsonElement.isJsonNull()) {
            // Accepts either a single string or an array and drops empty strings, so ["a", "",
            // "b"] stores [a, b].
            if (shareOptionsJsonElement.isJsonPrimitive()) {
                String val = shareOptionsJsonElement.getAsString();
                if (val.length() > 0) {
                    shareOptions.add(val);
                }
            } else if (shareOptionsJsonElement.isJsonArray()) {
                JsonArray shareOptionsArray = shareOptionsJsonElement.getAsJsonArray();
                for (int j = 0; j < shareOptionsArray.size(); j++) {
                    String val = shareOptionsArray.get(j).getAsString();
                    if (val.length() > 0) {
                        shareOptions.add(val);
                    }
                }
            }
        }

        // Custom add/update form
        JsonElement formForAdd = obj.get("formForAdd");
        // Any value other than "standard" is taken as the control id of a custom form. Absent or
        // "standard" clears the flag and resets the id to empty.
        if (formForAdd != null && !"standard".equals(formForAdd.getAsString())) {
            setCustomAddForm(true);
            setAddFormControlId(formForAdd.getAsString());
        } else {
            // "standard" form
            setCustomAddForm(false);
            setAddFormControlId("");
        }

        JsonElement formForUpdate = obj.get("formForUpdate");
        // Same rule as the add form: only a non-"standard" value selects a custom update form.
        if (formForUpdate != null && !"standard".equals(formForUpdate.getAsString())) {
            setCustomUpdateForm(true);
            setUpdateFormControlId(formForUpdate.getAsString());
        } else {
            // "standard" form
            setCustomUpdateForm(false);
            setUpdateFormControlId("");
        }

        // Empty data message
        JsonElement emptyDataMessage = obj.get("emptyDataMessage");
        // When the key is absent, the empty-string default stays.
        if (emptyDataMessage != null) {
            this.emptyDataMessage = emptyDataMessage.getAsString();
        }
    }

    /**
     * Returns "fullScreenView" or null, since parsing stores no other value.
     */
    public String getViewMode() {
        return viewMode;
    }

    /**
     * Reads the list's search settings. It must run after dataSourceId is set because the server
     * conditions are parsed against that data source.
     */
    private void parseSearchOptions(JsonElement listSearchOptions, Config config) {
        JsonObject searchOptionsJson = listSearchOptions.getAsJsonObject();
        // These two flags are JSON booleans, unlike the 1/0 integers parseFromJson reads.
        setShowAdvancedSearchButton(searchOptionsJson.get("showAdvancedSearch") != null && searchOptionsJson.get("showAdvancedSearch").getAsBoolean());
        setShowSimpleSearch(searchOptionsJson.get("showSimpleSearch") != null && searchOptionsJson.get("showSimpleSearch").getAsBoolean());

        // Get search scope
        JsonElement simpleSearchScopeEl = searchOptionsJson.get("searchScope");
        if (simpleSearchScopeEl != null) {
            // The scope string is mapped through DataSource.Scope.fromValue; GLOBAL is used when
            // the key is missing.
            setSearchScope(DataSource.Scope.fromValue(simpleSearchScopeEl.getAsString()));
        } else {
            setSearchScope(DataSource.Scope.GLOBAL); // Default value
        }

        // Get simple search fields
        JsonElement simpleSearchFieldsEl = searchOptionsJson.get("searchFields");
        if (simpleSearchFieldsEl != null) {
            JsonArray searchFieldsArray = simpleSearchFieldsEl.getAsJsonArray();
            for (int i = 0; i < searchFieldsArray.size(); i++) {
                JsonElement searchFieldEl = searchFieldsArray.get(i);
                // Handle 'All' value as well
                if (!searchFieldEl.getAsString().equals("all")) {
                    // Each search field is created with only its id set, not resolved against the
                    // data source.
                    DataField field = new DataField();
                    field.setId(searchFieldEl.getAsString());
                    simpleSearchFields.add(field);
                }
            }
        }

        // Get simple search operation
        JsonElement simpleSearchOperationEl = searchOptionsJson.get("simpleSearchOperation");
        if (simpleSearchOperationEl != null) {
            simpleSearchOperation = AdvancedSearchCondition.getByOperator(simpleSearchOperationEl.getAsString());
            // An operator string that maps to DEFAULT_VALUE is treated like a missing one and
            // becomes CONTAINS.
            if (simpleSearchOperation == AdvancedSearchCondition.DEFAULT_VALUE) {
                simpleSearchOperation = AdvancedSearchCondition.CONTAINS; // Default value
            }
        } else {
            simpleSearchOperation = AdvancedSearchCondition.CONTAINS; // Default value
        }

        // Server search conditions are parsed only when isEnabled is true; otherwise the previous
        // holder remains.
        if (searchOptionsJson.get("isEnabled") != null && searchOptionsJson.get("isEnabled").getAsBoolean()) {
            DataSource dataSource = config.getDataSourceById(getDataSourceId());
            ParsingUtils.ServerSearchConditions serverSearchOptions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
            this.serverSearchOptions = serverSearchOptions;
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isShowHeaderPanel() {
        return showHeaderPanel;
    }

    public boolean isShowShareButton() {
        return showShareButton;
    }

    public void setShowShareButton(boolean showShareButton) {
        this.showShareButton = showShareButton;
    }

    public List<SnappiiButton> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<SnappiiButton> cellControls) {
        this.cellControls = cellControls;
    }

    public List<SnappiiButton> getDetailsControls() {
        return detailsControls;
    }

    public void setDetailsControls(List<SnappiiButton> detailsControls) {
        this.detailsControls = detailsControls;
    }
    
    public boolean isAllowChangeToOwner() {
        return false;
    }

    public void setAllowChangeToOwner(boolean allowChangeToOwner) {
        this.allowChangeToOwner = allowChangeToOwner;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    public void setShowRefreshButton(boolean showRefreshButton) {
        this.showRefreshButton = showRefreshButton;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEmailButtonTitle() {
        return emailButtonTitle;
    }

    public void setEmailButtonTitle(String emailButtonTitle) {
        this.emailButtonTitle = emailButtonTitle;
    }

    public String getEmailSuccessMessage() {
        return emailSuccessMessage;
    }

    public void setEmailSuccessMessage(String emailSuccessMessage) {
        this.emailSuccessMessage = emailSuccessMessage;
    }

    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    public int getCellViewHeight() {
        return cellViewHeight;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    /**
     * Returns the holder's list itself, not a copy, so changes to it affect later queries.
     */
    public List<SortOption> getServerSortOptions() {
        return serverSortOptions.serverSortOptions;
    }

    /**
     * Writes into the current holder rather than replacing it, so the always-apply flag is kept.
     */
    public void setServerSortOptions(List<SortOption> serverSortOptions) {
        this.serverSortOptions.serverSortOptions = serverSortOptions;
    }

    public List<String> getShareOptions() {
        return shareOptions;
    }

    public void setShareOptions(List<String> shareOptions) {
        this.shareOptions = shareOptions;
    }

    /**
     * True when at least one field of the data source is sortable, e.g. fields flagged [false,
     * true, false] give true. False when the config has no data source for this id.
     */
    public boolean isSortable() {

        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        boolean isSortable = false;

        if(dataSource != null) {
            for (DataField field : dataSource.getFields()) {
                // The loop does not stop early; OR-ing keeps the result true once any field
                // matches.
                isSortable = field.isSortable() || isSortable;
            }
        }
        return isSortable;
    }
    
    /**
     * Always false while the server where clause is forced, because user search would then be
     * overridden. Otherwise true if any data-source field is searchable.
     */
    public boolean isSearchable() {
        boolean isSearchable = false;
        if(!isAlwaysApplyServerSearchWhereClause()) {
            Config config = SnappiiApplication.getConfig();
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            if (dataSource != null) {
                for(DataField field: dataSource.getFields()) {
                    isSearchable = field.isSearchable() || isSearchable;
                }
            }
        }

        return isSearchable;
    }

    public boolean isAlwaysApplyServerSearchWhereClause() {
        return this.serverSearchOptions.alwaysApplyServerSearchWhereClause;
    }

    public void setAlwaysApplyServerSearchWhereClause(boolean alwaysApplyServerSearchWhereClause) {
        this.serverSearchOptions.alwaysApplyServerSearchWhereClause = alwaysApplyServerSearchWhereClause;
    }

    /**
     * A missing login counts as the "anonymous" user type. Access is granted only when the add
     * list exists and contains that type by equals, so comparison is case-sensitive.
     */
    public boolean isUserHasAddPermission() {
        String userType = "anonymous";
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if(userInfo != null) {
            userType = userInfo.getUserType();
        }
        boolean result = false;
        ArrayList<String> addPermissions = getAddPermissions();
        if (addPermissions != null && addPermissions.contains(userType)) {
            result = true;
        }
        return result;
    }

    public ArrayList<String> getAddPermissions() {
        return addPermissions;
    }

    public void setAddPermissions(ArrayList<String> addPermissions) {
        this.addPermissions = addPermissions;
    }

    /**
     * Same rule as the add check, applied to the update list: a null list denies every user type.
     */
    public boolean isUserHasUpdatePermission() {
        String userType = "anonymous";
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if(userInfo != null) {
            userType = userInfo.getUserType();
        }
        boolean result = false;
        ArrayList<String> updatePermissions = getUpdatePermissions();
        if (updatePermissions != null && updatePermissions.contains(userType)) {
            result = true;
        }
        return result;
    }

    public ArrayList<String> getUpdatePermissions() {
        return updatePermissions;
    }

    public void setUpdatePermissions(ArrayList<String> updatePermissions) {
        this.updatePermissions = updatePermissions;
    }

    /**
     * Same rule applied to the delete list; with no login the "anonymous" entry decides.
     */
    public boolean isUserHasDeletePermission() {
        String userType = "anonymous";
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if(userInfo != null) {
            userType = userInfo.getUserType();
        }
        boolean result = false;
        ArrayList<String> deletePermissions = getDeletePermissions();
        if (deletePermissions != null && deletePermissions.contains(userType)) {
            result = true;
        }
        return result;
    }

    public ArrayList<String> getDeletePermissions() {
        return deletePermissions;
    }

    public void setDeletePermissions(ArrayList<String> deletePermissions) {
        this.deletePermissions = deletePermissions;
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }

    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    public UniversalFormControl getListDetail() {
        return listDetail;
    }

    public void setListDetail(UniversalFormControl listDetail) {
        this.listDetail = listDetail;
    }

    /**
     * Builds a search over the simple-search fields. It reuses and changes previousQuery when
     * given and creates a new query only for null. Filters come from getSearchOptions, order from
     * getSortOptions, and page size is set so everything arrives in one page.
     */
    public SelectDataQuery getSimpleSearchQuery(String searchValue, SelectDataQuery previousQuery) {
        SelectDataQuery query;
        if (previousQuery != null) {
            query = previousQuery;
        } else {
            query = new SelectDataQuery();
        }
        // This call may fill the field list from the data source, so the else branch is reached
        // only when the data source has no visible fields.
        List<DataField> searchFields = getSimpleSearchFields();
        query.setSearchText(searchValue);
        if (!searchFields.isEmpty()) {
            query.setSearchText(searchValue, searchFields, getSimpleSearchOperation());
        } else {
            query.setSearchText(searchValue);
        }
        query.setWhereItems(getSearchOptions());
        query.setDataSourceId(getDataSourceId());
        // Integer.MAX_VALUE as the page size puts all matching rows in a single page.
        query.setPageSize(Integer.MAX_VALUE);
        query.setSortOptions(getSortOptions());

        return query;
    }

    /**
     * Returns the live field list. When it is empty, it is filled once with every visible
     * data-source field and cached, so later changes to the data source are not picked up.
     */
    protected List<DataField> getSimpleSearchFields() {
        // No explicit search fields ("all"): use every visible field of the data source
        if (simpleSearchFields.isEmpty()) {
            simpleSearchFields.addAll(getAllDataSourceFields(dataSourceId));
        }
        return simpleSearchFields;
    }

    /**
     * Requires the data source to exist in the config, since getFields is called on the lookup
     * result with no null check. Hidden fields are left out.
     */
    private List<DataField> getAllDataSourceFields(int dataSourceId) {
        List<DataField> allFields = new ArrayList<>();
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        for (DataField field: dataSource.getFields()) {
            if (!field.isHidden()) {
                allFields.add(field);
            }
        }
        return allFields;
    }

    /**
     * Chooses filters in priority order: forced server conditions, then client whereItems when
     * non-empty, then server conditions. For example, with always-apply off and whereItems empty,
     * the server list is returned.
     */
    public List<WhereItem> getSearchOptions() {
        if(isAlwaysApplyServerSearchWhereClause()) {
            return getServerSearchConditionList();
        }
        if(whereItems == null || whereItems.isEmpty()) {
            return getServerSearchConditionList();
        }
        return whereItems;
    }
    
    /**
     * Returns zero or one page, holding detailsControls when that list is set.
     */
    @Override
    public List<List<SnappiiButton>> getPages() {
        List<List<SnappiiButton>> lists = new ArrayList<>();
        if(detailsControls != null) {
            lists.add(detailsControls);
        }
        return lists;
    }

    /**
     * Same priority as getSearchOptions: the server sort list when forced or when no client sort
     * is set; otherwise the client sort.
     */
    public List<SortOption> getSortOptions() {
        if(isAlwaysApplyServerSortOptions()) {
            return serverSortOptions.serverSortOptions;
        }
        if(clientSortOptions == null || clientSortOptions.isEmpty()) {
            return serverSortOptions.serverSortOptions;
        }
        return clientSortOptions;
    }

    /**
     * Mode values 1 and 2 both give the generated add form; every other mode gives the detail
     * page.
     */
    @Override
    public List<List<SnappiiButton>> getPages(int mode) {
        switch (mode) {
            case 1:
                return getAddModePages();
            case 2:
                return getAddModePages();
            default:
                return getPages();
        }
    }

    /**
     * Each call goes through replaceVariables on the holder before reading its condition list.
     */
    public List<WhereItem> getServerSearchConditionList() {
        return this.serverSearchOptions.replaceVariables().serverSearchConditionList;
    }

    /**
     * Generates one page with a label and an input for each visible field that is not a
     * relationship key, stacked top to bottom. Ids follow controlId-fieldId-label and
     * controlId-fieldId-input. A control already in the config's map is reused as-is and does not
     * advance yOffset, so only newly built controls are laid out here.
     */
    private List<List<SnappiiButton>> getAddModePages() {
        Config config = SnappiiApplication.getConfig();
        DataSource dataSourceById = config.getDataSourceById(getDataSourceId());
        List<DataField> fields = dataSourceById.getFields();
        List<SnappiiButton> addModeControls = new ArrayList<>();
        List<String> relationFieldIdList = new ArrayList<>();
        // Relationship key fields are excluded: this data source's child id field when it is the
        // child, or its parent id field when it is the parent.
        for(Relationship rel: dataSourceById.getRelationships()) {
            if(rel.getChildDataSourceId() == getDataSourceId()) {
                relationFieldIdList.add(rel.getChildIdField());
            } else if(rel.getParentDataSourceId() == getDataSourceId()) {
                relationFieldIdList.add(rel.getParentIdField());
            }
        }

        // The same 50 is used for the starting offset and the left offset, and the width leaves
        // 100 in total, e.g. screen width 1080 gives 980 per control.
        int leftOffset = 50;
        double yOffset = leftOffset;
        int controlWidth = config.getScreenWidth() - 100;
        double defLabelHeight = 35;
        double defInputHeight = 70;
        double defMediaHeight = 280;
        double defVerticalPadding = 23;
        double defInputTopPadding = 35;
        double defMediaTopPadding = 35;

        for(DataField field: fields) {
            if(field.isHidden() || relationFieldIdList.contains(field.getId())) {
                continue;
            }

            String fieldId = field.getId();
            // Ids are built from the control id and field id so that repeated calls find the same
            // controls in the config.
            String idPrefix = getControlId() + "-" +  fieldId;
            String labelId = idPrefix + "-label";
            SnappiiButton labelControl = config.getControlById(labelId);

            if(labelControl == null) {
                labelControl = new SnappiiButton();
                labelControl.setControlId(labelId);

                // For a label frame of height 35, yOffset grows by 35 + 23 = 58. Starting at 50,
                // the first input therefore begins at 108.
                SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defLabelHeight);
                yOffset += frame.getHeight() + defVerticalPadding;
                labelControl.setFrame(frame);
                Label label = new Label(labelControl);
                label.setText(field.getName());
                label.setTextAlignment("left");
                // Font size is the config's initial text size times the horizontal scale factor.
                label.setFontSize(config.getInitTextSize() * config.getScaleX());
                label.setColor(config.getForegroundColor());
                labelControl = label;
                config.addControlToControlMap(labelControl);
            }
            addModeControls.add(labelControl);

            String inputId = idPrefix + "-input";
            SnappiiButton inputControl = config.getControlById(inputId);

            if(inputControl == null) {

                inputControl = new SnappiiButton();
                inputControl.setControlId(inputId);

                String fieldType = field.getFieldType();
                // Location, image, audio and video fields use the media height 280 plus 35
                // padding, moving the next control down by 315.
                if("location".equals(fieldType)) {

                    SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defMediaHeight);
                    yOffset += frame.getHeight() + defMediaTopPadding;
                    inputControl.setFrame(frame);
                    LocationInput locationInput = new LocationInput(inputControl);
                    locationInput.setLocationFieldId(field.getId());
                    inputControl = locationInput;

                } else if("boolean".equals(fieldType)) {

                    // Boolean fields get a switch with ON/OFF labels stored as the strings "true"
                    // and "false"; the 70-high input plus 35 padding moves yOffset down by 105.
                    SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defInputHeight);
                    yOffset += frame.getHeight() + defInputTopPadding;
                    inputControl.setFrame(frame);
                    BooleanInput booleanInput = new BooleanInput(inputControl);
                    booleanInput.setFieldId(field.getId());
                    booleanInput.setYesLabel("ON");
                    booleanInput.setNoLabel("OFF");
                    booleanInput.setYesValue("true");
                    booleanInput.setNoValue("false");
                    inputControl = booleanInput;

                } else if("image".equals(fieldType)) {

                    SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defMediaHeight);
                    yOffset += frame.getHeight() + defMediaTopPadding;
                    inputControl.setFrame(frame);
                    PhotoInput photoInput = new PhotoInput(inputControl);
                    photoInput.setFieldId(field.getId());
                    // Photo fields are built with memos allowed.
                    photoInput.setAllowMemos(true);
                    inputControl = photoInput;

                } else if("audio".equals(fieldType)) {

                    SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defMediaHeight);
                    yOffset += frame.getHeight() + defMediaTopPadding;
                    inputControl.setFrame(frame);
                    AudioInput audioInput = new AudioInput(inputControl);
                    audioInput.setFieldId(field.getId());
                    inputControl = audioInput;

                } else if("video".equals(fieldType)) {

                    SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defMediaHeight);
                    yOffset += frame.getHeight() + defMediaTopPadding;
                    inputControl.setFrame(frame);
                    VideoInput videoInput = new VideoInput(inputControl);
                    videoInput.setFieldId(field.getId());
                    inputControl = videoInput;

                } else if("date".equals(fieldType) || "datetime".equals(fieldType) || "time".equals(fieldType)) {

                    // The three date-like field types share one input; the format is chosen from
                    // the exact type string.
                    SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defInputHeight);
                    yOffset += frame.getHeight() + defInputTopPadding;
                    inputControl.setFrame(frame);
                    DatetimeInput datetimeInput = new DatetimeInput(inputControl);
                    if ("date".equals(fieldType)) {
                        datetimeInput.setFormat(DataType.DATE);
                    } else if("datetime".equals(fieldType)) {
                        datetimeInput.setFormat(DataType.DATETIME);
                    } else if("time".equals(fieldType)) {
                        datetimeInput.setFormat(DataType.TIME);
                    } else {
                        // default value
                        datetimeInput.setFormat(DataType.DATE);
                    }

                    datetimeInput.setFieldId(field.getId());
                    inputControl = datetimeInput;

                } else {

                    // Every other field type falls back to a text input with an empty default
                    // value. Continuing the trace, an input at 108 moves the next label to 213.
                    SnappiiFrame frame = new SnappiiFrame(yOffset, leftOffset, controlWidth, defInputHeight);
                    yOffset += frame.getHeight() + defInputTopPadding;
                    inputControl.setFrame(frame);
                    TextInput textInput = new TextInput(inputControl);
                    textInput.setFieldId(field.getId());
                    textInput.setDefaultValue("");
                    textInput.setFieldId(field.getId());
                    inputControl = textInput;

                }
                // Registering the new input lets later calls reuse it instead of building it
                // again.
                config.addControlToControlMap(inputControl);
            }
            addModeControls.add(inputControl);
        }

        List<List<SnappiiButton>> pages = new ArrayList<>();
        pages.add(addModeControls);
        return pages;
    }

    /**
     * When true, getSortOptions ignores any client sort order.
     */
    public boolean isAlwaysApplyServerSortOptions() {
        return this.serverSortOptions.alwaysApplyServerSortOptions;
    }

    public void setAlwaysApplyServerSortOptions(boolean alwaysApplyServerSortOptions) {
        this.serverSortOptions.alwaysApplyServerSortOptions = alwaysApplyServerSortOptions;
    }

    public boolean isShowDetailOnScroll() {
        return showDetailOnScroll;
    }

    public void setShowDetailOnScroll(boolean showDetailOnScroll) {
        this.showDetailOnScroll = showDetailOnScroll;
    }

    public String getReportFileName() {
        return reportFileName;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    public boolean isCustomAddForm() {
        return isCustomAddForm;
    }

    public void setCustomAddForm(boolean isCustomAddForm) {
        this.isCustomAddForm = isCustomAddForm;
    }

    public boolean isCustomUpdateForm() {
        return isCustomUpdateForm;
    }

    public void setCustomUpdateForm(boolean isCustomUpdateForm) {
        this.isCustomUpdateForm = isCustomUpdateForm;
    }
    
    public String getAddFormControlId() {
        return addFormControlId;
    }

    public void setAddFormControlId(String addFormControlId) {
        this.addFormControlId = addFormControlId;
    }

    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public void setUpdateFormControlId(String updateFormControlId) {
        this.updateFormControlId = updateFormControlId;
    }

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public void setEmptyDataMessage(String emptyDataMessage) {
        this.emptyDataMessage = emptyDataMessage;
    }

    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    public void setShowAdvancedSearchButton(boolean showAdvancedSearchButton) {
        this.showAdvancedSearchButton = showAdvancedSearchButton;
    }

    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    public void setShowSimpleSearch(boolean showSimpleSearch) {
        this.showSimpleSearch = showSimpleSearch;
    }

    public AdvancedSearchCondition getSimpleSearchOperation() {
        return simpleSearchOperation;
    }

    public DataSource.Scope getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(DataSource.Scope searchScope) {
        this.searchScope = searchScope;
    }

    /**
     * Returns the same holder object as getServerSearchOptions, not a copy.
     */
    @Override
    public ParsingUtils.ServerSearchConditions getServerSearchConditions() {
        return this.serverSearchOptions;
    }

    @SuppressWarnings("unused")
    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    /**
     * Replaces the whole holder, so its always-apply flag and condition list take effect together
     * in getSearchOptions and isSearchable.
     */
    public void setServerSearchOptions(ParsingUtils.ServerSearchConditions serverSearchOptions) {
        this.serverSearchOptions = serverSearchOptions;
    }
}
