/*
 * Acts as the process-wide holder of shared app state, crash reporting setup, location tracking
 * and the PayPal client. onCreate sets the static instance, context, requestor, form manager, file
 * manager and drawable manager, so the static getters return null until the Application has been
 * created. Location fixes arrive through the LocationListener callbacks. They are filtered against
 * the fix stored in PreferencesDelegate, and accepted ones are mirrored into fields and broadcast.
 * Screens share the cart, a key/value cache, fonts, user info and a registry that maps activity
 * request codes to SBundle payloads, all kept in instance fields. None of this state is
 * synchronized, so it is meant to be used from one thread.
 */
package com.obvarel.usa_shopping_global_shipping;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.UserTypeSettings;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartItem;
import com.obvarel.usa_shopping_global_shipping.iap.PurchasesInfo;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.paypal.PaypalSettings;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBundle;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.SnappiiEmailIntentSender;
import com.paypal.android.MEP.PayPal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.lang3.StringUtils;

/**
 * ACRA asks the user through a dialog before sending a report, attaches the last 500 logcat lines
 * at Info level and above with timestamps, and discards unsent reports from earlier runs at
 * startup.
 */
@ReportsCrashes(
        formKey="",
        resDialogText=R.string.crashReportMessage,
        mailTo="support@crashreports.example",
        mode = ReportingInteractionMode.DIALOG,
        logcatArguments = { "-t", "500", "-v", "time", "*:I" },
        customReportContent = {
                ReportField.REPORT_ID, ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME, ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH, ReportField.PHONE_MODEL, ReportField.BRAND,
                ReportField.PRODUCT, ReportField.ANDROID_VERSION, ReportField.BUILD,ReportField.TOTAL_MEM_SIZE,ReportField.AVAILABLE_MEM_SIZE,ReportField.IS_SILENT,
                ReportField.STACK_TRACE,ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,ReportField.INSTALLATION_ID, ReportField.DEVICE_FEATURES,
                ReportField.ENVIRONMENT,ReportField.SHARED_PREFERENCES, ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE, ReportField.SETTINGS_GLOBAL, ReportField.CUSTOM_DATA },
        deleteOldUnsentReportsOnApplicationStart = true)
public class SnappiiApplication extends Application implements LocationListener {


    // Set to the application context in onCreate and returned by the static getContext, which is
    // also what PayPal is initialised with.
    private static Context context;
    
    private static NewSnappiiRequestor requestor;
    private static FormManager formManager;
    
    // Returned by getUserInfo whenever no user has been set; the static block below makes it an
    // anonymous user with id -1 and empty name and email.
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();
    private static Config config;
    private static SnappiiApplication instance;

    private static String versionName;
    
    private UserLoginInfo userInfo;
    
    // Default unit string until a caller sets another one.
    private String distanceUnits = "Kilometers";
    
    private String currentItemId = "";
    
    private com.obvarel.usa_shopping_global_shipping.config.Application currentApp;
    
    private Map<String, String> localizationStrings;
    private PurchasesInfo purchasesInfo;
    
    // True while a single fix has been asked for via requestLocationOnce; onLocationChanged then
    // stops updates after the first accepted fix.
    private boolean runLocationRequestOnce;

    private DrawableManager drawableManager;

    private FileManager fileManager;

    // These Boolean flags stay null until their setters are called, so callers must handle null as
    // well as true and false.
    private Boolean loginSuccess;
    
    private Boolean waitLogin;
    
    private Boolean needAppRestart;
    
    private Location location;
    private Address address;
    
    private static final String TAG = SnappiiApplication.class.getName();

    
    static {
        EMPTY_USER.setId(-1);
        EMPTY_USER.setMemberId(UserTypeSettings.ANONYMOUS_MEMBER_ID);
        EMPTY_USER.setUserType(UserTypeSettings.USER_TYPE_ANONYMOUS);
        EMPTY_USER.setName("");
        EMPTY_USER.setEmail("");
    }
    
    private boolean isReloadAfterConfigApply = false;
    
    private PayPal mPayPal;
    
    public boolean shoppingCartExist = false;
    private List<ShoppingCartItem> shoppingCart = new ArrayList<ShoppingCartItem>();
    // Free-form key/value cache filled through addLocalCashData and emptied by clearAppData.
    private Map<String, Object> localCash = new HashMap<String, Object>();
    // Maps each generated activity request code to its SBundle payload; created in onCreate, so it
    // must not be used before the Application exists.
    private HashMap<Integer, SBundle> activityResultDataMap;
    private HashMap<String, Typeface> fontsMap = new HashMap<String, Typeface>();
    
    private int adBoundsCount;


    public static SnappiiApplication getInstance(){
        return instance;
    }

    public static NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public static FormManager getFormManager() {
        return formManager;
    }

    public static Config getConfig() {
        return config;
    }

    public static void setConfig(Config config) {
        SnappiiApplication.config = config;
    }

