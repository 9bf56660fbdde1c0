/*
 * Hosts the main tabbed screen of a configured app: it loads localization, then a config (from the
 * server in preview mode, otherwise from encrypted assets or stored preferences), loads fonts, and
 * builds bottom tabs whose visibility depends on formulas and the user type. At startup, startApp
 * runs the localization callback, then downloadApp, onConfigLoaded, a font-loading task and
 * finally onFontsLoaded, which renders the tabs, dismisses the loading dialog and asks the server
 * whether a newer config exists. Tab navigation is handed to the application's form manager, which
 * renderApp fills and onTabChanged updates. Restarts (refresh, applying a new config) launch this
 * activity again and finish the current one, while saved instance state brings back the app
 * identifiers and the last tab through the nested State class.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.broadcastreceiver.SnappiiActionBroadcastReceiver;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.common.UserActivitySender;
import com.obvarel.usa_shopping_global_shipping.config.Application;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.UserTypeSettings;
import com.obvarel.usa_shopping_global_shipping.config.controls.MoreTabControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.PoweredByControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.formulas.FormulasEngine;
import com.obvarel.usa_shopping_global_shipping.iap.IabResult;
import com.obvarel.usa_shopping_global_shipping.iap.InterstitialAdSettings;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseConfig;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseHelper;
import com.obvarel.usa_shopping_global_shipping.iap.PurchasesInfo;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasSerializableState;
import com.obvarel.usa_shopping_global_shipping.interfaces.LoginSignupListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.settings.SettingsActivity;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.FormFragment;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LoginFragment;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.STabActionFactory;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.RatePopupReminder;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBundle;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SignUpPopupReminder;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SplashScreenDialog;
import com.obvarel.usa_shopping_global_shipping.utils.Encryptor;
import com.obvarel.usa_shopping_global_shipping.utils.FacebookUtils;
import com.obvarel.usa_shopping_global_shipping.utils.GetLocalizationTask;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Main Activity for applications.
 */

public class TabBottomAppActivity extends Activity implements TabHost.OnTabChangeListener, HasSerializableState {
    /**
     * Set up in onCreate before any tab is added; renderApp clears and refills it on every render.
     */
    protected TabHost tabHost;
    private Integer appId;
    private String appName;
    private String appVersion;
    private String appVersionMinor;
    private String itunesVersion;
    /**
     * True only when the launching intent's "isFinished" extra is the string "true"; it is passed
     * to the server config requests.
     */
    private boolean isFinished;
    /**
     * Tag (control id) of the tab last released by touch; a second release on the same tag resets
     * the current form instead of just switching.
     */
    private String prevTabId;

    /**
     * Stays true until the first onFontsLoaded finishes, and only then is the server asked for a
     * newer config; it is also carried through saved state.
     */
    boolean firstStart = true;

    /**
     * Set by onTabChanged(String); renderApp reads it to select the same tab again after
     * rebuilding, and updateMenu uses it to decide on the login item.
     */
    private String currentTab;
    private PreferencesDelegate preferencesDelegate;
    private NewSnappiiRequestor requestor;
    private PurchaseHelper purchaseHelper;
    private Config config;
    /**
     * The loading dialog created by showLoadingDialog (spinner or splash screen); destroyDialog
     * dismisses it once rendering is done or the activity is destroyed.
     */
    private Dialog dialog;
    private static final String TAG = TabBottomAppActivity.class.getName();
    /**
     * Bundle key under which getState's State object is saved and read back by onCreate.
     */
    private static final String STATE_KEY = TabBottomAppActivity.class.getSimpleName() + "_state";
    /**
     * Set to false while a restored activity re-renders, so selecting the tab again does not
     * report a click or change the form manager's tab.
     */
    private boolean notifyTabChanged = true;

    private SnappiiActionBroadcastReceiver broadcastReceiver;

