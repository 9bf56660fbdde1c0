/*
 * Hosts one dynamic form screen inside an Android Fragment, building a FormView for the control
 * named by the fragment's arguments, or for the form manager's current value when no ControlId is
 * given. onCreate decides from the navigation arguments whether the form should refresh, reload
 * saved data or compute defaults, and it either restores saved view state or runs that behaviour
 * on a fresh start. onCreateView places the form in the layout and may add interstitial and banner
 * ads. The options menu is rebuilt on each prepare from two groups: standard form actions chosen
 * by control type, and custom items the form pushes through the AppMenuProvider callbacks. Login
 * requests from the form either open a login dialog or push a login form, and the form is
 * submitted again once login succeeds.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdSettings;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.iap.InterstitialAdSettings;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseHelper;
import com.obvarel.usa_shopping_global_shipping.interfaces.DownloadStateChangedListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.LoginSignupListener;
import com.obvarel.usa_shopping_global_shipping.ui.CustomMenuItem;
import com.obvarel.usa_shopping_global_shipping.ui.activities.SplashScreen;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager.NavigationAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView.FormBehaviourConfig;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView.FormResult;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBundle;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FormFragment extends Fragment implements DownloadStateChangedListener,
        LoginSignupListener, AppMenuProvider, FormView.NeedLoginListener,
        FormView.OnPageChangeListener {

    private static final String TAG = FormFragment.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores the form view's state and onCreate reads
     * it back for loadState.
     */
    public static String FORM_VIEW_STATE_KEY = FormView.class.getSimpleName() + "_state";

    /**
     * Stays null until onCreate builds it; most lifecycle and menu methods call it without a null
     * check.
     */
    private FormView formView = null;
    private boolean showFormSaveMessage = true;
    /**
     * Banner ad, set only when the control's ad settings ask for a fixed banner; it is paused,
     * resumed and destroyed with the fragment.
     */
    private AdView adView;
    /**
     * Set in onDestroy so an interstitial that finishes loading after the fragment is gone is not
     * shown.
     */
    private boolean isInterstitialCancelled = false;

    /**
     * Custom items supplied by the form; they are turned into real menu entries each time the menu
     * is prepared.
     */
    private List<CustomMenuItem> customMenuItems = new ArrayList<>();
    /**
     * Maps generated menu item ids to the actions of custom items; it is rebuilt with the menu so
     * ids from an older menu do not linger.
     */
    private HashMap<Integer, Runnable> customMenuItemsActions = new HashMap<>();
    /**
     * Zero-based index of the visible form page; pageChanged updates it and isOnLastPage compares
     * it with the page count.
     */
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SnappiiApplication app = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();

        // Without a loaded config nothing can be built, so the splash screen is started with
        // NEW_TASK and CLEAR_TOP to bring the app up again.
        if (config == null) {
            Log.d(TAG, "Config is null. Goodbye");
            // return default screen
            Intent restartIntent = new Intent(getActivity(), SplashScreen.class);
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(restartIntent);
        } else {

            NavigationAction actionFrom = (NavigationAction) getArguments().get("action_from");
            NavigationAction actionTo = (NavigationAction) getArguments().get("action_to");
            int navigationDirection = getArguments().getInt("navigationDirection");

            final SFormValue formValue;
            // An explicit ControlId opens a fresh value for that form; otherwise the value the
            // form manager holds for the current screen is reused.
            if (getArguments().containsKey("ControlId")) {
                String formId = getArguments().getString("ControlId");
                formValue = new SFormValue(formId);
            } else {
                formValue = SnappiiApplication.getFormManager().getCurrentValue();
            }

            final SnappiiButton control = config.getControlById(formValue.getControlId());
            // Mode is set from the data source's submission type, 2 for UPDATE and 1 for ADD,
            // except when opening an advanced control's add-or-edit form; other submission types
            // leave the mode unchanged.
            if (actionTo != NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT) {
                if (control instanceof UniversalFormControl) {
                    FormAction actionType = ((UniversalFormControl) control).getDataSourceAction();
                    if (actionType != null) {
                        switch (actionType.getSubmissionType()) {
                            case UPDATE:
                                formValue.setMode(2);
                                break;
                            case ADD:
                                formValue.setMode(1);
                                break;
                        }
                    }
                }
            }

            // Each flag starts true only on a fresh create; after a recreation with saved state
            // all three are false and the saved view state is restored instead.
            boolean needRefresh = savedInstanceState == null;
            boolean needLoadSavedData = savedInstanceState == null;
            boolean needCalcDefault = savedInstanceState == null;

            // need refresh values when back home.
            needRefresh &= (navigationDirection == -1 && actionFrom == NavigationAction.DEFAULT)
                    || actionFrom == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW;

            // check if transition was done by click on navigation button
            needLoadSavedData &= navigationDirection != -1
                    || actionFrom == NavigationAction.NAVIGATION_BUTTON_CLICK;

            // check if form was opened for edit mode
            needCalcDefault &= actionTo != NavigationAction.ENTER_TABLE_EDIT_FORM;

            final FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
            formBehaviourConfig.needLoad = needLoadSavedData;
            formBehaviourConfig.needRefresh = needRefresh;
            formBehaviourConfig.needCalcDefault = needCalcDefault;

            final ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null && config != null) {
                actionBar.show();
                // The Up arrow shows only when the current tab has more than one form on its
                // stack, so the first form of a tab has no Up button.
                int backStackSize = SnappiiApplication.getFormManager().getCurrentTabSize();
                if (backStackSize > 1) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

                actionBar.setBackgroundDrawable(new ColorDrawable(config.getNavBarColor().toColor()));

                // In preview mode the previewed app's icon is loaded asynchronously; only a
                // completed load changes the action bar, and the other callbacks do nothing.
                if (app.isPreview()) {
                    String icon = app.getCurrentApp().getIcon();
                    if (StringUtils.isNotBlank(icon)) {
                        ImageLoader.getInstance().loadImage(icon, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                // Setting the icon is limited to ICE_CREAM_SANDWICH and later, and
                                // any exception from it is logged rather than thrown.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    try {
                                        actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.toString());
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }

                formView = FormView.createView(getActivity(), config.getControlById(formValue.getControlId()));
                // A parent control id passed in the start arguments is handed to the form view,
                // where it is used below to pick the title.
                if (getArguments().containsKey("start_arguments")) {
                    Bundle bundle = getArguments().getBundle("start_arguments");
                    if (bundle.containsKey("parentControlId")) {
                        String parentControlId = bundle.getString("parentControlId");
                        formView.setParentControlId(parentControlId);
                    }
                }

                String title = null;
                // Forms opened from an advanced control take that parent's title when a parent id
                // is set; otherwise the form's own control title is used, and the app name covers
                // a blank title.
                if ((actionTo == NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT
                        || actionTo == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW)
                        && StringUtils.isNotBlank(formView.getParentControlId())) {
                    title = config.getControlById(formView.getParentControlId()).getTitle();
                } else {
                    title = formView.getControl().getTitle();
                }

                if (StringUtils.isBlank(title) && config != null) {
                    title = config.getAppName();
                }

                actionBar.setTitle(title);

            }

            // The fragment registers itself for login requests, page changes and menu item updates
            // from the form view.
            formView.setNeedLoginListener(this);
            formView.setChangeTitleListener(this);
            formView.setAppMenuProvider(this);


            // Only the add-or-edit form of an advanced control gets the ADVANCED_LIST_CUSTOM_FORM
            // type, which fillStandardMenuItems uses to offer only Save and Clear.
            formView.setType(actionTo == NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT ?
                    FormView.Type.ADVANCED_LIST_CUSTOM_FORM : FormView.Type.DEFAULT);
            formView.setValue(formValue);

            // On recreation the saved state replaces the behaviour run, so performBehaviour is not
            // called and no refresh, load or default calculation happens.
            if (savedInstanceState != null) {
                Serializable serializable = savedInstanceState.getSerializable(FORM_VIEW_STATE_KEY);
                formView.loadState(serializable);
            } else {
                // A result returned from a child form is handed to the behaviour config together
                // with the action it came from; when the returned arguments are present but have
                // no position, -1 is stored.
                if (getArguments().containsKey("formResult")) {
                    SFormValue formResult = (SFormValue) getArguments().getSerializable("formResult");
                    Bundle resultArguments = getArguments().getBundle("returned_start_arguments");
                    FormResult resultConfig = new FormResult(formResult, actionFrom);
                    if (resultArguments != null) {
                        if (resultArguments.containsKey("table_id")) {
                            resultConfig.tableId = resultArguments.getString("table_id");
                        }
                        if (resultArguments.containsKey("position")) {
                            resultConfig.position = resultArguments.getInt("position");
                        } else {
                            resultConfig.position = -1;
                        }
                    }

                    // The result must be registered before the config is set and performBehaviour
                    // runs, so that the run can process it.
                    formBehaviourConfig.needProcessResult(resultConfig);
                }

                formView.setBehaviourConfig(formBehaviourConfig);
                formView.performBehaviour();

            }
            setHasOptionsMenu(true);

            // Hides the soft keyboard that may still be open from the previous screen.
            Utils.hideKeyboard(getActivity(), formView);

        }
    }

    /**
     * Copies the activity results held by the application and then clears them, so results already
     * handed over are not sent again on the next resume.
     */
    private Collection<SBundle> getActivityResults() {
        Map<Integer, SBundle> map = SnappiiApplication.getInstance().getActivityResultDataMapCopy();
        SnappiiApplication.getInstance().clearActivityResultDataMap();
        return map.values();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Applies the app's typeface to the action bar title before the pending login check below.
        applyHeaderStyle();

        SnappiiApplication app = SnappiiApplication.getInstance();

        // Both flags are compared with Boolean.TRUE so that null counts as false; they are set
        // when a login form was pushed from needLogin and the login succeeded.
        if (Boolean.TRUE.equals(app.getSubmitAfterLogin())) {
            if (Boolean.TRUE.equals(app.getLoginSuccess())) {
                // The flags are cleared before submitting so that a later recreation of this
                // fragment does not submit a second time.
                app.setSubmitAfterLogin(null);
                app.setLoginSuccess(null);
                app.setNeedAppRestart(true);
                this.formView.formSubmit();
            }
        }
    }

    private void applyHeaderStyle() {
        try {
            // Looks up the platform's own action bar title view by its resource name; any failure,
            // such as the view not being found, is caught and logged.
            int actionBarTitle = Resources.getSystem().getIdentifier
                    ("action_bar_title", "id", "android");
            TextView title = (TextView) getActivity().getWindow().findViewById(actionBarTitle);
            title.setTypeface(StylingUtils.getAppTypeFace());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onResume() {
        // Pending activity results are delivered before the views are refreshed, so the refresh
        // already shows them.
        formView.sendActivityResults(getActivityResults());
        formView.refreshViews();
        if (adView != null) {
            adView.resume();
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The placeholder in the inflated layout is replaced by the form view built in onCreate.
        View fragment = inflater.inflate(R.layout.fragment_form_layout, container, false);
        View formViewContainer = fragment.findViewById(R.id.formViewContainer);
        ViewUtils.replaceView(formViewContainer, formView);

        SFormValue value = formView.getValue();
        value.getMode();

        NavigationAction actionTo = (NavigationAction) getArguments().get("action_to");
        // Ads are considered only for forms reached by default navigation or a tab change, not for
        // forms pushed by other actions.
        if (actionTo == NavigationAction.DEFAULT || actionTo == NavigationAction.CHANGE_TAB) {
            showAd(fragment);
        }

        return fragment;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The form's state is saved before the view is destroyed, while its data is still there.
        formView.saveFormState();
        formView.destroy();
        // Stops a still-loading interstitial from showing after this fragment is gone.
        isInterstitialCancelled = true;
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guarded because formView stays null when onCreate found no config.
        if (formView != null) {
            outState.putSerializable(FORM_VIEW_STATE_KEY, formView.getState());
        }
        super.onSaveInstanceState(outState);
    }

    private void showAd(View fragment) {

        SnappiiApplication app = SnappiiApplication.getInstance();

        final Config config = SnappiiApplication.getConfig();
        // No ads are requested at all when the ad-removal purchase has been made.
        if (config != null && !PurchaseHelper.isAdRemovePurchased()) {

            InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();

            // Example: with a random bound of 5 and an application counter of 5 or more, an
            // interstitial is requested and the counter is reset to 0; a bound of 0 or less
            // disables interstitials.
            if (interstitialAdSettings != null && interstitialAdSettings.getRandomBound() > 0) {
                int adBounds = app.getAdBoundsCount();
                if (adBounds >= interstitialAdSettings.getRandomBound()) {
                    final InterstitialAd interstitial = new InterstitialAd(getActivity());
                    interstitial.setAdUnitId(interstitialAdSettings.getAdUnitId());
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The interstitial is shown as soon as it loads unless the fragment
                            // has been destroyed in the meantime.
                            if (!isInterstitialCancelled) {
                                interstitial.show();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Log.e(TAG, "Ad loading error:" + errorCode);
                        }
                    });

                    // The emulator and the listed devices are registered as test devices for this
                    // request.
                    AdRequest.Builder builder = new AdRequest.Builder()
                            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                            .addTestDevice("474E384704FAACC0905B04F4CDE0BB5B")
                            .addTestDevice("78B7A0728DA8E2B322A4AB6C9336EE9A");
                    AdRequest request = builder.build();

                    interstitial.loadAd(request);

                    Log.d(TAG, "Ad show: " + adBounds + " : " + formView.getControl().toString());
                    app.setAdBoundsCount(0);
                }
            }
            // The banner depends on the ad settings of this form's own control, separately from
            // the interstitial counter.
            final AdSettings adSettings = formView.getControl().getAdSettings();
            if (adSettings != null) {
                if (adSettings.isShowFixedBannerAd()) {
                    adView = new AdView(getActivity());
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(adSettings.getAdUnitId());
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            Log.e(TAG, "Ad loading error:" + errorCode);
                        }
                    });

                    LinearLayout layout;
                    // A fixed position of "bottom" uses the bottom container; any other value,
                    // null included, uses the top one.
                    if ("bottom".equals(adSettings.getFixedPosition())) {
                        layout = (LinearLayout) fragment.findViewById(R.id.llAdBottomContainer);
                    } else {
                        layout = (LinearLayout) fragment.findViewById(R.id.llAdTopContainer);
                    }

                    layout.addView(adView);
                    AdRequest request = new AdRequest.Builder()
                            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                            .addTestDevice("474E384704FAACC0905B04F4CDE0BB5B")
                            .build();
                    adView.loadAd(request);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays null while the item is not one of this fragment's own; only then is the item
        // passed to the superclass.
        Boolean b = null;
        if (item.getItemId() == android.R.id.home) {
            formView.goBack(false);
            b = true;
        } else if (item.getGroupId() == 1000) {
            Runnable task = customMenuItemsActions.get(item.getItemId());
            if (task != null) {
                task.run();
            }
            b = true;
        } else if (item.getGroupId() == 100) {
            switch (item.getItemId()) {
                case 101:
                    formView.formSubmit();
                    b = true;
                    break;
                case 102:
                    formView.formClear();
                    formView.resetSavedData();
                    b = true;
                    break;
                case 103:
                    formView.formSave();
                    b = true;
                    break;
                case 104:
                    formView.reset();
                    formView.resetSavedData();
                    b = true;
                    break;
            }
        }

        if (b == null) {
            b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu invalidation, and each fill method first removes its own group, so
        // entries are never duplicated.
        fillStandardMenuItems(menu);
        fillCustomMenuItems(menu);
    }

    private void fillCustomMenuItems(Menu menu) {
        // The action map and group 1000 are cleared together so the generated ids match only the
        // items about to be added.
        customMenuItemsActions.clear();
        // Ids come from a sequence seeded with 1001, staying apart from the standard ids 101 to
        // 104.
        Utils.Sequence seq = new Utils.Sequence(1001);
        menu.removeGroup(1000);
        for (CustomMenuItem customItem : customMenuItems) {
            // An item with no sub-items becomes a plain option; one with sub-items becomes a
            // holder whose children carry the actions, and the holder itself gets no action.
            if (customItem.subMenu.isEmpty()) {
                int newItemId = seq.next();
                createMenuOption(menu, 1000, newItemId, customItem.title, customItem.icon);
                customMenuItemsActions.put(newItemId, customItem.action);
            } else {
                MenuItem item = createMenuSubMenuHolder(menu, 1000, seq.next(), customItem.title, customItem.icon);
                for (CustomMenuItem customSubMenuItem : customItem.subMenu) {
                    int newItemId = seq.next();
                    createMenuOption(item.getSubMenu(), 1000, newItemId, customSubMenuItem.title,
                            customSubMenuItem.icon);
                    customMenuItemsActions.put(newItemId, customSubMenuItem.action);
                }
            }
        }
    }

    private void fillStandardMenuItems(Menu menu) {
        menu.removeGroup(100);

        boolean needSubmit = false;
        boolean needSave = false;
        boolean needClear = false;
        boolean needReset = false;

        // Add-or-edit forms and advanced controls offer only Save and Clear; other controls choose
        // their items by type below.
        if (formView.getType() != FormView.Type.ADVANCED_LIST_CUSTOM_FORM
                && !(formView.getControl() instanceof AdvancedControl)) {
            if (formView.getControl() instanceof UniversalFormControl) {
                UniversalFormControl formButton = (UniversalFormControl) formView.getControl();
                // A calculator form offers only Clear, whatever its other button flags say.
                if (formButton.isCalculator()) {
                    needClear = true;
                } else {
                    if (formButton.isShowSubmitButton()) {
                        // Example: with three pages and submit not on each page, Submit appears
                        // only when currentPage is 2; when the control has no pages it always
                        // appears.
                        needSubmit = formButton.isSubmitButtonOnEachPage() || isOnLastPage();
                    }
                    needClear = formButton.isShowClearButton();
                    needReset = formButton.isShowResetButton();
                }
            } else if (formView.getControl() instanceof TableInput) {
                TableInput tableInput = (TableInput) formView.getControl();
                needSave = true;
                needClear = tableInput.isShowClearButton();
                needReset = tableInput.isShowResetButton();
            } else if (TableSelectionControl.isTableSelectionControl(formView.getControl())) {
                needSave = true;
                needClear = true;
            }
        } else {
            needSave = true;
            needClear = true;
        }

        // Items are added in the order Save, Clear, Submit, Reset, each with a localized title and
        // a built-in fallback.
        if (needSave) {
            createMenuOption(menu, 100, 103, Utils.getLocalString("saveButton", "Save"), null);
        }
        if (needClear) {
            createMenuOption(menu, 100, 102, Utils.getLocalString("clearButton", "Clear"), null);
        }
        if (needSubmit) {
            createMenuOption(menu, 100, 101, Utils.getLocalString("submitButton", "Submit"), null);
        }
        if (needReset) {
            createMenuOption(menu, 100, 104, Utils.getLocalString("resetButton", "Reset"), null);
        }

    }

    private MenuItem createMenuSubMenuHolder(Menu menu, int groupId, int itemId, String text, Drawable icon) {
        // The holder comes from the submenu_holder menu resource, whose item provides the sub-menu
        // that custom children are added to.
        getActivity().getMenuInflater().inflate(R.menu.submenu_holder, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_submenu_holder);

        // A non-blank title is shown next to the item; with a blank title the item is still always
        // shown, as an icon only.
        if (StringUtils.isNotBlank(text)) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setTitle(text);
        } else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (icon != null) {
            menuItem.setIcon(icon);
        }

        return menuItem;
    }

    private MenuItem createMenuOption(Menu menu, int groupId, int itemId, String text,
                                      Drawable icon) {

        // Adds the item to the given group with order 0; the show-as-action rules match those of
        // the sub-menu holder.
        MenuItem menuItem = menu.add(groupId, itemId, 0, text);
        if (StringUtils.isNotBlank(text)) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setTitle(text);
        } else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (icon != null) {
            menuItem.setIcon(icon);
        }

        return menuItem;
    }

    private boolean isOnLastPage() {
        List<List<SnappiiButton>> pages = formView.getControl().getPages();
        // A control without pages counts as being on its last page, so a shown Submit button is
        // not hidden for single-page forms.
        return pages == null || currentPage == pages.size() - 1;
    }

    /**
     * Lets the hosting code save the form's data through the given executor.
     */
    public void saveFormData(Executor executor) {
        formView.saveFormData(executor);
    }

    @Override
    public void needLogin() {
        // The current form data is stored to the database first, so it is still there after the
        // login flow returns.
        formView.storeFormDataToDatabase();

        Config config = SnappiiApplication.getConfig();
        // Without a default login form a login dialog is shown with this fragment as its listener;
        // otherwise the login form is pushed and submitAfterLogin tells onActivityCreated to
        // submit once login succeeds.
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            LoginFragment lognFragment = new LoginFragment();
            lognFragment.setListener(this);
            lognFragment.show(ft, "dialog");
        } else {
            SnappiiApplication.getInstance().setSubmitAfterLogin(true);
            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(value);
        }
    }

    /**
     * Download progress is not used by this screen.
     */
    @Override
    public void downloadStarted() {

    }

    @Override
    public void downloadFinished(boolean success) {

    }

    @Override
    public void pageChanged(int pagePosition) {
        // Stores the page for isOnLastPage and shows that page's title in the action bar.
        currentPage = pagePosition;
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(formView.getPageTitle(pagePosition));
        SnappiiButton control = formView.getControl();
        if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;
            // The menu is rebuilt only when Submit depends on the page, that is, when it is not
            // shown on every page.
            if (!formControl.isSubmitButtonOnEachPage()) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onLogin(UserLoginInfo userLoginInfo) {
        // We need restart application and update user form
        SnappiiApplication.getInstance().setNeedAppRestart(true);
        formView.formSubmit();
    }

    @Override
    public void onSignup(UserLoginInfo userLoginInfo) {
        // We need restart application and update user form
        SnappiiApplication.getInstance().setNeedAppRestart(true);
        formView.formSubmit();
    }

    public void goBack() {
        // Does nothing when no form view was built.
        if (formView != null) {
            formView.goBack(false);
        }
    }

    @Override
    public void addCustomMenuItems(List<CustomMenuItem> items) {
        // Items are appended, so repeated calls add to the list; invalidating the menu makes
        // onPrepareOptionsMenu turn them into entries.
        customMenuItems.addAll(items);
        getActivity().invalidateOptionsMenu();

    }

    @Override
    public void clearAllCustomMenuItems() {
        // The menu is invalidated only when items are actually removed, avoiding needless
        // rebuilds.
        if (!customMenuItems.isEmpty()) {
            customMenuItems.clear();
            getActivity().invalidateOptionsMenu();
        }
    }
}
