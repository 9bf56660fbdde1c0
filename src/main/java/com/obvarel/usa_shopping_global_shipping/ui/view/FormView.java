package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.asynctask.FormFillingPercent;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.common.UserActivitySender;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.LoginControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShareButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.TextInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.Actions;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskRecord;
import com.obvarel.usa_shopping_global_shipping.database.SaveFormValueHelper;
import com.obvarel.usa_shopping_global_shipping.database.SaveFormValueRecord;
import com.obvarel.usa_shopping_global_shipping.iap.IabResult;
import com.obvarel.usa_shopping_global_shipping.iap.Purchase;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseConfig;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseHelper;
import com.obvarel.usa_shopping_global_shipping.iap.PurchasesInfo;
import com.obvarel.usa_shopping_global_shipping.interfaces.DownloadStateChangedListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasInputHistory;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasSerializableState;
import com.obvarel.usa_shopping_global_shipping.interfaces.InvalidateListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.Validator;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.CustomMenuItem;
import com.obvarel.usa_shopping_global_shipping.ui.activities.ActionResult;
import com.obvarel.usa_shopping_global_shipping.ui.activities.AsyncFormSubmit;
import com.obvarel.usa_shopping_global_shipping.ui.activities.AutoFiller;
import com.obvarel.usa_shopping_global_shipping.ui.activities.FormLevelAutoFiller;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.FormPageAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.AppMenuProvider;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SelectContactListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SharedReportListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.VisibleReportListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.obvarel.usa_shopping_global_shipping.ui.validation.ValidationResult;
import com.obvarel.usa_shopping_global_shipping.ui.validation.ValidationStatus;
import com.obvarel.usa_shopping_global_shipping.utils.InputHistoryManager;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;
import com.obvarel.usa_shopping_global_shipping.utils.SubmitUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class FormView extends FrameLayout implements ViewPager.OnPageChangeListener, HasSerializableState,
        InvalidateListener, Refreshable, SViewListener, FormPageAdapter.Listener, UserInputListener, CanSaveState,
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
        ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener,
        ControlValueFormulasManager.OnValueRecalculatedListener,
        SBaseListView.AdvancedListListener,
        SButtonListener,
        SCanBeChanged,
        SView<SFormValue>,
        WaitActivityResult {

    /**
     * ADVANCED_LIST_CUSTOM_FORM keeps only data source actions on submit, closes after submit,
     * shows no success toast, and forces auto-fill for mode-2 values.
     */
    public enum Type {
        DEFAULT,
        ADVANCED_LIST_CUSTOM_FORM
    }

    private static final String TAG = FormView.class.getName();

    private SnappiiFrame frame;
    private String controlId = "";
    private String parentControlId;
    private TextView fillingPercentView;
    private boolean formSubmissionInProgress;

    private List<List<SnappiiButton>> pages;
    private NeedLoginListener needLoginListener;

    private IViewPager viewPager;
    private FormPageAdapter pagerAdapter;
    private SViewFactory sViewFactory;
    private NewSnappiiRequestor requestor;
    private ControlValueFormulasManager formulasManager;
    private DefaultValueFormulasManager defaultValueFormulasManager;

    private UserInputListener userInputListener;

    private SFormValue formValue = null;

    private DownloadStateChangedListener downloadStateChangedListener;
    private InvalidateListener invalidateListener;

    private boolean hasUserInput = false;

    private boolean showFormFillingPercent = false;
    private FormBehaviourConfig behaviourConfig;

    private boolean pageCreated;
    private AppMenuProvider appMenuProvider;
    private SnappiiButton control;
    /**
     * Value returned by wantReceive(). It is cleared while values are pushed into views by code
     * (page creation, formClear, reset, enableRecalculated) and set again afterwards.
     */
    private boolean needRecalculate = false;
    /**
     * Work that needs the pager's views, queued until onPageCreated runs. Filled by
     * sendActivityResults, restoreState, loadState and performBehaviour. Tasks run once, in the
     * order they were added, and are then removed.
     */
    private List<Runnable> afterPageCreated = new ArrayList<>();
    private Type type;
    private OnPageChangeListener changeTitleListener = null;
    private DatasourceItem itemForAutoFill = null;
    private Dialog dialog;

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }

    public FormView(Context context) {
        super(context);
    }

    /**
     * Only the control, id and frame are set. setValue must run before any method that uses
     * formValue or the pager.
     */
    public static FormView createView(Context context, SnappiiButton control) {
        FormView formView = new FormView(context);
        formView.control = control;
        formView.controlId = control.getControlId();
        formView.frame = control.getFrame();

        return formView;
    }

    /**
     * A form control loads its own draft. Any other control loads the draft of each nested form
     * value whose control is a form control.
     */
    public void loadFormDataFromDatabase() {
        SnappiiButton controlById;
        if (control instanceof UniversalFormControl) {
            loadFormDataFromDatabase((UniversalFormControl) control, formValue);
        } else {
            for (SValue sValue: formValue.getValues()) {
                controlById = SnappiiApplication.getConfig().getControlById(sValue.getControlId());
                if (sValue instanceof SFormValue && controlById instanceof UniversalFormControl) {
                    loadFormDataFromDatabase((UniversalFormControl) controlById, (SFormValue) sValue);
                }
            }
        }
    }

    @Override
    public void defaultValueRecalculated(String controlId, String value) {
        SValue updatedValue = formValue.getValueByControlId(controlId);
        if (updatedValue.isEmpty() || updatedValue.isDefault() != null && updatedValue.isDefault()) {
            updatedValue.setDefault(true);
            valueRecalculated(controlId, value);
        }
    }

    @Override
    public void valueRecalculated(String updatedControlId, String value) {
        Log.d(TAG, "value recalculated " + updatedControlId + "   " + value);

        SValue updatedValue;
        updatedValue = formValue.getValueByControlId(updatedControlId);
        if (updatedValue != null) {
            updatedValue.setEmpty(StringUtils.isEmpty(value));
            updatedValue.setTextValue(value);
        }

        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        boolean updatedFieldIsVisible = false;
        for (SView curSView: visibleViews) {
            String viewControlId = curSView.getControlId();
            if (! viewControlId.equals(updatedControlId)) {
                continue;
            }
            if (curSView instanceof AdvancedMapView) {
                AdvancedMapView mapView = (AdvancedMapView) curSView;
                mapView.postRefreshIfNotCreated();
            } else if (curSView instanceof Refreshable) {
                Refreshable refreshableView = (Refreshable) curSView;
                refreshableView.refresh();
            } else {
                curSView.setValue(updatedValue);
            }
            updatedFieldIsVisible = true;
            break;
        }

        if (! updatedFieldIsVisible) {
            formValue.getValues();
        }
    }

    @Override
    public void enableRecalculated(String controlId, boolean isEnable) {
        SValue changedValue = formValue.getValueByControlId(controlId);
        changedValue.setEnabled(isEnable);

        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView sview: visibleViews) {
            if (controlId.equals(sview.getControlId()) && sview instanceof View) {
                setNeedRecalculate(false);
                sview.setValue(changedValue);
                setNeedRecalculate(true);
                break;
            }
        }
    }

    private void setNeedRecalculate(boolean needRecalculate) {
        this.needRecalculate = needRecalculate;
    }

    @Override
    public void showRecalculated(String controlId, boolean isVisible) {
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);

        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView sview: visibleViews) {
            if (controlId.equals(sview.getControlId()) && sview instanceof View) {
                View view = (View) sview;
                view.setVisibility(isVisible ? VISIBLE : GONE);
                control = SnappiiApplication.getConfig().getControlById(controlId);
                if (control instanceof FormInput) {
                    FormInput formInput = (FormInput) control;
                    List<Validator> validators = formInput.getValidators();
                    for (Validator validator: validators) {
                        validator.setEnabled(isVisible);
                    }
                }

                break;
            }
        }
        // After a visibility change, the current page's content is laid out again.
        refreshFormLayout();
    }

    /**
     * Works only when the current page is a ScrollView. Clearing focus and requesting a layout of
     * its first child makes it measure again after fields change. Exceptions are logged, not
     * thrown.
     */
    private void refreshFormLayout() {
        int currentItem = viewPager.getCurrentPage();
        try {
            View childView = viewPager.getPageView(currentItem);
            if (childView instanceof ScrollView) {
                ScrollView childAt = (ScrollView) childView;
                childAt.clearFocus();
                if (childAt.getChildCount() > 0) {
                    childAt.getChildAt(0).requestLayout();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Results that arrive before the first page is created are queued and applied in
     * onPageCreated.
     */
    public void sendActivityResults(final Collection<SBundle> values) {

        if (pageCreated) {
            applyActivityResults(values);
        } else {
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    applyActivityResults(values);
                }
            });
        }
    }

    public void refreshViews() {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView sview : visibleViews) {
            if (sview instanceof SPDFButtonView) {
                SPDFButtonView pdfButtonView = (SPDFButtonView) sview;
                pdfButtonView.refresh();
            }
        }
    }

    /**
     * A TableInput closes only after validation passes. A table selection closes without
     * validation. Advanced forms submit. Any other control does nothing.
     */
    public void formSave() {
        SnappiiButton control = getControl();
        if (control instanceof TableInput) {
            ValidationResult validationResult = formValidate();
            if (validationResult.getStatus() == ValidationStatus.OK) {
                goBack(true);
            } else {
                showValidationError(validationResult);
            }
        } else if (TableSelectionControl.isTableSelectionControl(control)) {
            goBack(true);
        } else if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM || getControl() instanceof AdvancedControl) {
            formSubmit();
        }

    }

    public void goBack(boolean shouldCloseNavigationElement) {
        keyboardHide();
        SnappiiApplication.getFormManager().popForm(formValue, shouldCloseNavigationElement);
    }

    /**
     * Collects this form and any visible nested forms that have both user input and actions. With
     * none, the executor runs at once. Yes stores their drafts, No deletes them, and both then run
     * the executor. Cancel runs nothing.
     */
    public void saveFormData(final Executor executor) {
        final List<FormView> formsToSave = new ArrayList<>();

        if (control instanceof UniversalFormControl && ((UniversalFormControl) control).getActions() != null
                && !((UniversalFormControl) control).getActions().isEmpty()) {
            if (hasUserInput()) {
                formsToSave.add(this);
            }
        }

        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof FormView && ((FormView) view).hasUserInput()) {
                UniversalFormControl formViewControl = (UniversalFormControl) SnappiiApplication.getConfig().getControlById(view.getControlId());
                if (formViewControl.getActions() != null && !formViewControl.getActions().isEmpty()) {
                    formsToSave.add((FormView) view);
                }
            }
        }

        if (!formsToSave.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?")).setCancelable(false)
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for (FormView current : formsToSave) {
                                current.resetSavedData();
                            }
                            dialog.cancel();
                            executor.execute();
                        }
                    }).setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    for (FormView current : formsToSave) {
                        current.storeFormDataToDatabase();
                    }
                    dialog.cancel();
                    executor.execute();
                }
            }).setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            executor.execute();
        }
    }

    private boolean hasUserInput() {
        return hasUserInput;
    }

    /**
     * Deletes the draft stored under this form's control id. SQL errors are logged and the helper
     * is always closed.
     */
    public void resetSavedData() {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            SaveFormValueRecord selectOne = helper.selectOne(getControl().getControlId());
            helper.delete(selectOne);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * Only FormInput values are stored. A value whose lookup throws is logged and left out. The
     * record id is the form's control id, the same key used for loading and deleting.
     */
    public void storeFormDataToDatabase() {
        SaveFormValueRecord record = new SaveFormValueRecord();
        SFormValue saveFormValue = new SFormValue(formValue.getControlId());
        for (SValue curValue : formValue.getValues()) {
            try {
                SnappiiButton control = SnappiiApplication.getConfig().getControlById(curValue.getControlId());
                if (control instanceof FormInput) {
                    saveFormValue.addControlValue(curValue);
                }
            } catch (Exception e) {
                Log.e(TAG, "Save form value", e);
            }
        }
        record.setId(saveFormValue.getControlId());
        record.setFormValue(saveFormValue);

        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            helper.save(record);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    public SnappiiButton getControl() {
        return control;
    }

    /**
     * Order: hide the keyboard, ignore repeat calls while a submission runs, apply the
     * registration gate, validate, count against the free limit, block offline login, compile the
     * task, filter its actions, then optionally ask for a report format.
     */
    public void formSubmit() {
        keyboardHide();
        if (!formSubmissionInProgress) {
            PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
            // The login gate applies only to non-login controls, and only when the purchase config
            // enforces registration and a subscription is already bought.
            if (!(getControl() instanceof LoginControl) &&
                    purchaseConfig != null && purchaseConfig.isEnforceRegistration() &&
                    (PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased())) {
                //check if user is logged in
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                if (userInfo.equals(SnappiiApplication.EMPTY_USER)) {
                    // user is not logged in - request to show login dialog
                    if (needLoginListener != null) {
                        needLoginListener.needLogin();
                    }
                    return;
                }
            }

            ValidationResult validationResult = formValidate();

            if (ValidationStatus.OK.equals(validationResult.getStatus())) {

                // The free-submission check increments the stored counter when it allows a
                // submission. It runs only after validation passed, so invalid forms do not use up
                // the limit. A submission that later fails has still been counted.
                if (!checkFreeFormSubmissionLimit(getControl())) {
                    showSubscriptionDialog();
                } else if (isLoginOrSignUpAction(getControl())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(getContext(), getControl(), formValue);

                    if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
                        // Refuse to submit in dataSource mode when not have dataSourceItem
                        ListIterator<FormAction> it = formSubmitTaskRecord.getActions().getList().listIterator();
                        while (it.hasNext()) {
                            FormAction action = it.next();
                            if (FormAction.ACTION_TYPE_DATA_SOURCE.equals(action.getActionType())) {
                                it.remove();
                                Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                            }
                        }
                    }

                    // This runs after the mode-2 filter above. A mode-2 custom form with no data
                    // source item can therefore end up with an empty action list.
                    if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM) {
                        // Keep only DATA_SOURCE actions for advanced list custom forms
                        ListIterator<FormAction> it = formSubmitTaskRecord.getActions().getList().listIterator();
                        while (it.hasNext()) {
                            FormAction action = it.next();
                            if (!FormAction.ACTION_TYPE_DATA_SOURCE.equals(action.getActionType())) {
                                it.remove();
                            }
                        }
                    }

                    if (needUserFormatChoice()) {
                        askFormatAndStart(formSubmitTaskRecord);
                    } else {
                        startSubmission(formSubmitTaskRecord);
                    }
                }
            } else {
                showValidationError(validationResult);
            }
        }
    }

    public void formClear() {
        // Recalculation stays off while every view is given its empty value, then all formulas run
        // once and recalculation is switched back on.
        setNeedRecalculate(false);
        Log.d(TAG, "Clear form");
        keyboardHide();

        createEmptyValues(getAllFormInputs());

        // Table selection values are cleared in place here. createEmptyValues handles FormInput
        // controls only.
        for (List<SnappiiButton> page : pages) {
            for (SnappiiButton current : page) {
                if (TableSelectionControl.isTableSelectionControl(current)) {
                    SValue sValue = formValue.getValueByControlId(current.getControlId());
                    if (sValue instanceof STableSelectionValue) {
                        ((STableSelectionValue) sValue).clear();
                    }
                }
            }
        }

        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            String controlId = view.getControlId();
            SValue newValue = formValue.getValueByControlId(controlId);
            if (newValue != null) {
                view.setValue(newValue);
            }
            if (view instanceof Refreshable &&
                    !(view instanceof DSCalculatedFieldView)) {
                    ((Refreshable) view).refresh();
            }
        }

        formulasManager.setListeners(this, this, this, this);
        formulasManager.recalculateAll();

        setNeedRecalculate(true);

        refreshFormLayout();
        recalculateFilledPercentage();
    }

    @Override
    public void onPageCreationStarted(FormPageAdapter pageAdapter, int position) {
        setNeedRecalculate(false);
    }

    @Override
    public void onPageCreated(FormPageAdapter pageAdapter, int position, View page) {
        List<SView> visibleViews = pageAdapter.getVisibleViews();
        for (SView nestedSView : visibleViews) {
            nestedSView.setSViewListener(this);
            if (nestedSView instanceof SAdvancedListView) {
                ((SAdvancedListView) nestedSView).setListener(this);
            }
            if (nestedSView instanceof FormView && ((FormView) nestedSView).getControl() instanceof UniversalFormControl) {
                ((FormView) nestedSView).setBehaviourConfig(getBehaviourConfig());
            }
            if (nestedSView instanceof SCanBeChanged) {
                ((SCanBeChanged) nestedSView).setUserInputListener(this);
            }
        }

        Log.d(TAG, "requestLayout before afterPageCreated ");
        refreshFormLayout();
        // A task must not add to afterPageCreated while it runs. The list is being iterated here,
        // and ArrayList's iterator would throw ConcurrentModificationException.
        Iterator<Runnable> afterPageCreatedIterator = afterPageCreated.iterator();
        while (afterPageCreatedIterator.hasNext()) {
            afterPageCreatedIterator.next().run();
            afterPageCreatedIterator.remove();
        }

        setNeedRecalculate(true);
        // position indexes pages, the list built for the form value's mode in init().
        formulasManager.recalculateControlIfAuto(pages.get(position));

        // Each nested form is reset before performBehaviour. Loaded drafts and pending form
        // results are therefore applied on top of freshly rebuilt values. Deferred behaviour goes
        // into the nested form's own afterPageCreated queue.
        for (SView sview : visibleViews) {
            if (sview instanceof SAdvancedListView) {
                ((SAdvancedListView) sview).setInvalidateListener(this);
            } else if (sview instanceof FormView) {
                ((FormView) sview).reset();
                ((FormView) sview).setInvalidateListener(this);
                ((FormView) sview).performBehaviour();
            }
        }

        recalculateFilledPercentage();

        setKeyboardType();

        // Set last, so sendActivityResults keeps deferring until every step above has run.
        pageCreated = true;
    }

    private void updateViews() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            SValue sValue = formValue.getValueByControlId(view.getControlId());
            if (sValue != null) {
                view.setValue(sValue);
            }
        }
    }

    @Override
    public void onValueChanged(SView view) {
        if (!wantReceive()) {
            formulasManager.onValueUpdated(view.getValue());
        }

        View focusedControl = findFocus();
        Log.d(TAG, "logging onValueChanged()");
        SValue value = view.getValue();
        if (value != null) {
            List<SView> visibleViews = pagerAdapter.getVisibleViews();
            formValue.addControlValue(value);

            formulasManager.onValueUpdated(value);

            List<SnappiiButton> allControls = getAllControls();

            for (SnappiiButton control : allControls) {
                if (control instanceof ShareButton) {
                    // Share buttons that can share more than predefined content are turned off
                    // while every sharing-enabled field is empty.
                    if (! ((ShareButton) control).isSharePredefinedOnly()) {
                        for (SView nestedSView : visibleViews) {
                            String controlId = nestedSView.getControlId();
                            if (controlId.equals(control.getControlId())
                                    && nestedSView instanceof SCustomButtonView) {
                                SCustomButtonView shareButtonView = (SCustomButtonView) nestedSView;
                                shareButtonView.setEnabled(!isShareFormEmpty());
                            }
                        }
                    }
                }
            }
            // A multiple choice change refreshes the visible lists that name it as their database
            // parent.
            if (view instanceof SMultiChoiceView) {
                MultipleChoiceList multichoice = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(view.getControlId());
                updateChildMultichoice((SMultiChoiceView) view , multichoice);
            }
            recalculateFilledPercentage();
            if (focusedControl != null) {
                focusedControl.requestFocus();
            }
        }
    }

    private List<SnappiiButton> getAllControls() {
        List<SnappiiButton> allControls = new ArrayList<>();
        // Reads pages under its own lock. The result is a new flat list in page order that callers
        // may change.
        synchronized (pages) {
            for (List<SnappiiButton> page : pages) {
                allControls.addAll(page);
            }
        }
        return allControls;
    }

    /**
     * Only sharing-enabled controls count. A form without any counts as empty.
     */
    private boolean isShareFormEmpty() {
        boolean isEmpty = true;

        for (SnappiiButton control : getAllControls()) {
            String controlId = control.getControlId();
            if (! control.isSharingEnabled()) {
                continue;
            }
            SValue value = formValue.getValueByControlId(controlId);
            if (! value.isEmpty()) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    private void updateChildMultichoice(SMultiChoiceView view, MultipleChoiceList multichoice) {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        List <MultipleChoiceList> childMultichoicesList = new ArrayList <MultipleChoiceList>();
        for (SnappiiButton control : getAllControls()) {
            if (control instanceof MultipleChoiceList) {
                MultipleChoiceList curMultichoice = (MultipleChoiceList) control;
                if (curMultichoice.getDbOptions() != null && multichoice.getControlId().equals(curMultichoice.getDbOptions().getParentMultipleInputId())) {
                    childMultichoicesList.add(curMultichoice);
                }
            }
        }
        for (MultipleChoiceList childList: childMultichoicesList) {
            for (SView curView: visibleViews) {
                if (curView.getControlId().equals(childList.getControlId())) {
                    SMultiChoiceView childView = (SMultiChoiceView) curView;
                    childView.refresh();
                }
            }
        }
    }


    /**
     * Runs only when the form control asks for a filling percentage. The percentage is computed in
     * an AsyncTask and written to fillingPercentView.
     */
    private void recalculateFilledPercentage() {
        if (showFormFillingPercent) {
            new FormFillingPercent(getAllControls(), formValue, fillingPercentView).execute();
        }
    }

    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(SBaseListView listView, String filter) {
        keyboardHide();
    }

    public void keyboardHide() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Also destroys nested forms, but only the ones that are visible.
     */
    public void destroy() {
        requestor.destroy();
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof FormView) {
                ((FormView) view).destroy();
            }
        }
    }

    @Override
    public boolean onSButtonClick(SView sView) {
        SButtonActionFactory buttonListenerFactory = new SButtonActionFactory();
        buttonListenerFactory
                .setButtonsFromPages(pages)
                .setRequestor(requestor)
                .setFormValue(formValue)
                .setParentView(this);
        Executor listener = buttonListenerFactory.getListener(sView);
        listener.execute();
        keyboardHide();
        return true;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SFormValue getValue() {
        return formValue;
    }

    @Override
    public void setValue(SFormValue formValue) {
        this.formValue = formValue;
        this.controlId = formValue.getControlId();
        init();
    }

    /**
     * Rebuilds the whole form from formValue. The auto-fill values must exist before the formula
     * managers are created. The pages must exist before the adapter is created. restoreState must
     * come after viewPager is assigned, because it sets the current page.
     */
    private void init() {
        Log.d(TAG, "logging init()");
        removeAllViews();
        pageCreated = false;
        Config config = SnappiiApplication.getConfig();
        String formControlId = formValue.getControlId();
        if (config != null) {
            control = config.getControlById(formControlId);
        } else {
            // With no app config, placeholder fields are set and then the method throws, so
            // nothing below runs.
            control = new SnappiiButton();
            formValue = new SFormValue(this.getControl().getControlId());
            throw new IllegalStateException("App config is null");
        }

        // The previous requestor is destroyed first, because setValue can run init() more than
        // once on the same view.
        if (requestor != null) {
            requestor.destroy();
        }
        requestor = new NewSnappiiRequestor(getContext());
        pages = this.getControl().getPages(formValue.getMode());
        sViewFactory = new SViewFactory(getContext(), requestor);
        List<SnappiiButton> allControls = getAllControls();

        // Form-level auto-fill is computed before the default-value manager. That manager only
        // gets controls that auto-fill does not already cover.
        List<SValue> formLevelAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);
        List<SnappiiButton> defatultValueControls =
                DefaultValueFormulasManager.getControlsWithoutValues(allControls, formLevelAutoFill);
        defaultValueFormulasManager = new DefaultValueFormulasManager(defatultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        // Auto-fill only adds values for controls that have none. Values already in formValue,
        // such as restored ones, are kept.
        for (SValue autoFillValue: formLevelAutoFill) {
            if (formValue.getValueByControlId(autoFillValue.getControlId()) == null) {
                formValue.addControlValue(autoFillValue);
            }
        }

        itemForAutoFill = new AutoFiller(type).getAutoFillItem(control, formValue);
        createControlValues(itemForAutoFill);

        formulasManager = new ControlValueFormulasManager(allControls, formValue);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this);
        pagerAdapter = new FormPageAdapter(getContext(), sViewFactory, pages, requestor, this);
        pagerAdapter.setFormValue(formValue);
        pagerAdapter.setListener(this);

        if (control != null && control instanceof UniversalFormControl) {
            showFormFillingPercent = ((UniversalFormControl) control).isPercent();
        }

        // A form with more than one page gets the inflated pager with an indicator and a percent
        // text view. fillingPercentView is only assigned on this path.
        if (pages.size() > 1) {
            View pagerView = LayoutInflater.from(getContext()).inflate(R.layout.pager_view,
                    null, false);

            MultiplePageViewPager multiPagePager = (MultiplePageViewPager) pagerView.findViewById(R.id.pager);
            viewPager = multiPagePager;
            viewPager.setAdapter(pagerAdapter);
            PageIndicator pageIndicator = (PageIndicator) pagerView.findViewById(R.id.title);

            if(pageIndicator instanceof UnderlinePageIndicator){
                ((UnderlinePageIndicator) pageIndicator).setFades(false);
            }

            ((View) pageIndicator).setVisibility(View.VISIBLE);
            pageIndicator.setViewPager(multiPagePager);
            pageIndicator.setOnPageChangeListener(this);

            fillingPercentView = (TextView) pagerView.findViewById(R.id.formFillingPercentView);
            fillingPercentView.setVisibility(showFormFillingPercent ? View.VISIBLE : View.GONE);

            addView(pagerView);
        } else {
            // The single-page adapter is attached on a later message-loop turn, after init()
            // returns. Its page, and so the afterPageCreated queue filled by restoreState below,
            // is processed then.
            viewPager = new SinglePageViewPager(this);
            viewPager.setOnPageChangeListener(this);
            post(new Runnable() {
                @Override
                public void run() {
                    removeAllViews();
                    viewPager.setAdapter(pagerAdapter);
                }
            });

        }

        restoreState(formValue.getStateBundle());

        boolean needRequestFocus = true;

        // FRAMED_VIEW forms leave focus alone. Other forms take focus themselves before their
        // descendants, so no input field starts focused.
        if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;
            if (UniversalFormControl.FrameType.FRAMED_VIEW.equals(formControl.getFrameType())) {
                needRequestFocus = false;
            }
        }

        if (needRequestFocus) {
            setFocusableInTouchMode(true);
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
        }
    }


    /**
     * Only controls with no value yet get one. Existing values, including user input and restored
     * values, are never replaced here.
     */
    private void createControlValues(DatasourceItem currentDataSourceItem) {
        for (SnappiiButton curControl : getAllControls()) {
            SValue valueByControlId = formValue.getValueByControlId(curControl.getControlId());
            if (valueByControlId == null) {
                SValue value;
                // In mode 2 of an advanced-list custom form, auto-fill is forced on for each
                // FormInput so its value comes from the data source item. The flag is then put
                // back on the control object taken from the app config.
                if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM && formValue.getMode() == 2 &&
                        curControl instanceof FormInput) {
                    FormInput formInput =  (FormInput) curControl;
                    boolean oldEnableAutoFill = formInput.isEnableAutoFill();
                    formInput.setEnableAutoFill(true);
                    value = sViewFactory.createControlValue(curControl, currentDataSourceItem);
                    formInput.setEnableAutoFill(oldEnableAutoFill);
                } else {
                    value = sViewFactory.createControlValue(curControl, currentDataSourceItem);
                }
                formValue.addControlValue(value);
            }
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }


    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // do nothing
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            if (view instanceof WaitActivityResult) {
                WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                waitActivityResult.onActivityResult(sbundle);
            }
        }
        return false;
    }

    public NeedLoginListener getNeedLoginListener() {
        return needLoginListener;
    }

    public void setNeedLoginListener(NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }

    // Methods for ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(final int position) {
        if (changeTitleListener != null && control instanceof UniversalFormControl) {
            changeTitleListener.pageChanged(position);
        }
        addCustomMenuItems(position);
        setKeyboardType();
    }

    /**
     * Items from the previous page are cleared first, even when the new page adds none.
     */
    private void addCustomMenuItems(int currentPage) {
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(currentPage);
            List<CustomMenuItem> customMenuItemsOnPage = new ArrayList<>();
            for (SView view : viewsOnPage) {
                if (view instanceof WantToAppMenu) {
                    customMenuItemsOnPage.addAll(((WantToAppMenu) view).getCustomMenuItem());
                }
            }
            if (!customMenuItemsOnPage.isEmpty()) {
                appMenuProvider.addCustomMenuItems(customMenuItemsOnPage);
            }
        }
    }

    public String getPageTitle(int position) {
        // Requires a form control. It falls back to the control title when there are no page
        // titles or the position is past their end.
        List<String> pageTitles = ((UniversalFormControl) control).getPageTitles();
        return (pageTitles != null && position < pageTitles.size()) ? pageTitles.get(position) : getControl().getTitle();
    }

    /**
     * FRAMED_VIEW forms keep the window's mode. A page with a frame or full-screen advanced list,
     * or a table with cell controls, uses ADJUST_PAN so the window is not resized. Other pages use
     * ADJUST_RESIZE. The context must be an Activity.
     */
    private void setKeyboardType() {
        SnappiiButton control = getControl();

        if (control instanceof UniversalFormControl &&
                ((UniversalFormControl)control).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW
                ) {
            return;
        }

        int currentPage = viewPager.getCurrentPage();
        List<SnappiiButton> controlsOnPage =null;
        // When the control has no pages, its plain control list is used for page 0 only.
        if (!pages.isEmpty()) {
            controlsOnPage = pages.get(currentPage);
        } else if (currentPage == 0) {
            controlsOnPage = getControl().getControls();
        }

        boolean needSpan = false;
        if (controlsOnPage != null) {
            AdvancedListControl advancedListControl = null;
            for (SnappiiButton curControl: controlsOnPage){
                if (curControl instanceof AdvancedListControl) {
                    advancedListControl = (AdvancedListControl) curControl;
                    if (curControl.getControlType() == ControlType.FRAME
                            || curControl.getControlType() == ControlType.FULL_SCREEN) {
                        needSpan = true;
                        break;
                    }
                }
                if (curControl instanceof TableInput) {
                    TableInput tableInput = (TableInput) curControl;
                    if (tableInput.getCellControls() != null) {
                        needSpan = true;
                        break;
                    }
                }
            }
        }

        int softInputMode = needSpan
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        ((Activity) getContext()).getWindow().setSoftInputMode(softInputMode);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public void setChangeTitleListener(OnPageChangeListener listener) {
        this.changeTitleListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    // region Implementation of InvalidateListener
    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }
    // endregion

    private void notifyInvalidated(Object sender) {
        Log.i(TAG, "notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    /**
     * Rebuilds every value from scratch while both formula managers and recalculation are switched
     * off, so views can be filled without formula callbacks. Defaults are recalculated before the
     * other formulas once everything is on again.
     */
    public void reset() {
        Log.d(TAG, "reset");
        setNeedRecalculate(false);
        notifyDownloadStarted();
        formulasManager.setEnabled(false);
        defaultValueFormulasManager.setEnabled(false);
        // The auto-fill item is replaced only when loadDataSourceChanges finds a different or
        // newer one. Otherwise the old item is reused.
        if (itemForAutoFill != null) {
            DatasourceItem changes = loadDataSourceChanges(itemForAutoFill);
            if (changes != null) {
                itemForAutoFill = changes;
            }
        }

        formValue.getValues().clear();
        List<SValue> formLevelAutoFillValues = new FormLevelAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(formLevelAutoFillValues);
        createControlValues(itemForAutoFill);

        for (SView sview: pagerAdapter.getVisibleViews()) {
            sview.setValue(formValue.getValueByControlId(sview.getControlId()));
        }

        refresh();

        // Always reports success; failures inside the rebuild are not passed to the download
        // listener.
        notifyDownloadFinished(true);

        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this);
        setNeedRecalculate(true);
        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll();
        refreshFormLayout();
        recalculateFilledPercentage();
    }

    @Override
    public void refresh() {
        // DSCalculatedFieldView is left out of the refresh here and in formClear.
        for (SView nestedSView : pagerAdapter.getVisibleViews()) {
            if (nestedSView instanceof Refreshable &&
                    ! (nestedSView instanceof DSCalculatedFieldView)) {
                    ((Refreshable)nestedSView).refresh();
            }
        }
    }

    private void notifyDownloadStarted() {
        if (downloadStateChangedListener != null) {
            downloadStateChangedListener.downloadStarted();
        }
    }

    /**
     * Returns the new item only if its primary key differs or its last update is strictly later.
     * Equal timestamps return null. Any exception also returns null, and the caller then keeps the
     * old item.
     */
    private DatasourceItem loadDataSourceChanges(DatasourceItem oldItem) {
        DatasourceItem autoFillItem = null;
        try {
            autoFillItem = new AutoFiller(type).getAutoFillItem(control, formValue);
            if (autoFillItem != null) {
                if (!autoFillItem.getPrimaryKey().equals(oldItem.getPrimaryKey())) {
                    return autoFillItem;
                }
                if (autoFillItem.getSnappiiLastUpdate().after(oldItem.getSnappiiLastUpdate())) {
                    return autoFillItem;
                }
            }
            autoFillItem = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "");
            autoFillItem = null;
        }
        return autoFillItem;
    }

    private void notifyDownloadFinished(boolean success) {
        if (downloadStateChangedListener != null) {
            downloadStateChangedListener.downloadFinished(success);
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    public void setDownloadStateChangedListener(DownloadStateChangedListener downloadStateChangedListener) {
        this.downloadStateChangedListener = downloadStateChangedListener;
    }

    @Override
    public State getState() {
        saveFormState();

        State result = new State();
        result.hasUserInput = hasUserInput();
        result.formBehaviourConfig = getBehaviourConfig();
        for (SView view: pagerAdapter.getVisibleViews()) {
            if (view instanceof HasSerializableState) {
                result.nestedViewState.put(view.getControlId(), ((HasSerializableState) view).getState());
            }
        }
        return result;
    }

    public void saveFormState() {
        StateBundle state = formValue.getStateBundle();
        saveState(state);
        formValue.setStateBundle(state);
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        int currentPageNumber = viewPager.getCurrentPage();
        stateBundle.setCurrentPage(controlId, currentPageNumber);

        stateBundle.setHasUserInput(controlId, hasUserInput());
        View currentPage = viewPager.getPageView(currentPageNumber);
        if (currentPage instanceof ScrollView) {
            int scrollY = currentPage.getScrollY();
            Log.d(TAG, "saveState scrollY: " + scrollY);
            stateBundle.setScrollY(controlId, scrollY);
        }

        List<SView> pageViews = pagerAdapter.getViewsOnPage(currentPageNumber);
        for (SView nestedSView: pageViews) {
            if (nestedSView instanceof CanSaveState) {
                ((CanSaveState) nestedSView).saveState(stateBundle);
            }
        }
    }

    @Override
    public void restoreState(final StateBundle stateBundle) {
        Log.d(TAG, "logging restoreState " + this);

        if (stateBundle != null && !stateBundle.isEmpty()) {
            viewPager.setCurrentPage(stateBundle.getCurrentPage(controlId));
            hasUserInput = stateBundle.getHasUserInput(controlId);
            Runnable restoreStateRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run " + this);
                    final int scrollY = stateBundle.getScrollY(controlId);
                    if (stateBundle.getCurrentPage(controlId) == viewPager.getCurrentPage()) {
                        if (scrollY > 0) {
                            final View page = viewPager.getPageView(viewPager.getCurrentPage());
                            if (page != null) {
                                if (page instanceof ScrollView) {
                                    Log.d(TAG, "Scroll to " + String.valueOf(scrollY));
                                    // The scroll is applied now and again on the next message-loop
                                    // turn, after pending layout has run.
                                    page.scrollTo(0, scrollY);
                                    FormView.this.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            page.scrollTo(0, scrollY);
                                        }
                                    });
                                }
                                // The saved scroll is zeroed after use, so a later restore from
                                // the same bundle does not jump again.
                                stateBundle.setScrollY(controlId, 0);
                                formValue.setStateBundle(stateBundle);
                            }
                        }

                        List<SView> pageViews = pagerAdapter.getViewsOnPage(stateBundle.getCurrentPage(controlId));
                        for (SView nestedSView: pageViews) {
                            if (nestedSView instanceof CanSaveState && !(nestedSView instanceof FormView)) {
                                // nested form will have it's own savedState
                                ((CanSaveState) nestedSView).restoreState(stateBundle);
                            }
                        }
                    }
                }
            };
            afterPageCreated.add(restoreStateRunnable);
        } else {
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    View page = viewPager.getPageView(viewPager.getCurrentPage());
                    if (page != null && page instanceof ScrollView) {
                        page.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    @Override
    public void loadState(final Serializable serializable) {
        if (serializable instanceof State) {
            State typedState = (State) serializable;
            hasUserInput = typedState.hasUserInput;
            final HashMap<String, Serializable> nestedViewState = typedState.nestedViewState;
            behaviourConfig = typedState.formBehaviourConfig;
            afterPageCreated.add(new Runnable() {
                @Override
                public void run() {
                    for (SView curView: pagerAdapter.getVisibleViews()) {
                        if (curView instanceof HasSerializableState && nestedViewState.containsKey(curView.getControlId())) {
                            ((HasSerializableState) curView).loadState(nestedViewState.get(curView.getControlId()));
                        }
                    }
                    nestedViewState.clear();

                }
            });
        }
    }

    /**
     * For a table add or edit, position -1 appends the returned row; any other position replaces
     * that row. For example, position 2 overwrites the third row. A missing table id or position
     * is logged and ignored.
     */
    public void onFormResult(FormResult formResult) {
        FormManager.NavigationAction returnedAction = formResult.resultNavigationAction;
        final SFormValue resultValue = formResult.resultValue;
        if (returnedAction == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM ||
                returnedAction == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM) {

            if (formResult.tableId == null || formResult.position == null) {
                Log.e(TAG, "Empty arguments from table");
                return;
            }

            String tableId = formResult.tableId;
            int position = formResult.position;
            STableInputValue tableValue = (STableInputValue)formValue.getValueByControlId(tableId);
            if (position == -1) {
                tableValue.add(formResult.resultValue);
            } else {
                tableValue.set(position, formResult.resultValue);
            }
            onUserInput();

        } else if (formResult.resultNavigationAction == FormManager.NavigationAction.ENTER_TABLE_SELECTION) {

            // A table selection result must hold exactly one table selection value; anything else
            // is logged and dropped.
            if (resultValue.getValues().size() == 1 && (resultValue.getValues().get(0) instanceof STableSelectionValue)) {
                STableSelectionValue tsValue = (STableSelectionValue)resultValue.getValues().get(0);
                TableSelectionControl tsControl = (TableSelectionControl)SnappiiApplication.getConfig().getControlById(tsValue.getControlId());
                List<SFormValue> rows = tsValue.getRows();

                // In DATA_MAPPING mode, this form is filled from the selected row only when
                // exactly one row is chosen.
                if (tsControl.getInputMode() == TableSelectionControl.InputMode.DATA_MAPPING) {
                    if (rows.size() == 1) {
                        SFormValue valueForFill = rows.get(0);

                        for (SValue curValue: valueForFill.getValues()) {
                            formValue.addControlValue(curValue);
                        }
                    }
                } else {
                    String tableId = tsControl.getTableInputId();
                    STableInputValue tableValue = (STableInputValue)formValue.getValueByControlId(tableId);
                    TableInput tableInput = (TableInput) SnappiiApplication.getConfig().getControlById(tableId);

                    // Rows added by an earlier selection are removed before the new selection is
                    // added.
                    tableValue.clearRowsFromTableSelection();

                    List<Integer> checkedHashCodes = tsValue.getItemsHashCodes();

                    SFormValue emptyTableRow = new SFormValue(tableId);
                    for (SnappiiButton curControl: tableInput.getControls()) {
                        if (curControl instanceof FormInput) {
                            SValue emptyValue = sViewFactory.createControlValue(curControl, null);
                            emptyTableRow.addControlValue(emptyValue);
                        }
                    }

                    // Each row starts as a clone of an empty template that holds every FormInput
                    // of the table, and then takes the selected values. Rows are paired with
                    // checkedHashCodes by index.
                    for (int i = 0; i < rows.size(); i++) {
                        SFormValue row = emptyTableRow.clone(tableId);
                        for (SValue curValue: rows.get(i).getValues()) {
                            row.addControlValue(curValue);
                        }
                        tableValue.addRowFromTableSelection(row, checkedHashCodes.get(i));
                    }
                }

                // Marks the form as changed, so saveFormData offers to store it.
                onUserInput();
            } else {
                Log.e(TAG, "Invalid value for table selectiobn result");
            }

        }
    }

    /**
     * Loading and refreshing happen at once. Default calculation and form result processing wait
     * until the page exists, because they update views.
     */
    public void performBehaviour() {
        if (behaviourConfig != null) {
            if (behaviourConfig.needLoad) {
                loadFormDataFromDatabase();
            }
            if (behaviourConfig.needRefresh) {
                refresh();
            }
            if (behaviourConfig.needCalcDefault) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        defaultValueFormulasManager.recalculateAll();
                    }
                });
            }
            if (behaviourConfig.needProcessResult) {
                afterPageCreated.add(new Runnable() {
                    @Override
                    public void run() {
                        onFormResult(behaviourConfig.formResult);
                        updateViews();
                    }
                });
            }
        }
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    private List<FormInput> getAllFormInputs() {
        List<FormInput> allFormInputs = new ArrayList<>();
        for (List<SnappiiButton> page: pages) {
            for (SnappiiButton curControl: page) {
                if (curControl instanceof FormInput) {
                    allFormInputs.add((FormInput) curControl);
                }
            }
        }
        return allFormInputs;
    }

    /**
     * Only form controls with actions have saved drafts. The record's values are merged into the
     * given form value by control id. A missing record leaves it as it is.
     */
    private void loadFormDataFromDatabase(UniversalFormControl control, SFormValue formValue) {
        if (control.getActions() != null && !control.getActions().isEmpty()) {
            SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
            try {
                SaveFormValueRecord record = helper.selectOne(formValue.getControlId());
                if (record != null) {
                    for (SValue curValue: record.getFormValue().getValues()) {
                        formValue.addControlValue(curValue);
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e.toString());
            } finally {
                helper.close();
            }
        }
    }

    /**
     * Recalculation is forced on while results are delivered and the previous setting is restored
     * afterwards. Nested forms get the whole collection and may queue it themselves. Each bundle
     * goes to every waiting view.
     */
    private void applyActivityResults(final Collection<SBundle> values) {
        boolean oldNeedRecalculate = wantReceive();
        setNeedRecalculate(true);

        Log.d(TAG, "logging sendActivityResults()");
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            if (view instanceof FormView) {
                FormView nestedForm = (FormView) view;
                nestedForm.sendActivityResults(values);
            } else {
                for (SBundle bundle : values) {
                    if (view instanceof WaitActivityResult) {
                        WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                        prepareWaitActivity(waitActivityResult);
                        waitActivityResult.onActivityResult(bundle);
                    }
                }
            }
        }
        setNeedRecalculate(oldNeedRecalculate);
    }

    /**
     * Contact-selection listeners behind a custom button are given the visible views before they
     * receive the result.
     */
    private void prepareWaitActivity(WaitActivityResult waitActivityResult) {
        WaitActivityResult activityResult = null;
        if (waitActivityResult instanceof SCustomButtonView) {
            activityResult = ((SCustomButtonView) waitActivityResult).getWaitActivityResult();
        }
        if (activityResult != null && activityResult instanceof SelectContactListener) {
            SelectContactListener listener = (SelectContactListener) activityResult;
            listener.setViews(pagerAdapter.getVisibleViews());
        }
    }

    /**
     * ALL_FIELDS_ARE_EMPTY is reported on page 0 when the form has inputs but none is both
     * non-empty and enabled. Otherwise the first failing validator in page order wins, with its
     * field name and page. Disabled values are not validated.
     */
    private ValidationResult formValidate() {
        ValidationResult validationResult = new ValidationResult();
        boolean allInputEmpty = true;

        List<FormInput> formInputs = getAllFormInputs();
        for (FormInput input: formInputs) {
            SValue inputValue = formValue.getValueByControlId(input.getControlId());
            if (! inputValue.isEmpty() && inputValue.isEnabled()) {
                allInputEmpty = false;
                break;
            }
        }

        if (!formInputs.isEmpty() && allInputEmpty) {
            validationResult.setPage(0);
            validationResult.setStatus(ValidationStatus.ALL_FIELDS_ARE_EMPTY);

        } else {
            boolean error = true;
            for (int i = 0; i < pages.size(); i++) {
                for (SnappiiButton control : pages.get(i)) {
                    if (control instanceof FormInput) {
                        FormInput input = (FormInput) control;
                        List<Validator> validators = input.getValidators();
                        for (Validator validator : validators) {
                            SValue curValue = formValue.getValueByControlId(input.getControlId());
                            if (curValue.isEnabled()) {
                                validator.setValue(curValue);
                                validationResult = validator.validate();
                                if (!ValidationStatus.OK.equals(validationResult.getStatus())) {
                                    error = false;
                                    validationResult.setFieldName(input.getName());
                                    validationResult.setPage(i);
                                    break;
                                }
                            }
                        }
                    }
                    if (!error) {
                        break;
                    }
                }
                if (!error) {
                    break;
                }
            }
        }
        return validationResult;
    }

    /**
     * Switches to the page of the failing field before showing the message.
     */
    private void showValidationError(ValidationResult validationResult) {
        if (validationResult.getStatus() != ValidationStatus.OK) {
            viewPager.setCurrentPage(validationResult.getPage());

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(validationResult.getStatus().getMessage())
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Values the factory cannot create (null) are skipped. New values are marked empty and not
     * default, which lets defaultValueRecalculated fill them again.
     */
    private void createEmptyValues(List<FormInput> formInputs) {
        for (FormInput control: formInputs) {
            SValue curValue = sViewFactory.createControlValue(control, null);
            if (curValue != null) {
                curValue.setEmpty(true);
                curValue.setDefault(false);
                formValue.addControlValue(curValue);
            }
        }
    }

    /**
     * "Both" is preselected. The checked index plus one is the report type value, so Excel gives
     * 1, PDF 2 and Both 3. Closing the dialog without OK submits nothing.
     */
    private void askFormatAndStart(final FormSubmitTaskRecord formSubmitTaskRecord) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));
        CharSequence[] variants = new CharSequence[3];
        variants[0] = Utils.getLocalString("xlsFormat", "Excel");
        variants[1] = Utils.getLocalString("pdfFormat", "PDF");
        variants[2] = Utils.getLocalString("bothFormat", "Both");

        builder.setSingleChoiceItems(variants, 2, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                formSubmitTaskRecord.setUserChosenReportType(FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedPosition + 1));
                startSubmission(formSubmitTaskRecord);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Only form controls that allow a choice can ask. With sharing enabled, BY_INPUT_CHOICE asks
     * only when the boolean input holds its yes value; other sharing modes always ask. Without
     * sharing, it asks only if an email text input that sends a copy has a value.
     */
    private boolean needUserFormatChoice() {
        boolean result = true;
        if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;

            if (!formControl.isAllowUserChooseFormat()) {
                return false;
            }

            if (formControl.isEnableFormReportSharing()) {
                if (formControl.getFormReportSharingMode() == UniversalFormControl.FormReportSharingMode.BY_INPUT_CHOICE) {
                    String inputId = formControl.getBooleanInputForChoiceId();
                    Config config = SnappiiApplication.getConfig();
                    BooleanInput input = (BooleanInput) config.getControlById(inputId);
                    String value = formValue.getValueByControlId(inputId).getTextValue();
                    result = input.getYesValue().equals(value);
                }
                return result;
            } else {
                List<SnappiiButton> controls = getAllControls();
                for (SnappiiButton control : controls) {
                    if (control instanceof TextInput) {
                        TextInput textInput = (TextInput) control;
                        if (textInput.getDataType() == DataType.EMAIL && textInput.isSendDataCopy()) {
                            String controlId = control.getControlId();
                            if (! formValue.getValueByControlId(controlId).isEmpty()) {
                                return result;
                            }
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Sets formSubmissionInProgress, which blocks further formSubmit calls until an online result
     * arrives or the offline path finishes. Online forms and advanced controls are saved to
     * outgoing and then run online.
     */
    private void startSubmission(final FormSubmitTaskRecord formSubmitTaskRecord) {
        formSubmissionInProgress = true;
        if (!Utils.isConnected() && !(control instanceof AdvancedControl)) {
            Actions actions = formSubmitTaskRecord.getActions();
            boolean haveNastiyStuff = false;
            boolean haveNotSimpleActions = false;
            // While offline, actions are split in two. Data source actions that do not use command
            // mode set the first flag. Every other action sets haveNotSimpleActions.
            for (FormAction curAction: actions.getList()) {
                if (FormAction.ACTION_TYPE_DATA_SOURCE.equals(curAction.getActionType()) && !curAction.isUseCommandMode()) {
                    haveNastiyStuff = true;
                } else {
                    haveNotSimpleActions = true;
                }
            }

            if (haveNastiyStuff) {
                if (!haveNotSimpleActions) {
                    SubmitUtils.saveFormToOutgoing(getContext(), formSubmitTaskRecord);
                    runSubmitTaskOnline(formSubmitTaskRecord);
                } else {
                    // split data source actions into a separate record
                    final FormSubmitTaskRecord dataSourceAction = new FormSubmitTaskRecord(formSubmitTaskRecord);
                    Iterator<FormAction> it = dataSourceAction.getActions().getList().iterator();
                    while (it.hasNext()) {
                        FormAction action = it.next();
                        if (!FormAction.ACTION_TYPE_DATA_SOURCE.equals(action.getActionType()) && !action.isUseCommandMode()) {
                            it.remove();
                        }
                    }

                    it = formSubmitTaskRecord.getActions().getList().iterator();
                    while (it.hasNext()) {
                        FormAction action = it.next();
                        if (FormAction.ACTION_TYPE_DATA_SOURCE.equals(action.getActionType())) {
                            it.remove();
                        }
                    }

                    SubmitUtils.saveFormToOutgoing(getContext(), dataSourceAction);
                    runSubmitTaskOnline(dataSourceAction);
                }
            }

            // When messages are shown, the offline record is saved to outgoing and submitted only
            // after the user confirms the dialog. When messages are hidden, it is saved and run
            // offline at once, unless it held only the data source actions that already ran above.
            if (isShowMessages()) {
                if (haveNotSimpleActions) {
                    SubmitUtils.saveFormToOutgoing(getContext(), formSubmitTaskRecord);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("submitFormInOfflineMode",
                            "No Internet Connection. Data will be sent automatically next time you run the app."))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    runSubmitTaskOffline(formSubmitTaskRecord);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if (haveNotSimpleActions || !haveNastiyStuff) {
                if (haveNotSimpleActions) {
                    SubmitUtils.saveFormToOutgoing(getContext(), formSubmitTaskRecord);
                }
                runSubmitTaskOffline(formSubmitTaskRecord);
            }
        } else {
            SubmitUtils.saveFormToOutgoing(getContext(), formSubmitTaskRecord);
            runSubmitTaskOnline(formSubmitTaskRecord);
        }
    }

    private boolean isShowMessages() {
        boolean result = true;
        if (control instanceof UniversalFormControl) {
            result = ((UniversalFormControl) control).isShowMessages();
        }
        return result;
    }

    private boolean isLoginOrSignUpAction(SnappiiButton control) {
        boolean result = false;
        if (!Utils.isConnected() && control instanceof UniversalFormControl) {
            for (FormAction curAction : ((UniversalFormControl) control).getActions()) {
                if (FormAction.ACTION_TYPE_LOGIN.equals(curAction.getActionType())
                        || FormAction.ACTION_TYPE_SIGN_UP.equals(curAction.getActionType())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Clears formSubmissionInProgress and runs the after-submit steps at once, without waiting for
     * the asynchronous task.
     */
    private void runSubmitTaskOffline(FormSubmitTaskRecord formSubmitTaskRecord) {
        new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false).execute();
        formSubmissionInProgress = false;
        doAfterFormSubmit();
    }

    /**
     * The user-input flag is cleared, input history stored and the saved draft deleted before the
     * form is closed, reset or cleared. Only one of those three runs, and close takes precedence.
     */
    private void doAfterFormSubmit() {
        hasUserInput = false;
        saveInputHistory();
        resetSavedData();
        boolean needClear = false;
        boolean needReset = false;
        boolean needClose = false;
        if (getType() == Type.ADVANCED_LIST_CUSTOM_FORM) {
            needClose = true;
        } else {
            if (control instanceof TableInput) {
                needClose = true;
            }
            // For a form control, its configured action after submit replaces the close set for
            // TableInput above. Any value other than CLEAR, RESET or CLOSE leaves the form as it
            // is.
            if (control instanceof UniversalFormControl) {
                UniversalFormControl formControl = (UniversalFormControl)control;

                if (formControl.getActionAfterSubmit() == UniversalFormControl.ActionAfterSubmit.CLEAR) {
                    needClear = true;
                } else {
                    needClear = false;
                }

                if (formControl.getActionAfterSubmit() == UniversalFormControl.ActionAfterSubmit.RESET) {
                    needReset = true;
                } else {
                    needReset = false;
                }

                if (formControl.getActionAfterSubmit() == UniversalFormControl.ActionAfterSubmit.CLOSE) {
                    needClose = true;
                } else {
                    needClose = false;
                }
            }
        }

        if (needClose) {
            goBack(true);
        } else if (needReset) {
            reset();
        } else if (needClear) {
            formClear();
        }

        // After a reset or clear, the form returns to the first page.
        if (needReset || needClear) {
            viewPager.setCurrentPage(0);
        }
    }

    private void saveInputHistory() {
        for (SView sview : pagerAdapter.getVisibleViews()) {
            if (sview instanceof HasInputHistory) {
                InputHistoryManager.addInputHistory(sview.getControlId(), (HasInputHistory)sview);
            }
        }
    }

    private void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitTaskRecord) {
        SharedReportListener reportListener = null;
        if (control instanceof UniversalFormControl) {
            reportListener = new VisibleReportListener(getContext(), (UniversalFormControl)control, formValue);
        }
        // Runs when all actions report back. formSubmissionInProgress is cleared first, so a
        // failed submission can be retried.
        new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, reportListener) {
            @Override
            public void onFormSubmitted(List<ActionResult> results) {
                formSubmissionInProgress = false;
                ActionResult error = null;
                boolean isLogin = false;
                // Only the first failed result is kept for the error dialog. A login result
                // anywhere in the list takes precedence over errors.
                for (ActionResult result: results) {
                    if (! result.isSuccess() && error == null) {
                        error = result;
                    }
                    if (result.isLogin()) {
                        isLogin = result.isLogin();
                    }
                }

                if (isLogin) {
                    if (FormView.this.getContext() instanceof TabBottomAppActivity) {
                        ((TabBottomAppActivity) FormView.this.getContext()).renderApp(false);
                    } else {
                        PreferencesListener.getInstance().setUserChanged(true);
                    }
                } else {
                    if (error == null) {
                        if (isShowMessages()) {
                            AlertDialog.Builder resultDialog = new AlertDialog.Builder(FormView.this.getContext()).setCancelable(false);
                            boolean isCustomResult = false;

                            // Only the first non-blank HTML, message or URL result is used. HTML
                            // and URL results open a web form. A message result defers the
                            // after-submit steps until its dialog is confirmed.
                            for (ActionResult result : results) {
                                String responseType = result.getResponseType();
                                String responseText = result.getResult();
                                if (FormAction.RESPONSE_TYPE_HTML.equals(responseType)) {
                                    if (StringUtils.isNotBlank(responseText)) {

                                        SFormValue formValue = new SFormValue("html-button");
                                        SWebViewValue value = new SWebViewValue();
                                        value.setControlId(Config.ADDITIONAL_CONTROL_WEB_ITEM);
                                        value.setHtml(responseText);
                                        formValue.addControlValue(value);
                                        SnappiiApplication.getFormManager().pushForm(formValue);
                                        doAfterFormSubmit();
                                        isCustomResult = true;
                                        break;
                                    }
                                } else if (FormAction.RESPONSE_TYPE_MESSAGE.equals(responseType)) {
                                    if (StringUtils.isNotBlank(responseText)) {
                                        resultDialog.setTitle(Utils.getLocalString("formSubmissionTitle"))
                                                .setMessage(responseText)
                                                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        doAfterFormSubmit();
                                                    }
                                                }).create().show();
                                        isCustomResult = true;
                                        break;
                                    }
                                } else if (FormAction.RESPONSE_TYPE_STATUS.equals(responseType)) {
                                    // status responses are ignored
                                } else if (FormAction.RESPONSE_TYPE_URL.equals(responseType)) {
                                    if (StringUtils.isNotBlank(responseText)) {
                                        SFormValue formValue = new SFormValue("html-button");
                                        SWebViewValue value = new SWebViewValue();
                                        value.setControlId(Config.ADDITIONAL_CONTROL_WEB_ITEM);
                                        value.setUrl(responseText);
                                        formValue.addControlValue(value);
                                        SnappiiApplication.getFormManager().pushForm(formValue);
                                        doAfterFormSubmit();
                                        isCustomResult = true;
                                        break;
                                    }
                                }
                            }

                            // Without a custom result, a success toast is shown except for
                            // advanced controls and advanced-list custom forms, and then the
                            // after-submit steps run.
                            if (!isCustomResult) {
                                if (control instanceof AdvancedControl || getType() == Type.ADVANCED_LIST_CUSTOM_FORM) {
                                    // HACK: skip success message when formAction performed from advanced list
                                } else {
                                    Toast.makeText(FormView.this.getContext(), Utils.getLocalString("formSubmissionSuccessMessage"), Toast.LENGTH_LONG).show();
                                }
                                doAfterFormSubmit();
                            }
                        } else {
                            doAfterFormSubmit();
                        }
                    } else {
                        // On error the after-submit steps do not run, so the form keeps its values
                        // and its saved draft.
                        AlertDialog.Builder resultDialog = new AlertDialog.Builder(FormView.this.getContext()).setCancelable(false);
                        resultDialog.setTitle(Utils.getLocalString("formSubmissionErrorTitle"))
                                .setMessage(error.getResult())
                                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            }
        }.execute();
    }

    /**
     * A login control is always allowed, and so is a missing purchase config or one with no
     * maxFreeSubmissions. The period starts at the first checked submission. Only the "Month" rate
     * ever starts a new period; any other rate counts forever.
     */
    private boolean checkFreeFormSubmissionLimit(SnappiiButton currentControl) {
        boolean allowed = true;

        if (currentControl instanceof LoginControl) {
            //always allow to log in
            return allowed;
        }
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig != null && purchaseConfig.getMaxFreeSubmissions() != null) {
            PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
            int formSubmissionCount = preferencesDelegate.getFormSubmissionCount();
            Date startPeriodDate = preferencesDelegate.getFormSubmissionStartPeriod();
            String freeSubmissionRate = purchaseConfig.getFreeSubmissionRate();
            Calendar now = Calendar.getInstance();
            if (startPeriodDate == null) {
                // this is first time when user submits a form
                preferencesDelegate.setFormSubmissionStartPeriod(now.getTime());
                preferencesDelegate.setFormSubmissionCount(0);
                formSubmissionCount = 0;
            } else {
                if("Month".equals(freeSubmissionRate)) {
                    Calendar end = Calendar.getInstance();
                    end.setTime(startPeriodDate);
                    // The period ends one calendar month after its start. A period started on the
                    // 10th resets on the first check after the 10th of the next month.
                    end.add(Calendar.MONTH, 1);
                    if (end.before(now)) {
                        // current month is passed, starting new one
                        preferencesDelegate.setFormSubmissionStartPeriod(now.getTime());
                        preferencesDelegate.setFormSubmissionCount(0);
                        formSubmissionCount = 0;
                    }
                }
            }

            int maxFreeSubmissions = purchaseConfig.getMaxFreeSubmissions();
            // Example with max 3: a stored count of 2 becomes 3, the submission is allowed and the
            // usage event is sent once. The next check sees 3 and only passes with a month or year
            // subscription.
            if (formSubmissionCount < maxFreeSubmissions) {
                // allow free submission
                formSubmissionCount++;
                preferencesDelegate.setFormSubmissionCount(formSubmissionCount);
                if (formSubmissionCount == maxFreeSubmissions) {
                    UserActivitySender.sendFreeSubmissionsUsed(maxFreeSubmissions);
                }
            } else {
                // check if user has any subscriptions
                allowed = PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isYearSubscriptionPurchased();
            }
        }
        return allowed;
    }

    /**
     * The context must be a TabBottomAppActivity. A button with a blank label is hidden. A click
     * with a blank product id leaves the dialog open. After a successful purchase, purchases are
     * reloaded and login is requested if registration is enforced and no user is logged in.
     */
    private void showSubscriptionDialog() {
        final TabBottomAppActivity activity = (TabBottomAppActivity)getContext();
        final PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_subscription, null);
        builder.setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = builder.create();

        TextView subscriptionDescription = (TextView) view.findViewById(R.id.subscription_description);
        String purchaseDialogMessage = PurchaseHelper.getPurchaseDialogMessage();
        subscriptionDescription.setText(purchaseDialogMessage);

        final Button monthlySubscriptionButton = (Button) view.findViewById(R.id.subscription_monthly_button);
        String purchaseDialogMonthButtonLabel = PurchaseHelper.getPurchaseDialogMonthButtonLabel();
        if (StringUtils.isNotBlank(purchaseDialogMonthButtonLabel)) {
            monthlySubscriptionButton.setText(purchaseDialogMonthButtonLabel);
            monthlySubscriptionButton.setVisibility(View.VISIBLE);
        } else {
            monthlySubscriptionButton.setVisibility(View.GONE);
        }
        final Button yearlySubscriptionButton = (Button) view.findViewById(R.id.subscription_yearly_button);
        String purchaseDialogYearButtonLabel = PurchaseHelper.getPurchaseDialogYearButtonLabel();
        if (StringUtils.isNotBlank(purchaseDialogYearButtonLabel)) {
            yearlySubscriptionButton.setText(purchaseDialogYearButtonLabel);
            yearlySubscriptionButton.setVisibility(View.VISIBLE);
        } else {
            yearlySubscriptionButton.setVisibility(View.GONE);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String product = null;
                if (v == monthlySubscriptionButton) {
                    product = purchaseConfig.getMonthlySubscription();
                } else if (v == yearlySubscriptionButton) {
                    product = purchaseConfig.getYearlySubscription();
                }
                if (StringUtils.isNotBlank(product)) {
                    PurchaseHelper.OnIabPurchaseFinishedListener listener = new PurchaseHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            if (result.isSuccess()) {
                                showDialog("Update purchases list", null);
                                activity.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
                                    @Override
                                    public void onSuccess(PurchasesInfo result) {
                                        hideDialog();
                                        if (purchaseConfig.isEnforceRegistration()) {
                                            // user has purchased app - check if user is logged in
                                            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                                            if (userInfo.equals(SnappiiApplication.EMPTY_USER)) {
                                                // user is not logged in - request to show login dialog
                                                FormView.this.requestLogin();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };
                    alertDialog.dismiss();
                    activity.getPurchaseHelper().launchSubscriptionPurchaseFlow(activity, product, 5080, listener);
                }
            }
        };
        monthlySubscriptionButton.setOnClickListener(clickListener);
        yearlySubscriptionButton.setOnClickListener(clickListener);
        alertDialog.show();
    }

    private void requestLogin() {
        if (needLoginListener != null) {
            needLoginListener.needLogin();
        } else {
            Log.e(TAG, "Cannot show login dialog");
        }
    }

    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (StringUtils.isNotBlank(title)) {
            builder.setTitle(title);
        }
        if (StringUtils.isNotBlank(message)) {
            builder.setMessage(message);
        }
        dialog = builder.create();
        dialog.show();
    }

    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Only sets the flag read by saveFormData and saved in state; the stored userInputListener is
     * not called.
     */
    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    // region class Behavior Config
    public static class FormBehaviourConfig implements Serializable {
        private boolean needProcessResult = false;
        public FormResult formResult;
        public boolean needRefresh = false;
        public boolean needLoad = false;
        public boolean needCalcDefault = false;

        public void needProcessResult(FormResult formResult) {
            this.needProcessResult = true;
            this.formResult = formResult;
        }
    }

    /**
     * Serializable snapshot from getState. Nested view state is keyed by control id.
     */
    public static class State implements Serializable {
        public boolean hasUserInput = false;
        public HashMap<String, Serializable> nestedViewState = new HashMap<>();
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
    }

    /**
     * tableId and position are needed for table add and edit results. Position -1 appends.
     */
    public static class FormResult implements Serializable {
        public String tableId = null;
        public Integer position = null;
        public SFormValue resultValue;
        public FormManager.NavigationAction resultNavigationAction;

        public FormResult(SFormValue resultValue, FormManager.NavigationAction resultNavigationAction) {
            this.resultValue = resultValue;
            this.resultNavigationAction = resultNavigationAction;
        }
    }

    // endregion

    public interface NeedLoginListener {
        void needLogin();
    }

    public interface OnPageChangeListener {
        void pageChanged(int newPage);
    }
}