    /**
     * Registered in onResume and unregistered in onPause, so connectivity toasts only appear while
     * the activity is in the foreground.
     */
    private ConnectionReceiver connectionReceiver;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + savedInstanceState);
        // Without a config (the process was recreated) the saved form fragments cannot be built;
        // they are not restored, and the app restarts from the splash screen below.
        super.onCreate(SnappiiApplication.getConfig() == null ? null : savedInstanceState);

        setContentView(R.layout.baseappactivity);
        // TabHost.setup must run before addTab, which renderApp calls later on both startup paths.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        tabHost.setup();

        // Init data
        preferencesDelegate = PreferencesDelegate.getInstance();
        // Owned by this activity and released in onDestroy; startup and the config checks in
        // onFontsLoaded use it.
        requestor = new NewSnappiiRequestor(this);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Created before either branch because the restored branch writes its wasOffline flag, and
        // onResume and onSaveInstanceState use it.
        connectionReceiver = new ConnectionReceiver();

        // A null bundle means a fresh start that loads everything; otherwise the activity is being
        // recreated and renders from the config already held by the application.
        if (savedInstanceState == null) {
            try {
                // Failures are logged and not rethrown, so the activity stays open even if startup
                // throws before any dialog appears.
                startApp();
            } catch (Exception exc) {
                Log.e(TAG, "App activity: " + "AppVersion=" + appVersion + ";" + " AppName=" + appName,
                        exc);
            }
        } else {
            // The flag must be off before renderApp, because adding tabs and re-selecting the
            // saved one fire onTabChanged.
            notifyTabChanged = false;
            loadState(savedInstanceState.getSerializable(STATE_KEY));

            // The config lives in the application object; if the process was killed it is gone,
            // and the branch below relaunches the splash screen and finishes this activity.
            config = SnappiiApplication.getConfig();

            if (config == null) {
                Log.d(TAG, "Config is null. Goodbye");

                Intent restartIntent = new Intent(this, SplashScreen.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(restartIntent);
                finish();
                return;
            }

            // True keeps the form manager's existing tab stacks, so the user returns to the same
            // forms.
            renderApp(true);
            notifyTabChanged = true;
            // Restores the offline flag so a reconnection after recreation still shows the
            // "Connected" toast.
            connectionReceiver.wasOffline = savedInstanceState.getBoolean("was_offline", false);
        }

        // Listens for local app actions on the SNAPPII_ACTION intent; refresh and the
        // back-to-app-list item unregister it before finishing.
        broadcastReceiver = new SnappiiActionBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("com.obvarel.usa_shopping_global_shipping.SNAPPII_ACTION"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flags are set elsewhere (for example by settings screens); if either one is set the
        // data cache is dropped and the activity restarts through refresh.
        boolean userChanged = PreferencesListener.getInstance().isUserChanged();
        boolean locationChanged = PreferencesListener.getInstance().isLocationChanged();
        boolean needRefresh = userChanged | locationChanged;

        // Clearing both flags before refresh keeps the restarted activity from refreshing again
        // for the same change.
        PreferencesListener.getInstance().setUserChanged(false);
        PreferencesListener.getInstance().setLocationChanged(false);

        if (needRefresh) {
            DataSourceManager.getInstance().clearCache();
            refresh();
        }

        // Points the form manager at this instance, which matters after refresh or recreation
        // creates a new activity.
        SnappiiApplication.getFormManager().setActivity(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, filter);
    }

    public void renderApp() {
        renderApp(false);
    }

    /**
     * Rebuilds every tab from config for the current user. With fromRestoredState false, the form
     * manager's tabs are reset, losing their form stacks. With true, existing stacks are kept and
     * only missing tabs are added. Needs config to be non-null.
     */
    public void renderApp(boolean fromRestoredState) {
        PreferencesListener.getInstance().init();

        // re-render application
        LoginUtils.getUserLoginInfo(this);
        // Starts as anonymous and takes the logged-in user's type only when it differs, so later
        // checks always have a type to match against.
        String userType = UserTypeSettings.USER_TYPE_ANONYMOUS;
        if (!UserTypeSettings.USER_TYPE_ANONYMOUS.equals(SnappiiApplication.getInstance().getUserInfo()
                .getUserType())) {
            userType = SnappiiApplication.getInstance().getUserInfo().getUserType();
        }

        try {
            // Only logs device and screen details; any failure here is logged and rendering goes
            // on.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            Log.i(TAG, "Device: " + Build.MODEL + ", OS Version: " + Build.VERSION.RELEASE + ", Uid: "
                    + app.uid + ", screenW: " + config.getScreenWidth() + ", screenH: " + config.getScreenHeight());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Removes the old indicators so a second render does not duplicate tabs.
        tabHost.clearAllTabs();

        List<SnappiiButton> allTabs = config.getTabs();

        final String finalUserType = userType;
        List<SnappiiButton> availableTabs = new ArrayList<SnappiiButton>();
        // calculate visibility by rules
        Map<String, Boolean> visibilityByFormula = getTabsVisibleByFormula(allTabs);

        // A formula result, when there is one, decides visibility on its own. Otherwise
        // PoweredByControl tabs are always shown, and other tabs need non-null allowed user types
        // that accept the current type; a null setting hides the tab.
        for (SnappiiButton tab : allTabs) {
            String tabId = tab.getControlId();
            boolean isAvailable;

            if (visibilityByFormula.containsKey(tabId)) {
                isAvailable = visibilityByFormula.get(tabId);
            } else {
                UserTypeSettings allowedUserTypes = tab.getAllowedUserTypes();

                isAvailable = ((tab instanceof PoweredByControl)
                        || (allowedUserTypes != null && allowedUserTypes.isTypeAllowed(finalUserType)));
            }

            if (isAvailable) {
                availableTabs.add(tab);
            }
        }

        // Only a fresh render clears the form manager; a restored one must keep the saved stacks.
        if (!fromRestoredState) {
            SnappiiApplication.getFormManager().resetTabs();
        }

        // The containsTab check prevents adding a tab twice when the manager already holds it
        // after a restore.
        for (SnappiiButton tab : availableTabs) {
            if (!SnappiiApplication.getFormManager().containsTab(tab.getControlId())) {
                SnappiiApplication.getFormManager().addTab(tab);
            }
        }

        // Read before any addTab, because adding the first tab makes TabHost select it and call
        // onTabChanged, which overwrites currentTab.
        String selectedTab = currentTab;

        int tabCount = availableTabs.size();

        // The bar holds at most five indicators. With 7 available tabs, indices 4, 5 and 6 go into
        // the More control, leaving four tabs plus More. With exactly 5, nothing moves.
        if (tabCount > 5) {
            // add more tab if tabcount more than 5 tabs
            SnappiiButton showMoreTab = config.getControlById(Config.ADDITIONAL_CONTROL_MORE_TAB_BUTTON);
            MoreTabControl moreTabControl = (MoreTabControl) config
                    .getControlById(Config.ADDITIONAL_CONTROL_MORE_TAB_CONTROL);
            List<SnappiiButton> tabOnMoreTab = new ArrayList<SnappiiButton>();

            for (int tabIndex = 4; tabIndex < tabCount; tabIndex++) {
                tabOnMoreTab.add(availableTabs.get(tabIndex));
                // Registers each moved tab in the config's control map so it can still be found by
                // id from inside the More control.
                config.addControlToControlMap(availableTabs.get(tabIndex));
            }

            moreTabControl.setControls(tabOnMoreTab);
            // Removes the moved tabs from the visible list before the More button is appended in
            // their place.
            availableTabs.removeAll(tabOnMoreTab);

            showMoreTab.setControl(moreTabControl);
            availableTabs.add(showMoreTab);

            // On a restored render the form manager was not reset, so the More tab is not added to
            // it again.
            if (!fromRestoredState) {
                SnappiiApplication.getFormManager().addTab(showMoreTab);
            }
        }
        // A tab whose spec fails is logged and skipped, and the remaining tabs are still added.
        for (SnappiiButton tab : availableTabs) {
            try {
                TabHost.TabSpec spec = makeNewTabSpec(tab);
                tabHost.addTab(spec);
            } catch (Exception exc) {
                Log.e(TAG, "On render tab: " + tab.getName() + ", " + tab.getName(), exc);
            }
        }

        TabWidget tabWidget = tabHost.getTabWidget();
        Iterator<SnappiiButton> listIterator = availableTabs.iterator();
        // Widget child i is paired with availableTabs entry i, and its tag is set to the control
        // id that the touch listener compares and hands on.
        for (int childIndex = 0; childIndex < tabWidget.getChildCount(); childIndex++) {
            View v = tabWidget.getChildAt(childIndex);
            SnappiiButton tab = availableTabs.get(childIndex);
            v.setTag(tab.getControlId());

            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger-up event counts. A release on the tab already recorded in
                    // prevTabId hides the keyboard and resets that tab's current form; every
                    // release then runs the tab's action. Returning false lets TabHost still
                    // handle the click.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (v.getTag().equals(prevTabId)) {
                            hideKeyboard(TabBottomAppActivity.this.getCurrentFocus());
                            SnappiiApplication.getFormManager().resetCurrentForm();
                        }
                        prevTabId = v.getTag().toString();
                        onTabChanged(v);
                    }

                    return false;
                }
            });
        }

        // With no prior touch, the first indicator counts as the previous tab, so the first
        // release on it resets its form.
        if (StringUtils.isEmpty(prevTabId)) {
            prevTabId = tabWidget.getChildAt(0).getTag().toString();
        }
        // Remember last selected tab
        if (StringUtils.isNotEmpty(selectedTab)) {
            // Selects the remembered tab again; an unknown tag leaves the first tab selected.
            tabHost.setCurrentTabByTag(selectedTab);
        }

        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.baseAppActId);
        // The layout background follows the config colour, which saveColorSetting also stores.
        baseLayout.setBackgroundColor(config.getBackgroundColor().toColor());

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null)
            actionBar.show();

        // Clears the change flags after rendering, dropping cached data if either flag was set
        // since the last check.
        boolean userChanged = PreferencesListener.getInstance().isUserChanged();
        boolean locationChanged = PreferencesListener.getInstance().isLocationChanged();
        PreferencesListener.getInstance().setUserChanged(false);
        PreferencesListener.getInstance().setLocationChanged(false);
        if (userChanged || locationChanged) {
            DataSourceManager.getInstance().clearCache();
        }
    }

    /**
     * Builds a TabsVisibilityManager over the tabs and gathers each result it reports through its
     * listener into a map keyed by control id. Tabs it never reports stay out of the map, and
     * renderApp then falls back to user-type rules for them.
     */
    private HashMap<String, Boolean> getTabsVisibleByFormula(List<SnappiiButton> tabs) {
        final HashMap<String, Boolean> result = new HashMap<String, Boolean>();
        TabsVisibilityManager tabsVisibilityManager = new TabsVisibilityManager(tabs);
        tabsVisibilityManager.setListener(new TabsVisibilityManager.Listener() {
            @Override
            public void showRecalculated(String controlId, boolean isVisible) {
                result.put(controlId, isVisible);
            }
        });
        // The manager is enabled before recalculateAll so the listener receives the results, which
        // must all arrive before this method returns the map.
        tabsVisibilityManager.setEnabled(true);
        tabsVisibilityManager.recalculateAll();

        return result;
    }

    /**
     * Builds one tab: its tag is the control id, and every tab shows the same shared tab-content
     * view, because the form manager swaps fragments into it rather than TabHost switching views.
     */
    private TabHost.TabSpec makeNewTabSpec(SnappiiButton tab) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tab.getControlId());
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(android.R.id.tabcontent);
            }
        });
        // Inflated with the tab widget as parent for layout params but not attached; setIndicator
        // attaches it.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_item, tabHost.getTabWidget(), false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.tv_title);

        // Decodes twice. The first pass turns entities into markup and the second renders that
        // markup: "&lt;b&gt;Home&lt;/b&gt;" becomes "<b>Home</b>" and then a bold "Home".
        Spanned text = Html.fromHtml(tab.getName());
        title.setText(Html.fromHtml(text.toString()));
        title.setTypeface(StylingUtils.getTypeFaceOneOf(tab.getCustomFontName()));

        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.iv_icon);
        DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager();
        // The icon is fetched from the tab's image URL off the UI thread and set into the view
        // later, sized by the frame built from the view's current dimensions.
        dm.fetchDrawableOnThread(tab.getImageUrl(), icon, new SnappiiFrame(icon.getWidth(), icon.getHeight()));

        spec.setIndicator(tabIndicator);

        return spec;
    }

    /**
     * A null view (nothing focused) does nothing; otherwise the keyboard is hidden and focus
     * cleared so no field keeps it after a tab switch.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the identifiers and tab state next to the framework state, and onCreate reads
        // them back with the offline flag.
        outState.putSerializable(STATE_KEY, getState());
        outState.putBoolean("was_offline", connectionReceiver.wasOffline);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops location updates, dismisses the loading dialog and releases the requestor before
        // the framework destroys the activity.
        SnappiiApplication.getInstance().setLocationUpdateEnabled(false);
        destroyDialog();
        requestor.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the fragment tagged "mainFragment" only when checkActivity allows it;
        // checkActivity may itself finish the activity or go to the app list.
        int itemsInCurrentTabStack = SnappiiApplication.getFormManager().getCurrentTabSize();
        if (checkActivity(itemsInCurrentTabStack)) {
            FormFragment fragment = (FormFragment) getFragmentManager().findFragmentByTag("mainFragment");
            fragment.goBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The preview menu wins whenever preview mode is on. Otherwise the main menu is shown only
        // once a config is loaded, so before that the menu stays empty.
        Config config = SnappiiApplication.getConfig();

        if (SnappiiApplication.getInstance().isPreview()) {
            inflater.inflate(R.menu.preview_menu, menu);
            updateMenu(menu);
        } else if (config != null) {
            inflater.inflate(R.menu.main_menu, menu);
            updateMenu(menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.settings:
                try {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                } catch (Exception exc) {
                    Log.e(TAG, "Open settings dialog error", exc);
                }
                break;

            case R.id.logout:
                // After logout the tabs are rebuilt so visibility matches the anonymous user, and
                // the menu is rebuilt to swap login and logout.
                LoginUtils.logout(false, this);
                renderApp();
                invalidateOptionsMenu();
                break;

            case R.id.login:
                // A configured login form is pushed as a normal form. Without one, a LoginFragment
                // dialog is shown, whose login or signup callback re-renders tabs and menu for the
                // new user.
                if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                    SFormValue value = new SFormValue(config.getDefaultLoginFormId());
                    SnappiiApplication.getFormManager().pushForm(value);
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setListener(new LoginSignupListener() {

                        public void onSignup(UserLoginInfo userInfo) {
                            TabBottomAppActivity.this.renderApp();
                            TabBottomAppActivity.this.invalidateOptionsMenu();
                        }

                        public void onLogin(UserLoginInfo userInfo) {
                            TabBottomAppActivity.this.renderApp();
                            TabBottomAppActivity.this.invalidateOptionsMenu();
                        }
                    });
                    loginFragment.show(ft, "user_info_fragment");
                }
                break;

            case R.id.bug_report:
                // Takes a screenshot, attaches the app's database id and sends a silent report
                // with no exception; any failure is only logged.
                try {
                    View baseLayout = findViewById(R.id.baseAppActId);
                    View rootView = baseLayout.getRootView();
                    ViewUtils.makeScreenShot(rootView);
                    ACRA.getErrorReporter().putCustomData("AppId",
                            String.valueOf(SnappiiApplication.getConfig().getAppDbId()));
                    ACRA.getErrorReporter().handleSilentException(null);
                } catch (Exception exc) {
                    Log.e(TAG, "On bug report", exc);
                }

                break;
            case R.id.screenshot:
                try {
                    View baseLayout = findViewById(R.id.baseAppActId);
                    View rootView = baseLayout.getRootView();
                    // The screenshot file is shared as a JPEG through the system chooser, using a
                    // file URI.
                    File screenshot = ViewUtils.makeScreenShot(rootView);

                    // create new Intent
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg"); // MIME type
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot)); // add image
                    // Start the chooser Activity

                    startActivity(Intent.createChooser(intent, "Share Screenshot"));
                } catch (Exception exc) {
                    Log.e(TAG, "On screenshot share", exc);
                }
                break;

            case R.id.clear_cache:
                // remove files from cache dir (offline videos, etc.)

                SnappiiApplication.getInstance().getFileManager().clearCacheDirectory();
                DataSourceManager.getInstance().clearCache();
                ImageLoader.getInstance().clearDiscCache();
                ImageLoader.getInstance().clearMemoryCache();
                FormulasEngine.clearCache();

                Toast.makeText(this, "Cache was cleared", Toast.LENGTH_LONG).show();
                break;

            case R.id.backtoapp:
                // The receiver is removed before this activity finishes, so no action arrives at
                // an activity that is closing.
                if (broadcastReceiver != null) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
                }
                showAppsList();
                break;
            case R.id.btnRefresh:
                refresh();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Show list of user's favorites applications
     */
    private void showAppsList() {
        SnappiiApplication.getInstance().getFileManager().clearCacheDirectory();
        Intent intentPreview = new Intent();
        intentPreview.setClass(this, SnappiiNativeActivity.class);
        startActivity(intentPreview);
        SnappiiApplication.setConfig(null);
        finish();
    }

    /**
     * Reload current application config into Wrapper
     */
    public void refresh() {
        try {
            if (broadcastReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            }
            Intent appIntent = new Intent(this, TabBottomAppActivity.class);
            // Bundle parameters to next activity..
            Bundle extras = new Bundle();
            extras.putInt("appid", config.getAppDbId());
            extras.putString("appname", config.getAppName());
            extras.putString("isFinished", "false");
            extras.putString("appversion", config.getAppVersion());
            extras.putString("itunesversion", "1.0.0");

            appIntent.putExtras(extras);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(appIntent);
            finish();

        } catch (Exception exc) {
            Log.e(TAG, "On show favorites", exc);
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data
     * from it. The resultCode will be RESULT_CANCELED if the activity
     * explicitly returned that, didn't return any result, or crashed during its
     * operation.
     * <p/>
     * <p/>
     * You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p/>
     * <p/>
     * This method is never invoked if your activity sets noHistory to true in
     * the manifest.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who
     *                    this result came from.
     * @param resultCode  The integer result code returned by the child
     *                    activity through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A request code registered with the application gets its result and data stored on
            // its SBundle. Otherwise 1488 is handled as a PayPal result, 5080 goes to the purchase
            // helper when one exists, and anything else goes to the framework.
            SBundle bundleForActivity = SnappiiApplication.getInstance().getDataByActivityRequestCode(requestCode);
            if (bundleForActivity != null) {
                bundleForActivity.setResultCode(resultCode);
                bundleForActivity.setData(data);
            } else if (requestCode == 1488) { // PayPal
                String label = "";
                switch (resultCode) {
                    // A successful payment empties the shopping cart before the success message; a
                    // cancelled one only shows a message. Other codes show nothing, because the
                    // label stays blank.
                    case Activity.RESULT_OK:
                        SnappiiApplication.getInstance().setShoppingCart(new ArrayList<>());
                        label = Utils.getLocalString("paypalOrderSuccessMessage");
                        break;

                    case Activity.RESULT_CANCELED:
                        label = Utils.getLocalString("paypalOrderCancelledTitle");
                        break;

                    default:
                        break;
                }

                if (StringUtils.isNotBlank(label)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(label).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                boolean handledByPurchase = false;
                // in-app purchase flow
                if (purchaseHelper != null && requestCode == 5080) {
                    handledByPurchase = purchaseHelper.handleActivityResult(requestCode, resultCode, data);
                }

                if (!handledByPurchase) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "OnActivityResult base activity", exc);
        }

    }

    /**
     * Sets localized titles on whichever items the inflated menu has, then sets visibility.
     * Settings shows only on the first tab when the config allows it. Login and logout show only
     * on the first tab, at that tab's first form, when configured, and only one of them, chosen by
     * whether a user is logged in.
     */
    private void updateMenu(Menu menu) {
        MenuItem loginItem = menu.findItem(R.id.login);
        if (loginItem != null) {
            loginItem.setTitle(Utils.getLocalString("loginButton", "Login"));
        }
        MenuItem logoutItem = menu.findItem(R.id.logout);
        if (logoutItem != null) {
            logoutItem.setTitle(Utils.getLocalString("logoutButton", "Logout"));
        }

        MenuItem settingsItem = menu.findItem(R.id.settings);
        if (settingsItem != null) {
            settingsItem.setTitle(Utils.getLocalString("settingsButton", "Settings"));
        }

        MenuItem cacheItem = menu.findItem(R.id.clear_cache);
        if (cacheItem != null) {
            cacheItem.setTitle(Utils.getLocalString("clearCacheButton", "Clear Cache"));
        }

        MenuItem backItem = menu.findItem(R.id.backtoapp);
        if (backItem != null) {
            backItem.setTitle(Utils.getLocalString("backToSnappiiButton", "Back to App list"));
        }

        MenuItem bugItem = menu.findItem(R.id.bug_report);
        if (bugItem != null) {
            bugItem.setTitle(Utils.getLocalString("bugReportButton", "Bug Report"));
        }

        MenuItem screenshotItem = menu.findItem(R.id.screenshot);
        if (screenshotItem != null) {
            screenshotItem.setTitle(Utils.getLocalString("screenshotButton", "Screenshot"));
        }

        // manage settings button show/hide according to config
        boolean isFirstTab = (tabHost.getCurrentTab() == 0);
        boolean showSettingsOnFirstTab = config != null && config.isShowSettingsButtonOnFirstTab();
        boolean showSettings = isFirstTab && showSettingsOnFirstTab;
        settingsItem.setVisible(showSettings);

        // manage login/logout button show/hide according to config
        boolean showLoginOnFirstTab = config != null && config.isShowLoginButtonOnFirstTab();
        boolean showLogin = (isFirstTab && showLoginOnFirstTab && SnappiiApplication.getFormManager()
                .isFirstFormForTab(currentTab));
        // An anonymous user is the shared EMPTY_USER object, so identity and not equality decides
        // whether someone is logged in.
        boolean isUserLoggedIn = SnappiiApplication.getInstance().getUserInfo() != SnappiiApplication.EMPTY_USER;
        loginItem.setVisible(showLogin && !isUserLoggedIn);
        logoutItem.setVisible(showLogin && isUserLoggedIn);
    }

    /**
     * Set by the first back press in preview mode and cleared two seconds later by a posted
     * runnable.
     */
    private boolean doubleBackToExitPressedOnce;

    /**
     * The first call shows a hint and opens a two-second window; a second call inside that window
     * goes to the app list. A call after the reset starts the window over.
     */
    private void exitToAppList() {

        if (doubleBackToExitPressedOnce) {
            showAppsList();
        } else {

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Decides whether back should go to the fragment. "Close the app": 0 items gives false, 1
     * gives true and also finishes (or exits to the app list in preview), more than 1 gives true.
     * "None": true only above 1. Any other setting gives true.
     */
    private boolean checkActivity(int stackSize) {
        boolean result = true;
        String backButtonFunction = SnappiiApplication.getConfig().getBackButtonFunction();
        if ("Close the app".equals(backButtonFunction)) {
            result = stackSize >= 1;

            if (stackSize == 1) {
                // Clears the reload flag so the next launch after closing checks the server for a
                // newer config again.
                SnappiiApplication.getInstance().setReloadAfterConfigApply(false);

                boolean isPreview = SnappiiApplication.getInstance().isPreview();
                if (isPreview) {
                    exitToAppList();
                } else {
                    finish();
                }
            }
        } else if ("None".equals(backButtonFunction)) {
            result = stackSize > 1;
        }
        return result;
    }

    private void destroyDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The serializable snapshot saved under STATE_KEY; its fields mirror the activity fields of
     * the same names.
     */
    public static class State implements Serializable {
        Integer appId;
        String appName;
        String appVersion;
        String appVersionMinor;
        String itunesVersion;
        boolean isFinished;
        boolean firstStart;
        String prevTabId;
        String currentTab;
    }

    @Override
    public Serializable getState() {
        State state = new State();

        state.appId = this.appId;
        state.appName = this.appName;
        state.appVersion = this.appVersion;
        state.appVersionMinor = this.appVersionMinor;
        state.itunesVersion = this.itunesVersion;
        state.isFinished = this.isFinished;
        state.firstStart = this.firstStart;
        state.prevTabId = this.prevTabId;
        // The saved currentTab is taken from prevTabId, the last tab released by touch, and
        // renderApp re-selects it after restoration.
        state.currentTab = this.prevTabId;

        return state;
    }

    @Override
    public void loadState(Serializable state) {
        // Anything that is not a State, null included, leaves the fields unchanged.
        if (state instanceof State) {
            State typedState = (State) state;

            this.appId = typedState.appId;
            this.appName = typedState.appName;
            this.appVersion = typedState.appVersion;
            this.appVersionMinor = typedState.appVersionMinor;
            this.itunesVersion = typedState.itunesVersion;

            this.isFinished = typedState.isFinished;
            this.firstStart = typedState.firstStart;
            this.prevTabId = typedState.prevTabId;

            this.currentTab = typedState.currentTab;
        }
    }

    public void startApp() {
        startApp(false);
    }

    /**
     * Resets cart and app data, then loads localization; the callback fills the app identifiers
     * and calls downloadApp. isRestart chooses the spinner over the splash screen and is passed to
     * the localization task.
     */
    public void startApp(boolean isRestart) {
        Log.i(TAG, "Start APP");

        showLoadingDialog(isRestart);

        final SnappiiApplication globalVar = SnappiiApplication.getInstance();
        globalVar.setShoppingCartExist(false);
        globalVar.clearAppData();

        GetLocalizationTask.Callback callback = new GetLocalizationTask.Callback() {
            public void localizationLoaded(Map localization) {
                // A null map means loading failed, and the error dialog offers only a return to
                // the app list.
                if (localization == null) {
                    errorDialog(new Exception("Loading error"));
                } else {
                    globalVar.setLocalizationStrings(localization);
                    Log.i(TAG, "Localization loaded");

                    // save application from intent
                    Application app = globalVar.getCurrentApp();

                    Bundle extras = TabBottomAppActivity.this.getIntent().getExtras();
                    // no current app: take the app data from the intent extras
                    if (app == null) {
                        appId = extras.getInt("appid");
                        appName = extras.getString("appname");
                        appVersion = extras.getString("appversion");
                        itunesVersion = extras.getString("itunesversion");

                    } else {
                        appId = app.getId();
                        appName = app.getName();
                        appVersion = app.getVersion();
                        itunesVersion = "1.0.0";
                    }
                    isFinished = "true".equals(extras.getString("isFinished"));

                    // Keeps the third dot-separated part: "3.1.7" gives "7", while a version with
                    // no dot is used whole.
                    appVersionMinor = appVersion;
                    if (appVersion.indexOf(".") > 0) {
                        appVersionMinor = appVersion.split("\\.")[2];
                    }

                    // Tags later crash reports with the app's identity.
                    ACRA.getErrorReporter().putCustomData("AppId", appId.toString());
                    ACRA.getErrorReporter().putCustomData("AppName", appName);
                    ACRA.getErrorReporter().putCustomData("AppVersion", appVersion);

                    downloadApp();
                }
            }
        };

        Log.i(TAG, "Start localization loading");
        new GetLocalizationTask(this, SnappiiApplication.getInstance().isPreview(), isRestart, callback, requestor)
                .execute();
    }

    /*
     * Changes tab
     */
    public void onTabChanged(String tabId) {
        hideKeyboard(getCurrentFocus());

        if (notifyTabChanged) {
            UserActivitySender.sendActivity("ClickedTabNative", tabId);
            SnappiiApplication.getFormManager().changeTab(tabId);
        }

        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();

        InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
        if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnTabs()) {
            // Onwards from the -1 set in onConfigLoaded, the first tab selection brings the count
            // to 0 and each later switch adds one.
            int adBoundsCount = snappiiApplication.getAdBoundsCount();
            adBoundsCount++;
            snappiiApplication.setAdBoundsCount(adBoundsCount);
        }

        currentTab = tabId;
        invalidateOptionsMenu();
    }

    /**
     * Collects the configured subscription ids and ad-removal product id and queries their
     * purchase state. The result is stored on the application and passed to the handler if one is
     * given. With no purchase config nothing is queried and the handler is never called;
     * purchaseHelper must already exist.
     */
    public void updatePurchaseInfo(final BaseAsyncHandler<PurchasesInfo> handler) {
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        List<String> products = new ArrayList<String>();
        List<String> subscriptions = new ArrayList<String>();

        if (purchaseConfig != null) {
            String monthlySubscription = purchaseConfig.getMonthlySubscription();
            if (StringUtils.isNotBlank(monthlySubscription)) {
                subscriptions.add(monthlySubscription);
            }
            String yearlySubscription = purchaseConfig.getYearlySubscription();
            if (StringUtils.isNotBlank(yearlySubscription)) {
                subscriptions.add(yearlySubscription);
            }

            String adRemovalProductId = purchaseConfig.getAdRemovalProductId();
            if (StringUtils.isNotEmpty(adRemovalProductId)) {
                products.add(adRemovalProductId);
            }

            purchaseHelper.queryPurchasedAsync(products, subscriptions, new PurchaseHelper.QueryInventoryFinishedListener() {

                public void onQueryInventoryFinished(IabResult result, PurchasesInfo inv) {
                    Log.d(TAG, result.toString());

                    SnappiiApplication.getInstance().setPurchasesInfo(inv);

                    if (handler != null) {
                        handler.onSuccess(inv);
                    }
                }
            });
        }
    }

    public void hideKeyboard() {
        hideKeyboard(getCurrentFocus());
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    public void setPurchaseHelper(PurchaseHelper purchaseHelper) {
        this.purchaseHelper = purchaseHelper;
    }

    /**
     * Preview mode or a restart shows a plain spinner with a localized label; a normal launch
     * shows the splash screen dialog. Either one is kept in the dialog field until destroyDialog
     * dismisses it.
     */
    private void showLoadingDialog(boolean isRestart) {
        boolean isPreview = SnappiiApplication.getInstance().isPreview();

        dialog = (isPreview || isRestart) ? ProgressDialog.show(this, "", Utils.getLocalString("loadingLabel",
                "Loading..."), true) : new SplashScreenDialog(this);
        dialog.show();
    }

    /**
     * Saves the config's background and foreground colours in the "colortheme" preferences for use
     * outside this activity.
     */
    private void saveColorSetting(Config config) {
        SharedPreferences settings = PreferencesDelegate.getSharedPreferences("colortheme");
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("background", config.getBackgroundColor().toColor());
        editor.putInt("foreground", config.getForegroundColor().toColor());
        editor.commit();
    }

    /**
     * Preview fetches the config from the server. Otherwise the assets config and the stored one
     * are compared by version (-1 meaning missing or unparseable), and the newer one is used and,
     * if it came from assets, stored. When both are missing the template config is fetched. Any
     * exception shows the error dialog.
     */
    private void downloadApp() {
        try {
            final boolean isPreview = SnappiiApplication.getInstance().isPreview();
            if (isPreview) {
                requestor.getAppConfigExt(appId, appVersionMinor, itunesVersion, isPreview, isFinished,
                        new BaseAsyncHandler<Config>() {
                    public void onSuccess(Config result) {
                        onConfigLoaded(result);
                    }

                    public void onError(Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        errorDialog(e);
                    }
                });
            } else {
                final SharedPreferences settings = PreferencesDelegate.getSharedPreferences("appconfig");
                String configJsonFromAssets = Encryptor.DecryptConfig(getAssets());

                Config configFromAssets = null;
                int assetsConfigVersion = -1;

                try {
                    configFromAssets = Config.parse(this, configJsonFromAssets, 1);
                    assetsConfigVersion = Integer.parseInt(configFromAssets.getAppVersion());
                } catch (Exception e) {
                    Log.e(TAG, "Parsing from assets", e);
                }

                final int settingsConfigVersion = settings.getInt("configVersion", -1);

                // Neither source has a config, so the template config is requested; on success it
                // is rendered and then stored with its version.
                if (assetsConfigVersion == -1 && settingsConfigVersion == -1) {
                    // First start
                    requestor.getAppConfigExt(this.getResources().getInteger(R.integer.app_template), "1", "1.0.0",
                            false, false, new BaseAsyncHandler<Config>() {
                                public void onSuccess(Config result) {
                                    onConfigLoaded(result);

                                    try {
                                        // onConfigLoaded has already set the config field to
                                        // result, so config here is the fetched config.
                                        writeConfigToSettings(settings, result.getJsonConfigString(), Integer
                                                .parseInt(config.getAppVersion()));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onError(Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            });
                } else {
                    Config cfg;
                    // The assets config wins when nothing is stored or it is newer: stored 3
                    // against assets 5 stores and uses the assets config. Stored 5 against assets
                    // 5, or stored 6 against assets -1, parses the stored JSON.
                    if (settingsConfigVersion == -1 || settingsConfigVersion < assetsConfigVersion) {
                        // Config from assets is newer: store it
                        writeConfigToSettings(settings, configJsonFromAssets, assetsConfigVersion);
                        cfg = configFromAssets;
                    } else {
                        String configJsonFromSettings = settings.getString("config", "");
                        Config configFromSettings = Config.parse(this, configJsonFromSettings, 1);
                        cfg = configFromSettings;
                    }

                    // Push registration happens only on this local-config path, and only when the
                    // push receive permission is granted.
                    if (appSupportPushNotifications()) {
                        registryNotification();
                    }

                    onConfigLoaded(cfg);
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "App activity loading.", exc);
            errorDialog(exc);
        }
    }

    /**
     * Saves the JSON and its version number together, so the next downloadApp compares against
     * this version.
     */
    private void writeConfigToSettings(SharedPreferences settings, String configJson, int assetsConfigVersion)
            throws IOException {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("config", configJson);
        editor.putInt("configVersion", assetsConfigVersion);
        editor.commit();
    }

    private boolean appSupportPushNotifications() {
        String pushPermission = "com.google.android.c2dm.permission.RECEIVE";
        int res = this.checkCallingOrSelfPermission(pushPermission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Publishes the config to this activity and the application, resets the ad counter when tab
     * ads are on, saves colours, rebuilds the menu and sets up purchases. It then loads fonts, and
     * rendering waits until they finish.
     */
    private void onConfigLoaded(Config loadedConfig) {
        config = loadedConfig;
        SnappiiApplication.setConfig(loadedConfig);

        // Reset ad bounds counter when ads are shown on tabs
        InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();
        if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnTabs()) {
            // -1 so the first tab selection during rendering brings the counter to 0 rather than
            // counting as a user switch.
            SnappiiApplication.getInstance().setAdBoundsCount(-1);
        }

        saveColorSetting(loadedConfig);
        invalidateOptionsMenu();

        // init purchases
        initPurchase();

        try {
            // onPostExecute runs on the UI thread once fonts are loaded, which is required because
            // onFontsLoaded builds views.
            new StylingUtils.FontsLoadingTask() {
                @Override
                protected void onPostExecute(Void aVoid) {
                    /* --- Render application from currently loaded data */
                    onFontsLoaded();
                }
            }.execute();
        } catch (Exception exc) {
            Log.e(TAG, "App activity tab error on PostExecute", exc);
        }
    }

    /**
     * With a purchase config, creates and stores the purchase helper and starts its setup; after a
     * successful setup it queries the purchase state without a handler. Without one only a log
     * line is written.
     */
    private void initPurchase() {
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig != null) {
            String string = SnappiiApplication.getInstance().getString(R.string.iap);

            purchaseHelper = new PurchaseHelper(SnappiiApplication.getContext(), string);
            purchaseHelper.enableDebugLogging(true, TAG);
            this.setPurchaseHelper(purchaseHelper);

            purchaseHelper.startSetup(new PurchaseHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        updatePurchaseInfo(null);
                    }
                }
            });

        } else {
            Log.i(TAG, "Purchase is not configured");
        }
    }

    /**
     * Renders the tabs and removes the loading dialog. It then checks the server for a newer
     * config, restores distance units, location and address, shows popups, marks the first start
     * as done and broadcasts an offline-submit intent.
     */
    private void onFontsLoaded() {
        Config config = SnappiiApplication.getConfig();
        renderApp(false);
        destroyDialog();

        // The server check is skipped in preview, after the first start and right after a new
        // config was applied, since that restart sets the reload flag.
        if (!SnappiiApplication.getInstance().isPreview() && firstStart
                && !SnappiiApplication.getInstance().isReloadAfterConfigApply()) {
            try {
                // Called with a null handler, so the response string is returned directly and used
                // below.
                String response = requestor.getAppConfigExt(config.getAppDbId(), config.getAppVersion(), Utils
                        .getBuildVersion(getBaseContext()), false, isFinished, null);
                if (response.contains("<error>")) {
                    String[] error = parseErrorMessage(response);
                    String errorCode = error[0];

                    // Error code "14" or "2" shows the server message; for "14" its OK button also
                    // opens the store page. Other codes are ignored.
                    if ("14".equals(errorCode) || "2".equals(errorCode)) {
                        String errorMessage = error[1];
                        showAlert(errorMessage, errorCode);
                    } else if ("13".equals(errorCode)) {
                    }
                } else {
                    // A changed config is detected by comparing hash codes of the server's config
                    // string and the current config JSON; equal hashes count as no change.
                    boolean newConfig = true;
                    if (SnappiiApplication.getConfig() != null) {
                        if (Config.getConfigString(response, 0).hashCode() != SnappiiApplication.getConfig()
                                .getJsonConfigString().hashCode()) {

                            newConfig = true;
                        } else {
                            newConfig = false;
                        }
                    }

                    // The update offer needs a connection and is suppressed while a just-applied
                    // config is in use.
                    if (newConfig && Utils.isConnected() && !SnappiiApplication.getInstance().isReloadAfterConfigApply()) {

                        showNewConfigAlert(response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            String distanceUnit = preferencesDelegate.getDistanceUnit();
            SnappiiApplication.getInstance().setDistanceUnits(distanceUnit);

            Location location = preferencesDelegate.getCurrentLocation();
            SnappiiApplication.getInstance().setLocation(location);

            try {
                Address address = preferencesDelegate.getCurrentAddress();
                SnappiiApplication.getInstance().setAddress(address);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
            Log.i(TAG, "Stored settings was read");

            // With the stored location still at the default, a single fix is requested; otherwise
            // continuous updates follow the use-current-location preference.
            if (location.equals(LocationUtils.getDefaultLocation())) {
                snappiiApplication.requestLocationOnce();
            } else if (preferencesDelegate.getUseCurrentLocation()) {
                snappiiApplication.setLocationUpdateEnabled(true);
            } else {
                snappiiApplication.setLocationUpdateEnabled(false);
            }

        } catch (Exception exc) {
            Log.e(TAG, "Error on location getting", exc);
        }

        showPopups();

        // Cleared only after the server check above, so it runs once per activity instance.
        firstStart = false;

        if (preferencesDelegate.isFirstAppRun() && !SnappiiApplication.getInstance().isPreview()) {
            // publish message to facebook
            publishInstallToFacebook();
        }

        // Broadcast after setup so receivers can send any form data stored while offline.
        Intent offlineSubmit = new Intent("com.obvarel.usa_shopping_global_shipping.custom.intent.OFFLINE_SUBMIT");
        sendBroadcast(offlineSubmit);
    }

    /**
     * Preview shows only the rate reminder, after 25. Otherwise an anonymous user may get the
     * sign-up reminder, and the rate reminder is counted but shown only when sign-up was not, so
     * both never appear in one launch.
     */
    private void showPopups() {
        if (SnappiiApplication.getInstance().isPreview()) {
            RatePopupReminder ratePopupReminder = new RatePopupReminder(TabBottomAppActivity.this);
            ratePopupReminder.appLaunched();
            ratePopupReminder.showIfExceeds(25);
        } else {
            Config.PopupMessageSettings popupMessageSettings = SnappiiApplication.getConfig().getPopupMessageSettings();
            boolean showSignUp = false;
            UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
            boolean userIsAnonymous = userLoginInfo == SnappiiApplication.EMPTY_USER;
            // Sign Up Remind if user anonimous
            if (userIsAnonymous && popupMessageSettings.signupShowCondition > 0) {
                SignUpPopupReminder signUpPopupReminder = new SignUpPopupReminder(TabBottomAppActivity.this);
                signUpPopupReminder.appLaunched();
                showSignUp = signUpPopupReminder.showIfExceeds(popupMessageSettings.signupShowCondition);
            }

            if (popupMessageSettings.rateshowCondition > 0) {
                RatePopupReminder ratePopupReminder;
                if (popupMessageSettings.useCustomStoreUrl) {
                    ratePopupReminder = new RatePopupReminder(TabBottomAppActivity.this,
                            popupMessageSettings.customStoreUrl);
                } else {
                    ratePopupReminder = new RatePopupReminder(TabBottomAppActivity.this);
                }

                // The launch is counted even when the popup is held back, so the count keeps
                // rising toward the threshold.
                ratePopupReminder.appLaunched();
                if (!showSignUp) {
                    ratePopupReminder.showIfExceeds(popupMessageSettings.rateshowCondition);
                }
            }
        }
    }

    /**
     * Runs the install notice on a background thread because it does network I/O, and only when
     * the config has a Facebook app id; an IOException is only logged.
     */
    private void publishInstallToFacebook() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String facebookAppId = config.getFacebookAppId();
                if (StringUtils.isNotEmpty(facebookAppId)) {
                    Log.v(TAG, "First run. Send publish message to facebook. Id: " + facebookAppId);
                    try {
                        FacebookUtils.appInstall(TabBottomAppActivity.this, TabBottomAppActivity.this.getPackageName(),
                                facebookAppId);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Parses the server's XML error reply into {code, message} from the first "code" and "message"
     * elements. For example "<error><code>14</code><message>Update</message></error>" gives {"14",
     * "Update"}. Any failure, such as a missing element or bad XML, gives {"0", ""}.
     */
    private String[] parseErrorMessage(String message) {
        String[] result = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(message));

            Document doc = db.parse(is);
            NodeList list = doc.getElementsByTagName("code");

            String code = "";
            String desc = "";
            if (list != null) {
                Element element = (Element) list.item(0);
                code = element.getTextContent();
            }
            list = doc.getElementsByTagName("message");

            if (list != null) {
                Element element = (Element) list.item(0);
                desc = element.getTextContent();
            }

            result = new String[]{ code, desc };
        } catch (Exception e) {
            result = new String[]{ "0", "" };
        }

        return result;
    }

    /**
     * Shows the server message with a localized OK button; for error code "14" that button also
     * opens the store page for this package.
     */
    private void showAlert(String message, final String errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Application Info...");
        builder.setMessage(message);
        builder.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (errorCode.equals("14")) {
                    Uri marketUri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A missing registration id starts GCM registration with the sender id. With an id that the
     * server has not recorded, a background task marks it recorded, and if that throws the device
     * is unregistered.
     */
    private void registryNotification() {
        if (GCMRegistrar.getRegistrationId(this).equals("")) {
            GCMRegistrar.register(this, getString(R.string.senderId));
        } else {
            if (!GCMRegistrar.isRegisteredOnServer(this)) {
                // Try to register again, but not in the UI thread.
                final Context context = this;
                AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            GCMRegistrar.setRegisteredOnServer(context, true);
                        } catch (Exception e) {
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }
                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    /**
     * A response that forces an update ("forceUpdate" set to "1") is applied at once; otherwise
     * the user is asked, and declining keeps the current config.
     */
    private void showNewConfigAlert(String message) {
        if (message.contains("\"forceUpdate\":\"1\"")) {
            downloadNewConfig(message);
            return;
        }

        final String configExtResult = message;
        new AlertDialog.Builder(this).setMessage("An updated version of this app is available. Load now?")
                .setCancelable(false).setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                downloadNewConfig(configExtResult);
            }
        }).setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Shows the spinner, then parses and applies the response in the background; the activity
     * restarts once that finishes.
     */
    private void downloadNewConfig(String configExtResult) {
        showLoadingDialog(false);

        DownloadNewConfig dnc = new DownloadNewConfig();
        dnc.execute(configExtResult);
    }

    /**
     * Let the user know a critical error occurred.
     *
     * @param e Exception that triggered the error.
     */
    private void errorDialog(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Application Info");
        if (e instanceof IllegalArgumentException) {
            builder.setMessage(e.getMessage());
        } else {
            builder.setMessage("Internal error");
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                showAppsList();
            }
        }).show();
    }

    /**
     * Gets the action for the touched tab from a factory keyed by the tab's tag and runs it; tags
     * with no action do nothing.
     */
    private void onTabChanged(View view) {
        STabActionFactory buttonListenerFactory = new STabActionFactory();
        Executor executor = buttonListenerFactory.getListener(view, view.getTag().toString());
        if (executor != null) {
            executor.execute();
        }
    }

    /**
     * Parses the server's config response off the UI thread, publishes it to the activity and
     * application, and stores its JSON under "config". The activity is then restarted with the
     * same intent.
     */
    private class DownloadNewConfig extends AsyncTask<String, Void, Config> {
        /** The system calls this to perform work in a worker thread and delivers
         * it the parameters given to AsyncTask.execute()
         */
        protected Config doInBackground(String... urls) {
            Config config = null;
            try {
                String configXml = urls[0];

                // The activity's config field is replaced before saving, so the colours and stored
                // JSON are those of the new config.
                TabBottomAppActivity.this.config = Config.parse(TabBottomAppActivity.this, configXml, 0);

                saveColorSetting(TabBottomAppActivity.this.config);
                SnappiiApplication.setConfig(TabBottomAppActivity.this.config);

                SharedPreferences settings = PreferencesDelegate.getSharedPreferences("appconfig");
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("config", TabBottomAppActivity.this.config.getJsonConfigString());
                editor.commit();

                config = TabBottomAppActivity.this.config;
            } catch (Exception exc) {
                Log.e(TAG, "App activity loading.", exc);
            }

            // Returns null if parsing or saving failed; onPostExecute restarts either way.
            return config;
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        protected void onPostExecute(Config result) {
            try {
                // The flag makes the restarted activity skip the server check, so the new config
                // is not offered again.
                SnappiiApplication.getInstance().setReloadAfterConfigApply(true);

                Intent intent = TabBottomAppActivity.this.getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                TabBottomAppActivity.this.startActivity(intent);

            } catch (Exception exc) {
                Log.e(TAG, "Check new config version.", exc);
            } finally {
                // Finishing in finally closes this instance even if relaunching failed, and the
                // zero transition hides the swap.
                TabBottomAppActivity.this.finish();
                TabBottomAppActivity.this.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Toasts on connectivity broadcasts: losing the connection sets wasOffline and warns each
     * time, and a later connected broadcast announces the reconnection only once.
     */
    private class ConnectionReceiver extends BroadcastReceiver {
        private boolean wasOffline = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = Utils.isConnected();

            if (isConnected) {
                if (wasOffline) {
                    wasOffline = false;
                    Toast.makeText(TabBottomAppActivity.this, "Connected to internet", Toast.LENGTH_SHORT).show();
                }
            } else {
                wasOffline = true;
                Toast.makeText(TabBottomAppActivity.this, "Lost internet connection. Use cached data",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
