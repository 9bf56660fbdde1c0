/*
 * Holds the settings of a multi-page form button: its pages of controls and page titles, submit
 * actions, button visibility and what happens after submit. It also holds report sharing options,
 * auto-fill settings, and the server filter and sort used by its update action. The nested enums
 * turn configuration strings into sharing modes and after-submit behaviour, and fall back to NONE
 * on unknown input. The filter is served to callers through the ServerFilteredControl interface.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;
import com.obvarel.usa_shopping_global_shipping.interfaces.ServerFilteredControl;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

public class UniversalFormControl extends SnappiiButton implements ServerFilteredControl {

    public enum FormReportSharingMode {
        ALWAYS("always"),
        SAVE("save"),
        BY_USER_CHOICE("byUserChoice"),
        BY_INPUT_CHOICE("byInputChoice"),
        NONE("none");

        private final String value;

        FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the exact, case-sensitive string, so "byUserChoice" gives BY_USER_CHOICE;
         * "ByUserChoice", any unknown value or null returns NONE.
         */
        public static FormReportSharingMode fromValue(String v) {
            for (FormReportSharingMode c : FormReportSharingMode.values()) {
                if (c.getValue().equals(v)) {
                    return c;
                }
            }
            return FormReportSharingMode.NONE;
        }
    }

    public enum ActionAfterSubmit {
        CLOSE("Close"),
        RESET("Reset"),
        CLEAR("Clear"),
        NONE("none");

        private final String value;

        ActionAfterSubmit(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match: "Close" gives CLOSE, but "close" or null returns NONE.
         */
        public static ActionAfterSubmit fromValue(String v) {
            for (ActionAfterSubmit c : ActionAfterSubmit.values()) {
                if (c.getValue().equals(v)) {
                    return c;
                }
            }
            return ActionAfterSubmit.NONE;
        }
    }

    public enum FrameType {
        BUTTON_VIEW,
        FRAMED_VIEW
    }

	private String albumId = "";
	private String albumPassword = "";
	private String albumUsername = "";
	private String formId = "";
	private boolean isPercent;
	private boolean reload;
	private boolean useInvisibleFormMode;

	/**
	 * Each inner list is one form page's controls; null until setPages is called.
	 */
	private List<List<SnappiiButton>> pages;
	private boolean isCalculator;
	private List<FormAction> actions;
	private boolean isSubmitButtonOnEachPage;
	private List<String> pageTitles;
	private boolean showMessages;
	private FrameType frameType = FrameType.BUTTON_VIEW;
    private boolean showSubmitButton;
	/**
	 * Both server conditions start as empty objects so the getters can dereference them before any
	 * setter runs; setting either to null would make those getters throw.
	 */
	private ParsingUtils.ServerSearchConditions updateActionServerFilter = new ParsingUtils.ServerSearchConditions();
	private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();

	private AutoFillSettings autoFillSettings;

	private boolean enableFormReportSharing = false;
	private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;
	private String reportDialogText = "";
	private String booleanInputForChoiceId = "";

	private boolean allowUserChooseFormat = false;
    private boolean showClearButton;
    private boolean showResetButton;
    /**
     * Has no initializer, so it is null, not NONE, until setActionAfterSubmit is called.
     */
    private ActionAfterSubmit actionAfterSubmit;

	/**
	 * Copies the base button and enables a submit button on every page; the no-argument
	 * constructor below leaves that flag false.
	 */
	public UniversalFormControl(SnappiiButton button) {
		super(button);
		this.isSubmitButtonOnEachPage = true;
		// Starts with an empty list so the action lookups below can loop without a null check.
		actions = new ArrayList<FormAction>();
	}

	public UniversalFormControl() {
		actions = new ArrayList<FormAction>();
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public void setAlbumPassword(String albumPassword) {
		this.albumPassword = albumPassword;
	}

	public void setAlbumUsername(String albumUsername) {
		this.albumUsername = albumUsername;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	@Override
	public List<List<SnappiiButton>> getPages() {
		return pages;
	}

	public void setPages(List<List<SnappiiButton>> pages) {
		this.pages = pages;
	}

	public List<FormAction> getActions() {
		return actions;
	}

	/**
	 * Returns the first action whose type is the data-source type, or null when there is none.
	 */
	public FormAction getDataSourceAction(){
		for(FormAction action : this.actions){
			if(FormAction.ACTION_TYPE_DATA_SOURCE.equals(action.getActionType())) {
				return action;
			}
		}

		return null;
	}

	/**
	 * Same lookup as getDataSourceAction but for the email action type; null when absent.
	 */
	public FormAction getEmailAction(){
		for(FormAction action : this.actions){
			if(FormAction.ACTION_TYPE_EMAIL.equals(action.getActionType())) {
				return action;
			}
		}

		return null;
	}

	/**
	 * Passes the incoming list through FormAction.removeDoubleAction first, then stores that same
	 * list object.
	 */
	public void setActions(List<FormAction> actions) {
		FormAction.removeDoubleAction(actions);

		this.actions = actions;
	}

	public boolean isShowMessages() {
		return showMessages;
	}

	public void setShowMessages(boolean showMessages) {
		this.showMessages = showMessages;
	}

	public boolean isUseInvisibleFormMode() {
		return useInvisibleFormMode;
	}

	public void setUseInvisibleFormMode(boolean useInvisibleFormMode) {
		this.useInvisibleFormMode = useInvisibleFormMode;
	}

	public boolean isPercent() {
		return isPercent;
	}

	public void setPercent(boolean percent) {
		isPercent = percent;
	}

	public boolean isSubmitButtonOnEachPage() {
		return isSubmitButtonOnEachPage;
	}

	public void setSubmitButtonOnEachPage(boolean submitButtonOnEachPage) {
		isSubmitButtonOnEachPage = submitButtonOnEachPage;
	}

	public boolean isCalculator() {
		return isCalculator;
	}

	public void setCalculator(boolean calculator) {
		isCalculator = calculator;
	}

	public FrameType getFrameType() {
		return frameType;
	}

	public void setFrameType(FrameType frameType) {
		this.frameType = frameType;
	}

	public List<SortOption> getServerSortOptions() {
		return this.updateActionServerSort.serverSortOptions;
	}

	public void setServerSortOptions(ParsingUtils.ServerSortConditions serverSortOptions) {
		this.updateActionServerSort = serverSortOptions;
	}

	/**
	 * Calls replaceVariables on the stored filter at each call and reads the condition list from
	 * its result; getServerSearchConditions further down returns the stored object without that
	 * step.
	 */
	public List<WhereItem> getServerSearchConditionList() {
		return this.updateActionServerFilter.replaceVariables().serverSearchConditionList;
	}

	public void setServerSearchCondition(ParsingUtils.ServerSearchConditions serverSearchConditionList) {
		this.updateActionServerFilter = serverSearchConditionList;
	}

	public boolean isEnableFormReportSharing() {
		return enableFormReportSharing;
	}

	public void setEnableFormReportSharing(boolean enableFormReportSharing) {
		this.enableFormReportSharing = enableFormReportSharing;
	}

	public FormReportSharingMode getFormReportSharingMode() {
		return formReportSharingMode;
	}

	public void setFormReportSharingMode(FormReportSharingMode formReportSharingMode) {
		this.formReportSharingMode = formReportSharingMode;
	}

	public String getReportDialogText() {
		return reportDialogText;
	}

	public void setReportDialogText(String reportDialogText) {
		this.reportDialogText = reportDialogText;
	}

	public String getBooleanInputForChoiceId() {
		return booleanInputForChoiceId;
	}

	public void setBooleanInputForChoiceId(String booleanInputForChoiceId) {
		this.booleanInputForChoiceId = booleanInputForChoiceId;
	}

	public boolean isAllowUserChooseFormat() {
		return allowUserChooseFormat;
	}

	public void setAllowUserChooseFormat(boolean allowUserChooseFormat) {
		this.allowUserChooseFormat = allowUserChooseFormat;
	}

	public List<String> getPageTitles() {
		return pageTitles;
	}

	public void setPageTitles(List<String> pageTitles) {
		this.pageTitles = pageTitles;
	}

	public AutoFillSettings getAutoFillSettings() {
		return autoFillSettings;
	}

	public void setAutoFillSettings(AutoFillSettings autoFillSettings) {
		this.autoFillSettings = autoFillSettings;
	}

	@Override
	public ParsingUtils.ServerSearchConditions getServerSearchConditions() {
		return this.updateActionServerFilter;
	}

	/**
	 * Delegates to the auto-fill settings' filter options; null when no auto-fill settings were
	 * set.
	 */
	public ParsingUtils.ServerSearchConditions getAutoFillServerSearchFilter() {
		if (autoFillSettings != null)
			return autoFillSettings.getFilterOptions();
		else
			return null;
	}

	public boolean isShowSubmitButton() {
		return showSubmitButton;
	}

	public void setShowSubmitButton(boolean showSubmitButton) {
		this.showSubmitButton = showSubmitButton;
	}

	public boolean isShowClearButton() {
		return showClearButton;
	}

	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
	}

	public boolean isShowResetButton() {
		return showResetButton;
	}

	public void setShowResetButton(boolean showResetButton) {
		this.showResetButton = showResetButton;
	}

	public ActionAfterSubmit getActionAfterSubmit() {
		return actionAfterSubmit;
	}

	public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit) {
		this.actionAfterSubmit = actionAfterSubmit;
	}
}