    @Override
    public void onCreate() {
        // The instance is published before super.onCreate so getInstance already works for
        // anything triggered during startup.
        instance = this;
        super.onCreate();
        Log.i(SnappiiApplication.class.getSimpleName(), "onCreate");
        context = getApplicationContext();

        requestor = new NewSnappiiRequestor(context);
        formManager = new FormManager();
        fileManager = new FileManager(context);
        drawableManager = new DrawableManager(context, fileManager);

        activityResultDataMap = new HashMap<Integer, SBundle>();

        try {
            // An unknown package leaves versionName as "" instead of null.
            versionName = context.getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            Log.e(TAG, e.getMessage(), e);
        }

        boolean enableACRA = getResources().getBoolean(R.bool.enableACRA);

        // ACRA is always initialised; the enableACRA resource only decides further down whether
        // the reporter stays enabled.
        ACRA.init(this);

        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);

            // The build version and build date from manifest meta-data are attached to every crash
            // report when present. If anything here fails, including missing meta-data, the error
            // is logged and startup continues.
            Bundle bundle = app.metaData;

            if (bundle.containsKey("com.store2phone.version")) 
            {
                String buildNumber = bundle.
                        getString("com.store2phone.version");
                
                ACRA.getErrorReporter().putCustomData("build_version", buildNumber);
            }
            
            if (bundle.containsKey("com.store2phone.build_date")) 
            {
                String date = bundle.
                        getString("com.store2phone.build_date");
                
                ACRA.getErrorReporter().putCustomData("build_date", date);
            }
            
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        ACRA.getErrorReporter().setReportSender(
                new SnappiiEmailIntentSender(this));

        // Disabling comes after init and sender setup, so the reporter is fully configured either
        // way and only its enabled flag depends on the resource.
        if(!enableACRA) ACRA.getErrorReporter().setEnabled(false);

     
    }
    
    public void setLocationUpdateEnabled(boolean enabled)
    {
        Log.i(TAG, "Set location update: " + enabled);
        
        // Existing updates are always removed first, so repeated calls do not register this
        // listener twice; passing false just stops updates.
        LocationUtils.removeLocationUpdate(this);
        
        if(enabled)
        {
            // Clearing the flag keeps continuous updates running instead of stopping after the
            // first accepted fix.
            runLocationRequestOnce = false;
            
            LocationUtils.requestLocationUpdate(this, false);
        }
    }
    
    
    public void requestLocationOnce()
    {
        runLocationRequestOnce = true;
        LocationUtils.requestLocationUpdate(this, true);
    }

    @Override
    public void onLocationChanged(Location location) 
    {
        PreferencesDelegate preferencesDelegate = 
                PreferencesDelegate.getInstance();
        
        // The new fix is compared with the one persisted in preferences, not with the location
        // field, so the comparison also holds across restarts.
        Location loc = preferencesDelegate.getCurrentLocation();
        
        if(LocationUtils.isBetterLocation(location, loc))
        {
            preferencesDelegate.setCurrentLocation(location);
            
            setLocation(location);
            
            // The address is resolved for every accepted fix and saved to preferences and the
            // field before the broadcast, so receivers can read either source.
            Address address = LocationUtils.getAddressByLocation(location);
            
            preferencesDelegate.setCurrentAddress(address);
            
            setAddress(address);
            
            LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);
            
            // Single-fix mode ends only on an accepted fix; fixes rejected as not better keep
            // updates running.
            if(runLocationRequestOnce)
            {
                LocationUtils.removeLocationUpdate(this);
                runLocationRequestOnce = false;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        
    }

    @Override
    public void onProviderDisabled(String provider) {
        
    }
   
    
    
    // Returns a cached PayPal instance, creating a new one when none exists or when its shipping
    // flag differs from the one requested. With no config or no PayPal settings it returns
    // whatever instance already exists, which may be null. If init throws, the previous instance
    // is returned unchanged.
    public PayPal getPayPal(boolean shipping)
    {
        if(config != null)
        {
            if(mPayPal == null || mPayPal.getShippingEnabled() != shipping)
            {
                try 
                {
                    PaypalSettings payPalSettings = config
                            .getPaypalSettings();
                    
                    if (payPalSettings != null) 
                    {
                        // Sandbox mode always uses the fixed sandbox id from PaypalSettings; live
                        // mode uses the app id from the config.
                        if(payPalSettings.isSandbox())
                        {
                            mPayPal = PayPal.initWithAppID(this.getContext(), 
                                    PaypalSettings.SANDBOX_LIVE_ID, PayPal.ENV_SANDBOX);
                        }
                        else
                        {
                            mPayPal = PayPal.initWithAppID(this.getContext(), 
                                    payPalSettings.getLiveAppId(), PayPal.ENV_LIVE);
                        }
                        
                        mPayPal.setLanguage("en_US");
                        mPayPal.setShippingEnabled(shipping);
                        mPayPal.setDynamicAmountCalculationEnabled(false);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "PayPal init:",
                            ex);
                }
            }
        }
        
        return mPayPal;
    }

    public static Context getContext() {
        return context;
    }

    public boolean isPreview() {
        boolean isPreview = getResources().getBoolean(R.bool.isPreview);
        return isPreview;
    }

    public boolean isSuperUser() {
        boolean isSuperUser = getResources().getBoolean(R.bool.isSuperUser);
        return isSuperUser;
    }

    
    // Preview builds, and any call made before a config is loaded, use the processorUrl string
    // resource. Otherwise the config's URL is required, and a null or empty value throws
    // IllegalStateException.
    public String getProcessorUrl()
    {
        String result = null;
        
        if(isPreview() || getConfig() == null)
        {
            result = getResources().getString(R.string.processorUrl);
        }
        else
        {
            result = getConfig().getRequestProcessorUrl();
            
            if(StringUtils.isEmpty(result))
            {
                throw new IllegalStateException("Empty processor url from config");
            }
        }
        
        return result;
    }

    public UserLoginInfo getUserInfo() {
        // Callers never receive null; without a logged-in user they get the shared anonymous
        // EMPTY_USER.
        return userInfo == null ? EMPTY_USER : userInfo;
    }

    public void setUserInfo(UserLoginInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void addLocalCashData(String key, Object item) {
        localCash.put(key, item);
    }

    public Object getLocalCashDataByKey(String key) {
        return localCash.get(key);
    }

    public com.obvarel.usa_shopping_global_shipping.config.Application getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(com.obvarel.usa_shopping_global_shipping.config.Application currentApp) {
        this.currentApp = currentApp;
    }

    public boolean isReloadAfterConfigApply() {
        return isReloadAfterConfigApply;
    }

    public void setReloadAfterConfigApply(boolean isReloadAfterConfigApply) {
        this.isReloadAfterConfigApply = isReloadAfterConfigApply;
    }

    public String getDistanceUnits() {
        return distanceUnits;
    }

    public void setDistanceUnits(String distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    public Map<String, String> getLocalizationStrings() {
        return localizationStrings;
    }

    public void setLocalizationStrings(Map<String, String> localizationStrings) {
        this.localizationStrings = localizationStrings;
    }

    public List<ShoppingCartItem> getShoppingCart() {
        return shoppingCart;
    }

    public void setShoppingCart(List<ShoppingCartItem> shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    public String getCurrentItemId() {
        return currentItemId;
    }

    public void setCurrentItemId(String currentItemId) {
        this.currentItemId = currentItemId;
    }


    public HashMap<String, Typeface> getFontsMap() {
        return fontsMap;
    }

    public boolean isShoppingCartExist() {
        return shoppingCartExist;
    }

    public void setShoppingCartExist(boolean shoppingCartExist) {
        this.shoppingCartExist = shoppingCartExist;
    }

    public DrawableManager getDrawableManager() {
        return drawableManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    // Resets cart, cache, fonts and cached drawables. User info, location, config and the activity
    // request registry are kept.
    public void clearAppData()
    {
        shoppingCart.clear();
        localCash.clear();
        fontsMap.clear();
        
        drawableManager.clear();
    }

    // Each new code is larger than every registered code: 10000 for an empty map, otherwise the
    // current maximum plus 10001. For example, with {10000} registered the next code is 20001,
    // then 30002. The code is written into data as its action id and stays registered until
    // clearActivityResultDataMap.
    public int generateActivityRequestCode(SBundle data) {
        int result = 10000;
        if (!activityResultDataMap.isEmpty()) {
            result = Collections.max(activityResultDataMap.keySet()) + 10000 + 1;
        }
        data.setActionId(result);
        activityResultDataMap.put(result, data);

        return result;
    }

    // Returns null for an unknown code; reading does not remove the entry.
    public SBundle getDataByActivityRequestCode(int requestCode) {
        SBundle result = null;
 
        if (activityResultDataMap.containsKey(requestCode)) {
            result = activityResultDataMap.get(requestCode);
        }

        return result;
    }

    public Map<Integer, SBundle> getActivityResultDataMapCopy() {
        // HashMap.clone copies only the map, so the SBundle values are shared with the registry.
        return (Map<Integer, SBundle>)activityResultDataMap.clone();
    }

    public void clearActivityResultDataMap() {
        activityResultDataMap.clear();
    }

	public int getAdBoundsCount() {
		return adBoundsCount;
	}

	public void setAdBoundsCount(int adBoundsCount) {
		this.adBoundsCount = adBoundsCount;
	}

    public PurchasesInfo getPurchasesInfo() {
        return purchasesInfo;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public Boolean getLoginSuccess()
    {
        return loginSuccess;
    }
    
    public void setLoginSuccess(Boolean success)
    {
        loginSuccess = success;
    }

    // Reads the waitLogin field; the getter name differs from the field name, but both refer to
    // the same flag.
    public Boolean getSubmitAfterLogin() {
        return waitLogin;
    }
    
    public void setSubmitAfterLogin(Boolean waitLogin)
    {
        this.waitLogin = waitLogin;
    }

    public void setNeedAppRestart(Boolean restart)
    {
        needAppRestart = restart;
    }

}
