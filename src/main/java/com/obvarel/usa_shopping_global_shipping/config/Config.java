/*
 * Turns an app definition, given as raw JSON or as JSON inside an XML CDATA wrapper, into one
 * Config object that holds app settings, theme colors, data sources and a tree of controls. parse
 * reads the top-level settings first. It then computes a scale factor from the device's visible
 * frame against the design canvas, parses the data sources and registers shared helper screens.
 * Next it walks the tabs array through jsonToTab and getButtonFromObj, which recurse into nested
 * control lists and scale every frame. Each control built from the tab and control arrays goes
 * into controlMap; for most full-screen screens the configured id points at the screen, and the
 * button that opens it gets a fresh Guid. The order matters: scale, data sources and shared
 * helpers must exist before tabs are parsed, navigation targets are remapped only after all tabs
 * exist, and the JSON is cached last to a file that getJsonConfigString reads back.
 */
package com.obvarel.usa_shopping_global_shipping.config;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdSettings;
import com.obvarel.usa_shopping_global_shipping.config.controls.AddToContactsButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.AddToFavoritesButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedGalleryControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedMapControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AudioInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.AudioPlayer;
import com.obvarel.usa_shopping_global_shipping.config.controls.AutoFillSettings;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.BrowserButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculateButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.CallButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ChoiceFromDBOptions;
import com.obvarel.usa_shopping_global_shipping.config.controls.ClearButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.CodeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.CommunityControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.CommunityQuestionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.CustomButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.DSCalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataMapping;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DatetimeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.DrawingButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.DrawingInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.EmailButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.EmailPhotoButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.FavoritesControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ForgotPasswordButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormReportList;
import com.obvarel.usa_shopping_global_shipping.config.controls.Formula;
import com.obvarel.usa_shopping_global_shipping.config.controls.GetDirectionsButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.Image;
import com.obvarel.usa_shopping_global_shipping.config.controls.Label;
import com.obvarel.usa_shopping_global_shipping.config.controls.ListButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ListItemControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.LocationInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.LoginButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.LoginControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.LogoutButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.MapButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.MapNearbyControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.MoreTabControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList;
import com.obvarel.usa_shopping_global_shipping.config.controls.NavigationButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyBusinessListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyItemControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyNoCategoriesButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.NotificationItemControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.NotificationsControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.PDFButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.PDFViewerControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.PayPalButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.PhotoInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.PostFacebookButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.PostTwitterButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.PoweredByControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.QRCodeButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.QRScannerButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.RSSReaderButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.RecordQuality;
import com.obvarel.usa_shopping_global_shipping.config.controls.RemoveAccountButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ResetButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ReviewListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ScannerDetailControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SearchButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SelectContactButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SendSMSButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShareButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SignUpControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SignupButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubmitButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubscriptionButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.TextInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoPlayer;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.ReportDataSourceStub;
import com.obvarel.usa_shopping_global_shipping.iap.InterstitialAdSettings;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseConfig;
import com.obvarel.usa_shopping_global_shipping.paypal.PaypalSettings;
import com.obvarel.usa_shopping_global_shipping.ui.validation.EmptyValidator;
import com.obvarel.usa_shopping_global_shipping.ui.validation.RegexpValidator;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.utils.AggregateFunction;
import com.obvarel.usa_shopping_global_shipping.utils.DataSourceEnums;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Built only through parse, because the constructor is private. Fields keep their declared
 * defaults until parse overwrites them. The getters return the stored objects themselves, so
 * callers share the same map, lists, set and arrays that parsing filled.
 */
public class Config {

    public static final String TAG = Config.class.getName();
    /**
     * Maps integer keys to bundled config file names. The static block fills only keys 0, 3 and 4,
     * so SparseArray.get returns null for any other key.
     */
    public static final SparseArray<String> configFiles = new SparseArray<String>();

    public static String PreviewAppId = "YOUR_PREVIEW_APP_ID";

    /**
     * Fixed ids for shared helper controls. They live in the same controlMap as ids read from the
     * config, so a configured control that uses one of these strings replaces the shared control
     * in the map, and addControlToControlMap logs the clash.
     */
    public static String ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST = "nearby-bisiness-list";
    public static String ADDITIONAL_CONTROL_NEARBY_MAP_VIEW = "nearby-map-view";
    public static String ADDITIONAL_CONTROL_NEARBY_MAP_VIEW_WRAPPER = "nearby-map-view-wrapper";
    public static String ADDITIONAL_CONTROL_NEARBY_ITEM = "nearby-item";
    public static String ADDITIONAL_CONTROL_NEARBY_ITEM_WRAPPER = "nearby-item-wrapper";
    public static String ADDITIONAL_CONTROL_SCANNER_DETAIL = "scanner-detail";
    /**
     * Holds the same string as ADDITIONAL_CONTROL_SCANNER_DETAIL, so QR code buttons and tabs look
     * up the very ScannerDetailControl instance that QR scanner screens use.
     */
    public static String ADDITIONAL_CONTROL_QR_CODE_DETAIL = "scanner-detail";
    public static String ADDITIONAL_CONTROL_ADVANCED_LIST_DETAIL = "advanced-list-detail";
    public static String ADDITIONAL_CONTROL_MORE_TAB_CONTROL = "more-tab-control";
    public static String ADDITIONAL_CONTROL_MORE_TAB_BUTTON = "more-tab-button";

    public static String ADDITIONAL_CONTROL_WEB_ITEM = "web-item";
    /**
     * Used as a prefix rather than a whole id: getListControl appends the owning list's control
     * id, which gives each list its own item control key in controlMap.
     */
    public static String ADDITIONAL_CONTROL_LIST_ITEM = "simple-list-item";
    /**
     * Each Deals tab registers a new notification item control under this one id. With two Deals
     * tabs the map keeps the later instance, while each NotificationsControl still holds the
     * instance created for it.
     */
    public static String ADDITIONAL_CONTROL_NOTIFICATION_ITEM = "notification-item";
    /**
     * Each Community tab registers a new CommunityQuestionControl under this fixed key in the same
     * way, and controlMap returns the one registered last.
     */
    public static String ADDITIONAL_CONTROL_QUESTION_ITEM = "question-item";
    public static String ADDITIONAL_CONTROL_MAP_TO_LIST = "map-to-list";
    public static String ADDITIONAL_CONTROL_MAP_TO_LIST_WRAPPER = "map-to-list-wrapper";


    public static String ADDITIONAL_CONTROL_VIEW_REPORT = "view-report";
    public static String ADDITIONAL_CONTROL_REVIEW_LIST = "review-list";
    public static String ADDITIONAL_CONTROL_REVIEW_LIST_WRAPPER = "review-list-wrapper";


    static {
        configFiles.put(0, "control.bin");
        configFiles.put(3, "control-smartphone.bin");
        configFiles.put(4, "control-tablet.bin");
    }

    /**
     * Factors that map design canvas coordinates to device pixels. They stay 1 until parse sets
     * both to the same value. getFrameFromObj and the label font code multiply by them, so they
     * must be set before any control is parsed.
     */
    private double scaleX = 1;
    private double scaleY = 1;

    /**
     * Default text size; no code in this class changes it and there is no setter, so
     * getInitTextSize always returns 13.
     */
    private float initTextSize = 13;

    /**
     * These strings start empty, but parse assigns most of them from top-level keys read with
     * get(...).getAsString() and no null check. A config that lacks one of those keys therefore
     * fails with a NullPointerException rather than keeping the empty default.
     */
    private String adWhirlApplicationKey = "";
    private String appId = "";
    private Integer appDbId;
    private String facebookAppId = "";
    private String appName = "";
    private String appUrl = "";
    private String appVersion = "";
    private String appleAppId = "";
    private String companyName = "";
    private String iTunesVersion = "";
    private String language = "en";
    private String requestProcessorUrl = "";
    private String showAds = "";
    private String snappiiVersion = "";
    private String stringsVersion = "";
    /**
     * Stays null unless the config has a memberType key.
     */
    private String memberType;

    /**
     * Null when the config has no interstitialAds object; getInterstitialAdSettings then returns
     * null.
     */
    private InterstitialAdSettings interstitialAdSettings;
    /**
     * Non-null after parse: it is either read from canvasSettings or filled with the built-in
     * universal 320 by 367 canvas.
     */
    private CanvasSettings canvasSettings;

    /**
     * Theme colors filled near the end of parse from the theme object. Each one comes from a
     * required nested key, so all are non-null after a successful parse.
     */
    private AppColor backgroundColor;
    private AppColor navBarColor;
    private AppColor listBackgroundColor;
    private AppColor listAltBackgroundColor;
    private AppColor listHeaderColor;
    private AppColor listTextColor;
    private AppColor foregroundColor;
    private AppColor searchBackgroundColor;

    /**
     * Assembled in parse from buttonTheme: background, text color, a font and a press color that
     * is null when pressColor is missing.
     */
    private ControlTheme buttonTheme;

    private String amazonBucketName;
    /**
     * appState and forceUpdate keep these defaults unless their keys are present in the config.
     */
    private String appState = "";
    /**
     * Falls back to the text "Close the app" when backButtonFunction is missing.
     */
    private String backButtonFunction;
    /**
     * Ids of the forms flagged as default. Both parse (for form tabs) and getButtonFromObj (for
     * form buttons) assign them, so the last flagged form that is parsed wins.
     */
    private String defaultLoginFormId;
    private String defaultSignUpFormId;
    /**
     * Left null when errorLogsEmail is missing or holds JSON null.
     */
    private String errorLogsEmail;
    /**
     * Null unless the config has fontsUrl.
     */
    private String fontsUrl;
    private String forceUpdate = "0";
    private String globalFont;

    private String isDemo = "0";
    /**
     * Null unless the config has userId; getUploadPath appends it as is, which puts the text null
     * into the path when it is absent.
     */
    private String userId;
    /**
     * Set to true by jsonToTab when a Favorites tab is parsed, and never reset.
     */
    private boolean hasFavoritesTab;
    /**
     * Both default to true and become false only when their key is present with a value other than
     * 1. The second flag is read from the showLogoutButtonOnFirstTab key.
     */
    private boolean showSettingsButtonOnFirstTab = true;
    private boolean showLoginButtonOnFirstTab = true;

    /**
     * Null unless the config has a PayPal object.
     */
    private PaypalSettings paypalSettings;
    /**
     * Both stay null when their keys are missing; IsItemIdInPurchase treats a null array as
     * holding no items.
     */
    private String[] membershipPurchaseItems;
    private String[] registrationTypes;
    /**
     * Created eagerly, so getPopupMessageSettings never returns null; parse changes its fields
     * only when popupMessagesSettings exists.
     */
    private PopupMessageSettings popupMessageSettings = new PopupMessageSettings();

    /**
     * Usable width and height in pixels, as computed in parse from the visible display frame
     * rather than the raw display metrics.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Null when the config defines neither subscriptions nor adRemovalProductId.
     */
    private PurchaseConfig purchaseConfig;

    /**
     * Null when the config has no dataSources key. A remote source appears twice in a row, as two
     * separately parsed objects with the same id.
     */
    private DataSource[] dataSources;

    /**
     * Null until parse creates it; afterwards it holds the top-level tabs in config order.
     */
    private List<SnappiiButton> tabs = null;
    /**
     * Registry of controls by control id, created by parse before any control is built.
     * addControlToControlMap dereferences it, so building controls while it is still null would
     * fail.
     */
    private Map<String, SnappiiButton> controlMap;
    /**
     * Font names the app needs. The constructor seeds two names, and every customFont found on
     * tabs and controls is added; being a set, repeated names collapse.
     */
    private Set<String> fonts = new HashSet<String>();
    /**
     * Filled by Community tabs: maps the id the CommunityControl keeps to the fresh Guid its tab
     * gets. fixControlsIdsForNavigationButtons reads it.
     */
    private Map<String, String> controlIdsToReplaceInNavigationButtons = new HashMap<String, String>();
    /**
     * Every NavigationButton built by getButtonFromObj, kept so that their target ids can be
     * remapped after all tabs are parsed.
     */
    private List<NavigationButton> navigationButtons = new ArrayList<NavigationButton>();

    private Config() {
        fonts.add("Tahoma");
        fonts.add("Verdana");
    }

    /**
     * Builds a Config from the raw string and the current screen. Steps run in a set order:
     * top-level settings and screen scale, then data sources, then shared helper controls, then
     * tabs with their nested controls, then the theme, then navigation id remapping, and last the
     * cache file write. Tab and control parsing read the scale, the data sources and the shared
     * helpers, and the remapping needs every tab, so reordering these steps breaks lookups.
     * Failures are not caught here, so the cache file is written only when everything before it
     * succeeded.
     */
    public static Config parse(Activity context, String configString, int dataFormat) throws Exception {
        Config config = new Config();

        // Unknown formats are rejected with IllegalArgumentException before any other work is
        // done.
        String jsonConfigString = getConfigString(configString, dataFormat);
        System.gc();

        JsonParser parser = new JsonParser();
        // getAsJsonObject throws when the top-level JSON value is not an object, so a config that
        // is an array or a primitive ends the parse here.
        JsonObject jsonConfig = parser.parse(jsonConfigString).getAsJsonObject();
        System.gc();
        JsonObject canvasSettingsJsonObject = jsonConfig.getAsJsonObject("canvasSettings");
        // Without a canvasSettings object, a universal canvas 320 wide and 367 high with scaling 1
        // and four tabs is assumed; its width and scaling then drive the scale factor below.
        if (canvasSettingsJsonObject != null) {
            config.canvasSettings = CanvasSettings.parse(canvasSettingsJsonObject);
        } else {
            config.canvasSettings = new CanvasSettings();
            config.canvasSettings.setId(0);
            config.canvasSettings.setHeight(367.0);
            config.canvasSettings.setWidth(320.0);
            config.canvasSettings.setScaling(1d);
            config.canvasSettings.setName("Universal");
            config.canvasSettings.setTabCount(4);
        }

        // Interstitial ad settings are optional and parsed only when the object exists.
        JsonObject interstitialAds = jsonConfig.getAsJsonObject("interstitialAds");
        if (interstitialAds != null) {
            config.interstitialAdSettings = InterstitialAdSettings.parse(interstitialAds);
        }

        JsonObject popupSettings = jsonConfig.getAsJsonObject("popupMessagesSettings");
        if (popupSettings != null) {
            // Once popupMessagesSettings exists, all four keys are required, and a missing one
            // throws NullPointerException. useCustomStoreUrl becomes true only for the value 1.
            config.getPopupMessageSettings().rateshowCondition = popupSettings.get("rateShowCondition").getAsInt();
            config.getPopupMessageSettings().useCustomStoreUrl = popupSettings.get("useCustomStoreUrl").getAsInt() == 1;
            config.getPopupMessageSettings().customStoreUrl = popupSettings.get("customStoreUrl").getAsString();
            config.getPopupMessageSettings().signupShowCondition = popupSettings.get("signupShowCondition").getAsInt();
        }

        parseInAppPurchaseConfig(config, jsonConfig);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        Rect realScreenRect = new Rect();
        // The visible frame supplies the sizes. The display metrics serve only to tell portrait
        // from landscape by comparing width and height.
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(realScreenRect);
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int scrHeight;
        int scrWidth;
        // in landscape the visible frame's sides are swapped so the portrait layout is used
        if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
            // 96 pixels are taken off the height in both orientations. A 1080 by 1920 visible
            // frame in portrait gives a usable 1080 by 1824.
            scrHeight = realScreenRect.height() - 96;
            scrWidth = realScreenRect.width();
        } else {
            scrHeight = realScreenRect.width() - 96;
            scrWidth = realScreenRect.height();
        }

        CanvasSettings settings = config.getCanvasSettings();
        // The scale compares the usable width with the canvas width divided by its scaling factor.
        // With the default canvas (320 wide, scaling 1) and a width of 1080, the scale is 1080 /
        // 320 = 3.375. Both axes get this same factor, so heights are scaled by the width ratio
        // too.
        double scale = scrWidth / (settings.getWidth() / settings.getScaling());

        config.setScaleX(scale);
        config.setScaleY(scale);

        config.setScreenWidth(scrWidth);
        config.setScreenHeight(scrHeight);

        // fontsUrl is optional; without it getFontsUrl returns null.
        JsonElement fontsUrlJson = jsonConfig.get("fontsUrl");
        if (fontsUrlJson != null) {
            config.fontsUrl = fontsUrlJson.getAsString();
        }

        // These keys are required: each is read with getAsString or getAsInt and no null check, so
        // a missing key throws NullPointerException out of parse.
        config.adWhirlApplicationKey = jsonConfig.get("adWhirlApplicationKey").getAsString();
        config.appDbId = jsonConfig.get("appDbId").getAsInt();
        config.appId = jsonConfig.get("appId").getAsString();
        config.appleAppId = jsonConfig.get("appleAppId").getAsString();
        config.appUrl = jsonConfig.get("appUrl").getAsString();
        config.appVersion = jsonConfig.get("appVersion").getAsString();
        config.companyName = jsonConfig.get("companyName").getAsString();
        config.iTunesVersion = jsonConfig.get("iTunesVersion").getAsString();
        config.language = jsonConfig.get("language").getAsString();
        config.requestProcessorUrl = jsonConfig.get("requestProcessorUrl").getAsString();
        config.showAds = jsonConfig.get("showAds").getAsString();
        config.snappiiVersion = jsonConfig.get("snappiiVersion").getAsString();
        config.stringsVersion = jsonConfig.get("stringsVersion").getAsString();
        config.appName = jsonConfig.get("appName").getAsString();
        JsonElement backButtonFunctionJson = jsonConfig.get("backButtonFunction");
        config.backButtonFunction = backButtonFunctionJson != null ? backButtonFunctionJson.getAsString() : "Close the app";

        JsonObject facebook =  jsonConfig.getAsJsonObject("Facebook");
        // When a Facebook object is present, its facebookClientId key is required; otherwise the
        // id stays an empty string.
        config.facebookAppId = facebook != null ? facebook.get("facebookClientId").getAsString() : "";


        config.amazonBucketName = jsonConfig.get("amazonBucketName").getAsString();
        JsonElement errorLogsEmailJson = jsonConfig.get("errorLogsEmail");
        if (errorLogsEmailJson != null && !errorLogsEmailJson.isJsonNull()) {
            config.errorLogsEmail = errorLogsEmailJson.getAsString();
        }
        // userId is optional, but a present key must hold a string-convertible value.
        if (jsonConfig.get("userId") != null) {
            config.userId = jsonConfig.get("userId").getAsString();
        }

        JsonElement appStateJson = jsonConfig.get("appState");
        if (appStateJson != null) {
            config.setAppState(appStateJson.getAsString());
        }
        JsonElement forceUpdateJson = jsonConfig.get("forceUpdate");
        if (forceUpdateJson != null) {
            config.setForceUpdate(forceUpdateJson.getAsString());
        }

        // Each flag changes only when its key exists, and it counts as on only for the integer 1.
        JsonElement showSettingsButtonOnFirstTabJson = jsonConfig.get("showSettingsButtonOnFirstTab");
        if (showSettingsButtonOnFirstTabJson != null) {
            config.showSettingsButtonOnFirstTab = showSettingsButtonOnFirstTabJson.getAsInt() == 1;
        }

        JsonElement showLoginButtonOnFirstTabJson = jsonConfig.get("showLogoutButtonOnFirstTab");
        if (showLoginButtonOnFirstTabJson != null) {
            config.showLoginButtonOnFirstTab = showLoginButtonOnFirstTabJson.getAsInt() == 1;
        }

        // Data sources must be parsed before tabs. Multiple choice lists, auto-fill settings and
        // data source form actions look sources up with getDataSourceById while their controls are
        // built.
        JsonElement dataSourcesJson = jsonConfig.get("dataSources");
        if (dataSourcesJson != null) {
            JsonArray dataSourcesArray = dataSourcesJson.getAsJsonArray();
            List<DataSource> sources = new ArrayList<DataSource>();
            for (int i = 0; i < dataSourcesArray.size(); i++) {
                DataSource source = DataSource.parceFromJson(dataSourcesArray.get(i).getAsJsonObject());
                // A source with id -1 gets an extra date field, named by
                // ReportDataSourceStub.REPORT_DATE_FIELD_ID, appended to its parsed fields.
                if (source.getId() == -1) {
                    DataField dateField = new DataField();
                    dateField.setName(ReportDataSourceStub.REPORT_DATE_FIELD_ID);
                    dateField.setFieldType("date");
                    source.getFields().add(dateField);
                }
                sources.add(source);
                // A remote source is followed by a second instance parsed again from the same
                // JSON, so both carry one id. getDataSourceById returns the first of the two, the
                // one added before the copy.
                if (source.isRemote()) {
                    DataSource shadowSource = DataSource.parceFromJson(dataSourcesArray.get(i).getAsJsonObject());
                    shadowSource.setId(shadowSource.getId());
                    sources.add(shadowSource);
                }
            }
            config.dataSources = sources.toArray(new DataSource[sources.size()]);
        }

        // The tabs array is required; a missing key throws NullPointerException.
        JsonArray tabsList = jsonConfig.get("tabs").getAsJsonArray();

        // controlMap must exist before addAdditionalControl runs and before any tab is parsed,
        // since both register controls in it and nested parsers read the shared helpers from it.
        config.controlMap = new HashMap<String, SnappiiButton>();
        config.tabs = new ArrayList<SnappiiButton>();

        config.addAdditionalControl();

        // Each tab is built by jsonToTab, registered under its final id and appended in config
        // order. The default form check here covers forms that are themselves tabs; form buttons
        // inside tabs are recorded by getButtonFromObj.
        for (int i = 0; i < tabsList.size(); i++) {
            JsonObject tabObj = tabsList.get(i).getAsJsonObject();
            SnappiiButton snappiiButton = config.jsonToTab(tabObj);
            config.addControlToControlMap(snappiiButton);
            config.tabs.add(snappiiButton);
            if (snappiiButton instanceof SignUpControl && ((SignUpControl)snappiiButton).isDefaultForm()) {
                config.defaultSignUpFormId = snappiiButton.getControlId();
            } else if (snappiiButton instanceof LoginControl && ((LoginControl)snappiiButton).isDefaultForm()){
                config.defaultLoginFormId = snappiiButton.getControlId();
            }
        }

        // The theme object and its viewTheme, tableTheme, cellTheme, searchBarTheme, navBarTheme
        // and buttonTheme parts are all required. The theme is read after the tabs, so globalFont
        // is still null while tabs and controls are being parsed.
        JsonObject themeJSObj = jsonConfig.get("theme").getAsJsonObject();
        JsonObject viewTheme = themeJSObj.get("viewTheme").getAsJsonObject();
        JsonElement globalFontJson = themeJSObj.get("globalFont");
        if (globalFontJson != null) {
            config.globalFont = globalFontJson.getAsString();
        } else {
            config.globalFont = "Default";
        }

        JsonObject backgroundColorJson = viewTheme.get("backgroundColor").getAsJsonObject();


        JsonObject tableTheme = themeJSObj.get("tableTheme").getAsJsonObject();
        JsonObject cellTheme = tableTheme.get("cellTheme").getAsJsonObject();

        config.backgroundColor = config.jsonToAppColor(backgroundColorJson);
        config.listBackgroundColor = config.jsonToAppColor(cellTheme.get("backgroundColor").getAsJsonObject());
        config.listAltBackgroundColor = config.jsonToAppColor(cellTheme.get("altBackgroundColor").getAsJsonObject());
        // The list header color comes from the cell textColor and the list text color from
        // detailTextColor; the foreground color is the table's sectionTextColor.
        config.listHeaderColor = config.jsonToAppColor(cellTheme.get("textColor").getAsJsonObject());
        config.listTextColor = config.jsonToAppColor(cellTheme.get("detailTextColor").getAsJsonObject());
        config.foregroundColor = config.jsonToAppColor(tableTheme.get("sectionTextColor").getAsJsonObject());
        // The search background and the navigation bar colors both come from a tintColor object,
        // of searchBarTheme and navBarTheme respectively.
        config.searchBackgroundColor = config.jsonToAppColor(themeJSObj.get("searchBarTheme").getAsJsonObject().get("tintColor").getAsJsonObject());
        ControlTheme theme = new ControlTheme();
        JsonObject buttonTheme1 = themeJSObj.get("buttonTheme").getAsJsonObject();
        theme.setBackgroundColor(config.jsonToAppColor(buttonTheme1.get("backgroundColor").getAsJsonObject()));
        config.setNavBarColor(config.jsonToAppColor(themeJSObj.get("navBarTheme").getAsJsonObject().get("tintColor").getAsJsonObject()));
        // The button text color is the Normal entry of titleColor.
        theme.setTextColor(config.jsonToAppColor(buttonTheme1.get("titleColor").getAsJsonObject().get("Normal").getAsJsonObject()));

        JsonElement fontJson = buttonTheme1.get("font");
        // A button theme without font falls back to the global font, which is "Default" when the
        // theme has no globalFont.
        String font = fontJson == null ? config.globalFont : fontJson.getAsString();
        theme.setFont(font);

        // pressColor is optional; without it the theme's press color is null.
        AppColor pressColor = buttonTheme1.get("pressColor") != null
                ? config.jsonToAppColor(buttonTheme1.get("pressColor").getAsJsonObject()) : null;
        theme.setPressColor(pressColor);

        config.buttonTheme = theme;

        // PayPal settings are optional and are parsed from the PayPal object only when it exists.
        JsonElement payPal = jsonConfig.get("PayPal");
        if (payPal != null) {
            JsonObject paypalObj = payPal.getAsJsonObject();
            config.paypalSettings = PaypalSettings.parseJson(paypalObj);
        }
        // Both arrays are copied element by element into String arrays; an empty JSON array gives
        // an empty array, not null.
        JsonElement membershipPurchaseItemsJson = jsonConfig.get("membershipPurchaseItems");
        if (membershipPurchaseItemsJson != null) {
            JsonArray membersObj = membershipPurchaseItemsJson.getAsJsonArray();
            String[] memberIds = new String[membersObj.size()];
            for (int i = 0; i < memberIds.length; i++) {
                memberIds[i] = membersObj.get(i).getAsString();
            }
            config.membershipPurchaseItems = memberIds;
        }
        JsonElement registrationTypesJson = jsonConfig.get("registrationTypes");
        if (registrationTypesJson != null) {
            JsonArray regTypesObj = registrationTypesJson.getAsJsonArray();
            String[] regTypes = new String[regTypesObj.size()];
            for (int i = 0; i < regTypes.length; i++) {
                regTypes[i] = regTypesObj.get(i).getAsString();
            }
            config.registrationTypes = regTypes;
        }
        JsonElement memberTypeJson = jsonConfig.get("memberType");
        if (memberTypeJson != null) {
            config.memberType = memberTypeJson.getAsString();
        }

        // Runs only after every tab is parsed, because a navigation button can refer to a
        // Community tab that appears later in the tabs array.
        config.fixControlsIdsForNavigationButtons();

        // The full JSON, even when it arrived wrapped in XML, is saved under the name from
        // getConfigFileCacheName, replacing any earlier content of that file. getJsonConfigString
        // reads it back, and an IOException here fails the whole parse.
        File file = SnappiiApplication.getInstance().getFileManager().getFile(getConfigFileCacheName(config));
        Files.write(jsonConfig.toString(), file, Charset.forName("UTF-8"));
        return config;
    }

    /**
     * dataFormat 0 means the JSON sits inside the XML CDATA wrapper and 1 means raw JSON; any
     * other value throws IllegalArgumentException.
     */
    public static String getConfigString(String configString, int dataFormat) {
        String jsonConfigString;

        switch (dataFormat) {
            case 0:
                jsonConfigString = getJsonStringConfigFromXml(configString);
                break;
            case 1:
                jsonConfigString = configString;
                break;
            default:
                throw new IllegalArgumentException("Unsuported config type!");
        }
        return jsonConfigString;
    }

    /**
     * Builds a PurchaseConfig from the optional subscriptions object and the optional
     * adRemovalProductId key. It is stored only when at least one of them exists, so
     * getPurchaseConfig stays null for configs without either.
     */
    private static void parseInAppPurchaseConfig(Config config, JsonObject jsonConfig) {
        boolean isPurchaseConfigExist = false;
        PurchaseConfig purchaseConfig = new PurchaseConfig();
        JsonElement subscriptionsElement = jsonConfig.get("subscriptions");
        if (subscriptionsElement != null) {
            JsonObject subscriptionsJsonObject = subscriptionsElement.getAsJsonObject();

            Integer maxFreeSubmissions = null;
            // MaxFreeSubmissions is optional: a missing key or a non-numeric value leaves null,
            // because any exception from the read is swallowed. FreeSubmissionsRate below has no
            // such guard and is required.
            try {
                maxFreeSubmissions = subscriptionsJsonObject.get("MaxFreeSubmissions").getAsInt();
            } catch (Exception ignored) {}
            purchaseConfig.setMaxFreeSubmissions(maxFreeSubmissions);
            String freeSubmissionsRate = subscriptionsJsonObject.get("FreeSubmissionsRate").getAsString();
            purchaseConfig.setFreeSubmissionRate(freeSubmissionsRate);


            // enforceRegistration is optional in the same way and counts as on only for 1.
            int enforceRegistration = 0;
            try {
                enforceRegistration =  subscriptionsJsonObject.get("enforceRegistration").getAsInt();
            } catch (Exception ignored) {}

            purchaseConfig.setEnforceRegistration(enforceRegistration == 1);

            JsonArray productsJsonArray = subscriptionsJsonObject.get("products").getAsJsonArray();
            // A product with rate "monthly" sets the monthly id and any other rate sets the yearly
            // id, so when several products share a kind the last one in the array wins. The
            // products array and each productId and rate are required.
            for (JsonElement productsJsonElement : productsJsonArray) {
                JsonObject productJsonObject = productsJsonElement.getAsJsonObject();
                String productId = productJsonObject.get("productId").getAsString();
                String rate = productJsonObject.get("rate").getAsString();
                if ("monthly".equals(rate)) {
                    purchaseConfig.setMonthlySubscription(productId);
                } else {
                    purchaseConfig.setYearlySubscription(productId);
                }
            }
            isPurchaseConfigExist = true;
        }
        JsonElement adRemovelJsonElement = jsonConfig.get("adRemovalProductId");
        if (adRemovelJsonElement != null) {
            String asString = adRemovelJsonElement.getAsString();
            purchaseConfig.setAdRemovalProductId(asString);
            isPurchaseConfigExist = true;
        }
        if (isPurchaseConfigExist) {
            config.setPurchaseConfig(purchaseConfig);
        }
    }

    // strips the <app><![CDATA[ ... ]]></app> wrapper around the JSON config
    private static String getJsonStringConfigFromXml(String configString) {
        String prefix = "<app><![CDATA[";
        String suffix = "]]></app>";
        // The fixed number of characters is cut from each end without checking the text. For
        // example <app><![CDATA[{"a":1}]]></app> gives {"a":1}, and a string shorter than prefix
        // plus suffix throws StringIndexOutOfBoundsException.
        String substring = configString.substring(prefix.length(), configString.length() - suffix.length());
        return substring;
    }

    /**
     * Names the cache file from the app database id and version: appDbId 42 and appVersion "1.3"
     * give "42-1.3". Two configs with the same id and version share one file.
     */
    private static String getConfigFileCacheName(Config config) {
        return config.getAppDbId() + "-" + config.getAppVersion();
    }

    /**
     * Reads alpha as a double and red, blue and green as ints, and passes them to AppColor in that
     * order; each key is required.
     */
    public AppColor jsonToAppColor(JsonObject obj) {
        AppColor color = new AppColor(obj.get("alpha").getAsDouble(),
                obj.get("red").getAsInt(),
                obj.get("blue").getAsInt(),
                obj.get("green").getAsInt());
        return color;
    }

    /**
     * Turns one control object into a SnappiiButton. A plain button first gets the fields shared
     * by all types (ads, scaled frame, image, ids, formulas, titles, font). The controlType string
     * then picks a specialised class: inline kinds replace the button, while full-screen kinds
     * become the button's target under the original id and the button takes a new Guid. Nested
     * control lists recurse into this method. On success the result is registered in controlMap
     * before it is returned, and an unknown type returns the plain button.
     */
    public SnappiiButton getButtonFromObj(JsonObject ctrlObj) {
        try {
            SnappiiButton button = new SnappiiButton();
            button.setAdSettings(AdSettings.parse(ctrlObj));
            JsonObject frameObj = ctrlObj.get("frame").getAsJsonObject();
            SnappiiFrame frame = getFrameFromObj(frameObj);
            button.setFrame(frame);

            JsonElement imageUrl = ctrlObj.get("imageUrl");
            // The button starts as an image button and turns into a text button when imageUrl is
            // missing or blank, so a whitespace-only URL counts as no image.
            button.setControlType(ControlType.BUTTON_IMAGE);
            if (imageUrl == null || StringUtils.isBlank(imageUrl.getAsString())) {
                button.setControlType(ControlType.BUTTON_TEXT);
            } else {
                button.setImageUrl(imageUrl.getAsString());
            }

            JsonElement controlId = ctrlObj.get("controlId");
            button.setControlIdFromJson(controlId);

            JsonElement tableInputId = ctrlObj.get("tableInputId");
            // The value _dontuse_ marks no table input and is skipped.
            if (tableInputId != null && !"_dontuse_".equals(tableInputId.getAsString())) {
                button.setTableInputId(tableInputId.getAsString());
            }

            // controlType is required; its value drives the branch chosen below.
            String type = ctrlObj.get("controlType").getAsString();
            button.setControlTypeConfig(type);

            // roundCorners is true only for the string 1.
            JsonElement roundCorners = ctrlObj.get("roundCorners");
            if (roundCorners != null) {
                button.setRoundCorners("1".equals(roundCorners.getAsString()));
            }

            if (ctrlObj.has("linkedLabelId")) {
                button.setLinkedControlId(ctrlObj.get("linkedLabelId").getAsString());
            }

            // Optional keys are read up front. Each type branch below uses the ones it needs, and
            // null means the key is absent.
            JsonElement emailAddress = ctrlObj.get("emailAddress");
            JsonElement emailFieldId = ctrlObj.get("emailFieldId");
            JsonElement textFieldId = ctrlObj.get("textFieldId");
            JsonElement text = ctrlObj.get("text");
            JsonElement youTubeEmbedCode = ctrlObj.get("YouTubeEmbedCode");
            JsonElement urlFieldId = ctrlObj.get("urlFieldId");
            JsonElement mediaFieldId = ctrlObj.get("mediaFieldId");
            JsonElement thumbnailFieldId = ctrlObj.get("thumbnailFieldId");
            JsonElement dataSourceId = ctrlObj.get("dataSourceId");
            JsonElement url = ctrlObj.get("url");
            JsonElement mediaUrl = ctrlObj.get("mediaUrl");
            JsonElement thumbnailUrl = ctrlObj.get("thumbnailUrl");
            JsonElement imageFieldId = ctrlObj.get("imageFieldId");
            JsonElement isSharingEnabled = ctrlObj.get("isSharingEnabled");
            JsonElement modeJson = ctrlObj.get("mode");
            JsonElement operationName = ctrlObj.get("operationName");
            JsonElement consumerId = ctrlObj.get("consumerId");
            JsonElement typeJson = ctrlObj.get("type");
            JsonElement initNavigationBarTitle = ctrlObj.get("initNavigationBarTitle");
            JsonElement locationFieldId = ctrlObj.get("locationFieldId");
            JsonElement tabId = ctrlObj.get("tabId");

            JsonElement tabType = ctrlObj.get("tabType");
            JsonElement required = ctrlObj.get("required");
            // Inputs use loginField and fall back to signUpField when loginField is absent.
            JsonElement loginField = ctrlObj.get("loginField") != null ? ctrlObj.get("loginField") : ctrlObj.get("signUpField");
            JsonElement scrollable = ctrlObj.get("scrollable");
            JsonElement parameterName = ctrlObj.get("parameterName");
            JsonElement name = ctrlObj.get("name");
            JsonElement fieldId = ctrlObj.get("fieldId");
            JsonElement placeHolder = ctrlObj.get("placeHolder");
            JsonElement isAutoMoveIfHidden = ctrlObj.get("autoMoveOtherControlToFillSpace");

            // Either formula can be null, because each exists only when its switch key is 1.
            Formula enablingFormula = parseEnableDisableFormula(ctrlObj);
            Formula showingFormula = parseShowHideFormula(ctrlObj);

            button.setEnablingFormula(enablingFormula);
            button.setViewingFormula(showingFormula);

            JsonElement formView = ctrlObj.get("formView");
            ctrlObj.get("showButtons");
            ctrlObj.get("reload");
            JsonElement showMessages = ctrlObj.get("showMessages");
            JsonElement subject = ctrlObj.get("subject");
            JsonElement phoneNumber = ctrlObj.get("phoneNumber");
            JsonElement phoneFieldId = ctrlObj.get("phoneFieldId");
            JsonElement addressFieldId = ctrlObj.get("addressFieldId");
            JsonElement codeImageFieldId = ctrlObj.get("codeImageFieldId");
            JsonElement codeDataFieldId = ctrlObj.get("codeDataFieldId");
            JsonElement codeImageParameterName = ctrlObj.get("imageParameterName");
            JsonElement title = ctrlObj.get("title");

            // The label text comes from title, while the screen title prefers
            // initNavigationBarTitle and falls back to title. With neither key, both stay unset.
            if (title != null) {
                button.setLabel(title.getAsString());
            }

            if (initNavigationBarTitle != null) {
                button.setTitle(initNavigationBarTitle.getAsString());
            } else if (title != null) {
                button.setTitle(title.getAsString());
            }


            // Custom fonts are also added to the shared fonts set, where repeated names collapse.
            JsonElement customFont = ctrlObj.get("customFont");
            if (customFont != null) {
                String fontName = customFont.getAsString();
                button.setCustomFontName(fontName);
                fonts.add(fontName);
            }

            // EmailButton and SendEmailButton both build an EmailButton. Field ids have their
            // angle brackets removed, so <email> becomes email; most field id values below are
            // stripped the same way.
            if (type.equals("EmailButton") || type.equals("SendEmailButton")) {
                EmailButton emailBtn = new EmailButton(button);
                if (emailAddress != null) {
                    emailBtn.setEmailAddress(emailAddress.getAsString());
                }
                if (emailFieldId != null) {
                    emailBtn.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (textFieldId != null) {
                    emailBtn.setEmailTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    emailBtn.setEmailText(text.getAsString());
                }
                button = emailBtn;
            } else if (type.equals("VideoButton") || type.equals("Video")) {
                VideoButton videoBtn = new VideoButton(button.getControlId());
                button.setControlId(Utils.Guid());
                videoBtn.setControlType(ControlType.FULL_SCREEN);
                if (youTubeEmbedCode != null) {
                    videoBtn.setYouTubeEmbedCode(youTubeEmbedCode.getAsString());
                }
                if (urlFieldId != null) {
                    videoBtn.setUrlFieldId(urlFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                addControlToControlMap(videoBtn);
                button.setControl(videoBtn);
            } else if (type.equals("Label")) {
                Label label = new Label(button);
                JsonElement adjustsFontSizeToWidth = ctrlObj.get("adjustsFontSizeToWidth");
                if (adjustsFontSizeToWidth != null) {
                    label.setAdjustsFontSizeToWidth(adjustsFontSizeToWidth.getAsInt());
                }
                JsonElement autoHeight = ctrlObj.get("autoHeight");
                if (autoHeight != null) {
                    label.setAutoHeight(autoHeight.getAsString());
                }
                label.setColor(jsonToAppColor(ctrlObj.get("color").getAsJsonObject()));
                // Font sizes are scaled by scaleY, so 14 at a scale of 3.375 becomes 47.25;
                // minFontSize gets the same factor.
                label.setFontSize(ctrlObj.get("fontSize").getAsDouble() * scaleY);
                JsonElement minFontSize = ctrlObj.get("minFontSize");
                if (minFontSize != null) {
                    label.setMinFontSize(minFontSize.getAsDouble() * scaleY);
                }

                JsonElement numberOfLines = ctrlObj.get("numberOfLines");
                if (numberOfLines != null) {
                    label.setNumberOfLines(numberOfLines.getAsInt());
                }
                String textString;
                if (text != null) {
                    textString = text.getAsString();

                    // First pass on the text: any text holding both < and > is stored as a field
                    // id with every bracket removed, and other text is stored as plain text.
                    if (textString.contains("<") && textString.contains(">")) {
                        label.setTextFieldId(textString.replace("<", "").replace(">", ""));
                    } else {
                        label.setText(textString);
                    }
                }
                JsonElement textAlignment = ctrlObj.get("textAlignment");
                if (textAlignment != null) {
                    label.setTextAlignment(textAlignment.getAsString());
                }
                JsonElement verticalAlign = ctrlObj.get("verticalAlign");
                if (verticalAlign != null) {
                    label.setVerticalAlign(verticalAlign.getAsString());
                }
                // Second pass over the same text. An explicit textFieldId key wins, and the raw
                // text is kept as well. Otherwise a text that is a single placeholder, such as
                // <price>, binds to the field price unless useDataSource is 0, in which case it is
                // shown as literal text; any other text is shown as is.
                textString = "";
                if (text != null) {
                    textString = text.getAsString();
                }
                if (textFieldId != null) {
                    String fieldIdStr = textFieldId.getAsString().replace("<", "").replace(">", "");
                    label.setTextFieldId(fieldIdStr);
                    label.setText(textString);
                } else {
                    Pattern pattern = Pattern.compile("<([^<>]*)>");
                    if (pattern.matcher(textString).matches()) {
                        boolean useDataSource = true;
                        JsonElement useDataSourceJsonElement = ctrlObj.get("useDataSource");
                        if (useDataSourceJsonElement != null) {
                            useDataSource = !"0".equals(useDataSourceJsonElement.getAsString());
                        }
                        if (useDataSource) {
                            String replace = textString.replace("<", "").replace(">", "");
                            label.setTextFieldId(replace);
                        } else {
                            label.setText(textString);
                        }
                    } else {
                        label.setText(textString);
                    }
                }
                // A dataSourceId that is not a number is logged and ignored instead of failing the
                // control.
                if (dataSourceId != null) {
                    try {
                        label.setDataSourceId(dataSourceId.getAsInt());
                    } catch (NumberFormatException e) {
                        Log.e(e.getMessage(), e.getMessage(), e);
                    }
                }
                // forButton marks the label as attached to a button; only then is linkedButtonId
                // read as its linked control.
                if (ctrlObj.has("forButton")) {
                    label.setForButton(ctrlObj.get("forButton").getAsInt() == 1);
                }
                if (ctrlObj.has("forButton") && ctrlObj.get("forButton").getAsInt() == 1 && ctrlObj.has("linkedButtonId")) {
                    label.setLinkedControlId(ctrlObj.get("linkedButtonId").getAsString());
                }

                button = label;
            } else if (type.equals("Image")) {
                Image image = new Image(button);
                // A url containing both angle brackets becomes an image field id instead of a URL.
                // An imageFieldId key, applied afterwards, overrides it.
                if (url != null) {
                    String urlString = url.getAsString();
                    if (urlString.contains("<") && urlString.contains(">")) {
                        image.setImageFieldId(urlString.replace("<", "").replace(">", ""));
                    } else {
                        image.setImageUrl(urlString);
                    }
                }
                if (imageFieldId != null) {
                    image.setImageFieldId(imageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (ctrlObj.has("keepImageRatio")) {
                    image.setKeepOriginalRatio(ctrlObj.get("keepImageRatio").getAsInt() == 1);
                }
                button = image;
            } else if ("AudioPlayer".equals(type)) {
                AudioPlayer audioPlayer = new AudioPlayer(button);
                if (mediaFieldId != null) {
                    audioPlayer.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrl != null) {
                    audioPlayer.setMediaUrl(mediaUrl.getAsString());
                }
                button = audioPlayer;
            } else if ("VideoPlayer".equals(type)) {
                VideoPlayer videoPlayer = new VideoPlayer(button);
                if (mediaFieldId != null) {
                    videoPlayer.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrl != null) {
                    videoPlayer.setMediaUrl(mediaUrl.getAsString());
                }
                if (thumbnailFieldId != null) {
                    videoPlayer.setThumbnailFieldId(thumbnailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (thumbnailUrl != null) {
                    videoPlayer.setThumbnailUrl(thumbnailUrl.getAsString());
                }
                button = videoPlayer;
            } else if (type.equals("LoginButton")) {
                LoginButton login = new LoginButton(button);
                if (modeJson != null) {
                    String mode = modeJson.getAsString();
                    login.setGeneralMode(mode.equals("General"));
                }
                if (operationName != null) {
                    login.setOperationName(operationName.getAsString());
                }
                if (consumerId != null) {
                    login.setConsumerId(consumerId.getAsInt());
                }
                button = login;
            } else if (type.equals("SignupButton")) {
                SignupButton signupButton = new SignupButton(button);
                button = signupButton;
            } else if (type.equals("BrowserButton")) {

                BrowserButton browser;
                if (typeJson != null && "view".equals(typeJson.getAsString())) {
                    browser = new BrowserButton(button);
                    browser.setControlType(ControlType.FRAME);
                    button = browser;
                } else {
                    browser = new BrowserButton(button.getControlId());
                    button.setControlId(Utils.Guid());
                    browser.setControlType(ControlType.FULL_SCREEN);
                    addControlToControlMap(browser);
                    button.setControl(browser);
                }
                if (url != null) {
                    browser.setUrl(url.getAsString());
                }
                JsonElement html = ctrlObj.get("html");
                if (html != null) {
                    browser.setHtml(html.getAsString());
                }
                if (urlFieldId != null) {
                    browser.setUrlFieldId(urlFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement htmlFieldId = ctrlObj.get("htmlFieldId");
                if (htmlFieldId != null) {
                    browser.setHtmlFieldId(htmlFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement codeSource = ctrlObj.get("codeSource");
                if (codeSource != null) {
                    browser.setCodeSource(codeSource.getAsString());
                }
                JsonElement zipFileUrl = ctrlObj.get("zipFileUrl");
                if (zipFileUrl != null) {
                    browser.setZipFileUrl(zipFileUrl.getAsString());
                }
                JsonElement indexPath = ctrlObj.get("indexPath");
                if (indexPath != null) {
                    browser.setIndexPath(indexPath.getAsString());
                }
                JsonElement newWebTab = ctrlObj.get("newWebTab");
                if (newWebTab != null) {
                    browser.setNewWebTab(newWebTab.getAsBoolean());
                }
                if (typeJson != null) {
                    browser.setType(typeJson.getAsString());
                }
            } else if (type.equals("CallButton")) {
                CallButton call = new CallButton(button);
                if (phoneNumber != null) {
                    call.setPhoneNumber(phoneNumber.getAsString());
                }
                if (phoneFieldId != null) {
                    call.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = call;
            } else if (type.equals("SendTextButton")) {
                SendSMSButton sendSmsButton = new SendSMSButton(button);
                if (phoneNumber != null) {
                    sendSmsButton.setPhoneNumber(phoneNumber.getAsString());
                }
                if (phoneFieldId != null) {
                    sendSmsButton.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    sendSmsButton.setMessageText(text.getAsString());
                }
                if (textFieldId != null) {
                    sendSmsButton.setMessageTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = sendSmsButton;
            } else if (type.equals("AddToContactsButton")) {
                AddToContactsButton addToContactsButton = new AddToContactsButton(button);
                JsonElement nameFieldId = ctrlObj.get("nameFieldId");
                if (nameFieldId != null) {
                    addToContactsButton.setNameFieldId(nameFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (addressFieldId != null) {
                    addToContactsButton.setAddressFieldId(addressFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (phoneFieldId != null) {
                    addToContactsButton.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (emailFieldId != null) {
                    addToContactsButton.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement companyFieldId = ctrlObj.get("companyFieldId");
                if (companyFieldId != null) {
                    addToContactsButton.setCompanyFieldId(companyFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement homePageFieldId = ctrlObj.get("homePageFieldId");
                if (homePageFieldId != null) {
                    addToContactsButton.setHomePageFieldId(homePageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = addToContactsButton;
            } else if (type.equals("PostFacebookButton")) {
                PostFacebookButton postFacebookButton = new PostFacebookButton(button);
                if (textFieldId != null) {
                    postFacebookButton.setTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    postFacebookButton.setPostText(text.getAsString());
                }
                button = postFacebookButton;
            } else if (type.equals("PostTwitterButton")) {
                PostTwitterButton postTwitterButton = new PostTwitterButton(button);
                if (textFieldId != null) {
                    postTwitterButton.setTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    postTwitterButton.setPostText(text.getAsString());
                }
                button = postTwitterButton;
            } else if (type.equals("MapButton")) {
                JsonElement locations = ctrlObj.get("locations");
                MapNearbyControl map;

                if (locationFieldId == null && locations == null) {
                    map = new MapNearbyControl(button.getControlId());
                    map.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_ITEM));
                } else {
                    map = new MapButton(button.getControlId());
                    if (locationFieldId != null) {
                        ((MapButton) map).setLocationFieldId(locationFieldId.getAsString().replace("<", "").replace(">", ""));
                    }
                    JsonElement pinFieldId = ctrlObj.get("pinFieldId");
                    if (pinFieldId != null) {
                        ((MapButton) map).setPinFieldId(pinFieldId.getAsString().replace("<", "").replace(">", ""));
                    }
                    if (locations != null) {
                        JsonObject obj = locations.getAsJsonObject();
                        // A fixed location is used only when both latitude and longitude are
                        // present; textAddress is an optional description.
                        if (obj.get("latitude") != null && obj.get("longitude") != null) {
                            SLocationValue sLocationValue = new SLocationValue();
                            sLocationValue.setLatitude(obj.get("latitude").getAsDouble());
                            sLocationValue.setLongitude(obj.get("longitude").getAsDouble());
                            if (obj.get("textAddress") != null) {
                                sLocationValue.setDescription(obj.get("textAddress").getAsString());
                            }
                            ((MapButton) map).setLocation(sLocationValue);
                        }
                    }
                }
                button.setControlId(Utils.Guid());

                map.setControlType(ControlType.FULL_SCREEN);
                // When controlId is present, the map's id is set from its raw string after
                // construction.
                if (controlId != null) {
                    map.setControlId(controlId.getAsString());
                }
                if (initNavigationBarTitle != null) {
                    map.setTitle(initNavigationBarTitle.getAsString());
                    button.setTitle(initNavigationBarTitle.getAsString());
                }
                addControlToControlMap(map);
                button.setControl(map);
            } else if (type.equals("RSSReaderButton")) {
                RSSReaderButton rss = new RSSReaderButton(button.getControlId());
                button.setControlId(Utils.Guid());
                rss.setControlType(ControlType.FULL_SCREEN);
                // initNavigationBarTitle is required for RSS readers, as for the other full-screen
                // buttons that read it without a null check. A missing key ends in the wrapped
                // IllegalArgumentException from the catch below.
                rss.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());
                if (tabId != null) {
                    rss.setTabId(tabId.getAsString());
                }
                if (tabType != null) {
                    rss.setTabType(tabType.getAsString());
                }
                if (urlFieldId != null) {
                    rss.setUrlFieldId(urlFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (url != null) {
                    rss.setUrl(url.getAsString());
                }
                // Feed items open in the shared web item browser.
                rss.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_WEB_ITEM));
                addControlToControlMap(rss);
                button.setControl(rss);
            } else if (type.equals("TextInput")) {
                TextInput input = new TextInput(button);
                input.setDataType(DataType.resolveType(ctrlObj.get("dataType").getAsString()));
                JsonElement defaultValueJsonElement = ctrlObj.get("default");
                if (defaultValueJsonElement != null) {
                    String defaultValue = defaultValueJsonElement.getAsString();
                    input.setDefaultValue(defaultValue);
                }
                input.setRequired("1".equals(required.getAsString()));
                input.setScrollable("1".equals(scrollable.getAsString()));
                input.setSendDataCopy(ctrlObj.get("sendDataCopy") != null && "1".equals(ctrlObj.get("sendDataCopy").getAsString()));
                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(fieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                if (loginField != null) {
                    input.setLoginField(loginField.getAsString());
                }
                button = input;
            } else if (type.equals("AudioInput")) {
                AudioInput input = new AudioInput(button);
                input.setRequired("1".equals(required.getAsString()));
                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));
                if (mediaFieldId != null) {
                    input.setFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = input;
            } else if (type.equals("VideoInput")) {
                VideoInput input = new VideoInput(button);
                input.setRequired("1".equals(required.getAsString()));
                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));
                if (mediaFieldId != null) {
                    input.setFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (thumbnailFieldId != null) {
                    input.setThumbnailFieldId(thumbnailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = input;
            } else if (type.equals("NumberCalculatedField") ||
                    type.equals("DatetimeCalculatedField") ||
                    type.equals("TextCalculatedField")) {
                // The three calculated field kinds share CalculatedField, which reads its own
                // settings from the raw control object and is also given this Config.
                CalculatedField input = new CalculatedField(button, ctrlObj, this);
                button = input;
            } else if (type.equals("DSCalculatedField")) {
                DSCalculatedField input = new DSCalculatedField(button, ctrlObj, this);
                button = input;
            } else if (type.equals("DatetimeInput")) {
                DatetimeInput input = new DatetimeInput(button);
                input.setFormat(DataType.resolveType(ctrlObj.get("format").getAsString()));
                if (required != null) {
                    input.setRequired("1".equals(required.getAsString()));
                }
                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(fieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                if (loginField != null) {
                    input.setLoginField(loginField.getAsString());
                }
                // A default given as an array uses its first non-blank entry: ["", " ", "abc"]
                // gives "abc", and an array of only blank entries sets no default.
                if (ctrlObj.get("default") != null) {
                    JsonElement dafaultValue = ctrlObj.get("default");
                    if (dafaultValue.isJsonArray()) {
                        for (JsonElement jsonElement : dafaultValue.getAsJsonArray()) {
                            String defaultValue = jsonElement.getAsString();
                            if (StringUtils.isNotBlank(defaultValue)) {
                                input.setDefaultValue(defaultValue);
                                break;
                            }
                        }
                    } else {
                        input.setDefaultValue(dafaultValue.getAsString());
                    }
                }
                button = input;
            } else if (type.equals("EmailPhotoButton")) {
                EmailPhotoButton photo = new EmailPhotoButton(button);
                photo.setEmailAddress(emailAddress.getAsString());
                photo.setSubject(subject.getAsString());
                button = photo;
            } else if (type.equals("PhotoInput")) {
                PhotoInput photo = new PhotoInput(button);
                photo.setRequired("1".equals(required.getAsString()));

                photo.setParameterName(parameterName.getAsString());
                if (imageFieldId != null) {
                    photo.setFieldId(imageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (name != null) {
                    photo.setName(name.getAsString());
                }
                photo.setAllowMemos(1 == ctrlObj.get("allowMemos").getAsInt());
                button = photo;
            } else if (type.equals("LocationInput")) {
                LocationInput loc = new LocationInput(button);

                if (parameterName != null) {
                    loc.setParameterName(parameterName.getAsString());
                }
                loc.setAddressParameterName(ctrlObj.get("addressParameterName").getAsString());
                loc.setIncludeMapImage("1".equals(ctrlObj.get("includeMapImage").getAsString()));
                loc.setLatitudeParameterName(ctrlObj.get("latitudeParameterName").getAsString());
                loc.setLongitudeParameterName(ctrlObj.get("longitudeParameterName").getAsString());
                JsonElement mapImageParameterName = ctrlObj.get("mapImageParameterName");
                if (name != null) {
                    loc.setName(name.getAsString());
                }
                if (mapImageParameterName != null) {
                    loc.setMapImageParameterName(mapImageParameterName.getAsString());
                }
                loc.setRequired("1".equals(required.getAsString()));

                if (locationFieldId != null) {
                    loc.setLocationFieldId(locationFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (addressFieldId != null) {
                    loc.setAddressFieldId(addressFieldId.getAsString().replace("<", "").replace(">", ""));
                }

                JsonElement mapImageFieldId = ctrlObj.get("mapImageFieldId");
                if (mapImageFieldId != null) {
                    loc.setMapImageFieldId(mapImageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                // The default counts as on only when it is exactly <user.location>; any other
                // default turns it off.
                if (ctrlObj.get("default") != null) {
                    loc.setDefaultValue("<user.location>".equals(ctrlObj.get("default").getAsString()));
                }
                button = loc;
            } else if (type.equals("BarCodeInput") || type.equals("QRCodeInput")) {
                CodeInput codeInput = new CodeInput(button);
                if (type.equals("QRCodeInput")) {
                    codeInput.setQRCode(true);
                }
                if (required != null) {
                    codeInput.setRequired("1".equals(required.getAsString()));
                }
                codeInput.setParameterName(parameterName.getAsString());
                codeInput.setParameterImageName(codeImageParameterName.getAsString());
                if (codeDataFieldId != null) {
                    codeInput.setCodeDataFieldId(codeDataFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (codeImageFieldId != null) {
                    codeInput.setCodeImageFieldId(codeImageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (name != null) {
                    codeInput.setName(name.getAsString());
                }
                button = codeInput;
            } else if (type.equals("CustomButton")) {
                CustomButton custom = new CustomButton(button);
                custom.setTitle(initNavigationBarTitle.getAsString());

                JsonArray controlsJson = ctrlObj.get("controls").getAsJsonArray();
                List<SnappiiButton> controls = new ArrayList<SnappiiButton>();
                for (int i = 0; i < controlsJson.size(); i++) {
                    JsonObject obj = controlsJson.get(i).getAsJsonObject();
                    controls.add(getButtonFromObj(obj));
                }
                custom.setControls(controls);
                button = custom;
            } else if (type.equals("MultipleChoiceList")) {
                MultipleChoiceList input = new MultipleChoiceList(button);

                JsonElement selectionTypeJson = ctrlObj.get("selectionType");
                if (selectionTypeJson != null) {
                    input.setSelectionType("single".equals(selectionTypeJson.getAsString())
                            ? MultipleChoiceList.SelectionType.SINGLE : MultipleChoiceList.SelectionType.MULTIPLE);
                } else {
                    input.setSelectionType(MultipleChoiceList.SelectionType.SINGLE);
                }

                JsonElement viewModeJson = ctrlObj.get("viewMode");
                if (viewModeJson != null) {
                    input.setViewMode("Extended View".equals(viewModeJson.getAsString())
                            ? MultipleChoiceList.ViewMode.EXTENDED : MultipleChoiceList.ViewMode.STANDARD);
                } else {
                    input.setViewMode(MultipleChoiceList.ViewMode.STANDARD);
                }

                input.setRequired("1".equals(required.getAsString()));

                // With useOptionsDataSource 1 the options come from a data source.
                // optionDataSourceId and bindingFieldId are required, and the search conditions
                // are parsed against the source found by getDataSourceById, so data sources must
                // already be loaded.
                if (ctrlObj.get("useOptionsDataSource") != null && ctrlObj.get("useOptionsDataSource").getAsInt() == 1) {
                    input.setChoiceListSource(MultipleChoiceList.ChoiceListSource.DATA_SOURCE);
                    ChoiceFromDBOptions choiceFromDBOptions = new ChoiceFromDBOptions();
                    choiceFromDBOptions.setDataSourceId(ctrlObj.get("optionDataSourceId").getAsInt());
                    choiceFromDBOptions.setFieldId(ctrlObj.get("bindingFieldId").getAsString());
                    if (ctrlObj.get("multiChoiceParentControl") != null) {
                        choiceFromDBOptions.setParentMultipleInputId(ctrlObj.get("multiChoiceParentControl").getAsString());
                    }
                    choiceFromDBOptions.setSearchConditionList(
                            ParsingUtils.parseServerConditions(ctrlObj.get("listSearchOptions"), getDataSourceById(choiceFromDBOptions.getDataSourceId())).serverSearchConditionList);
                    choiceFromDBOptions.setSortOptions(ParsingUtils.parseServerSortConditions(ctrlObj.get("listSortOptions")).serverSortOptions);

                    input.setDbOptions(choiceFromDBOptions);
                } else {
                    // Otherwise the options come from the options array, and both that array and
                    // allowAddOptions are required; an empty array leaves the options unset.
                    input.setChoiceListSource(MultipleChoiceList.ChoiceListSource.STATIC_LIST);

                    input.setAllowAddOptions("1".equals(ctrlObj.get("allowAddOptions").getAsString()));
                    JsonArray array = ctrlObj.get("options").getAsJsonArray();
                    if (array.size() > 0) {
                        List<String> choices = new ArrayList<String>();
                        for (int i = 0; i < array.size(); i++) {
                            choices.add(array.get(i).getAsString());
                        }
                        input.setOptions(choices);
                    }
                }

                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(fieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                if (loginField != null) {
                    input.setLoginField(loginField.getAsString());
                }
                JsonElement delimiter = ctrlObj.get("delimiter");
                input.setDelimiter(delimiter != null ? delimiter.getAsString() : ", ");
                button = input;

            } else if (type.equals("NearbyNoCategoriesButton")) {
                NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(button.getControlId());
                button.setControlId(Utils.Guid());
                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());
                JsonElement searchText = ctrlObj.get("searchText");
                if (searchText != null) {
                    nearby.setSearchText(searchText.getAsString());
                }
                nearby.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());

                // Only a missing imageUrl gets the fixed fallback image URL; a blank imageUrl is
                // kept as is.
                if (imageUrl != null) {
                    nearby.setImageUrl(imageUrl.getAsString());
                } else {
                    nearby.setImageUrl("http://storage.example/temp/app.png");
                }

                if (title != null) {
                    nearby.setLabel(title.getAsString());
                }

                nearby.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_ITEM));
                addControlToControlMap(nearby);

                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    nearby.setExcludeFromSearch(forceResultMatch.getAsString());
                }

                button.setControl(nearby);
            } else if (type.equals("NearbyButton")) {
                NearbyButton nearby = new NearbyButton(button.getControlId());
                button.setControlId(Utils.Guid());
                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());
                nearby.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());
                if (tabType != null) {
                    nearby.setTabType(tabType.getAsString());
                }
                if (tabId != null) {
                    nearby.setTabId(tabId.getAsString());
                }
                if (imageUrl != null) {
                    nearby.setImageUrl(imageUrl.getAsString());
                } else {
                    nearby.setImageUrl("http://storage.example/temp/app.png");
                }
                if (title != null) {
                    nearby.setLabel(title.getAsString());
                }
                nearby.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST));
                addControlToControlMap(nearby);
                button.setControl(nearby);
            } else if (type.equals("SearchButton")) {
                SearchButton search = new SearchButton(button.getControlId());
                button.setControlId(Utils.Guid());
                search.setControlType(ControlType.FULL_SCREEN);

                JsonElement findDestinationText = ctrlObj.get("findDestinationText");
                if (findDestinationText != null) {
                    search.setFindDestinationText(findDestinationText.getAsString());
                }
                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    search.setForceResultMatch(forceResultMatch.getAsString());
                }
                JsonElement searchRestrictionText = ctrlObj.get("searchRestrictionText");
                if (searchRestrictionText != null) {
                    search.setSearchRestrictionText(searchRestrictionText.getAsString());
                }
                search.setSearchType(ctrlObj.get("searchType").getAsString());
                JsonElement showOnlineSwitch = ctrlObj.get("showOnlineSwitch");
                if (showOnlineSwitch != null) {
                    search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
                }
                JsonElement showSearchBar = ctrlObj.get("showSearchBar");
                if (showSearchBar != null) {
                    search.setShowSearchBar(showSearchBar.getAsString());
                }
                JsonElement websiteUrl = ctrlObj.get("websiteUrl");
                if (websiteUrl != null) {
                    search.setWebsiteUrl(websiteUrl.getAsString());
                }
                if (SearchButton.BUSINESS_SEARCH_TYPE.equals(search.getSearchType())) {
                    search.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_ITEM));
                } else {
                    search.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_WEB_ITEM));
                }
                addControlToControlMap(search);
                button.setControl(search);
            } else if (type.equals("ListButton")) {
                ListButton list = new ListButton(button.getControlId());
                button.setControlId(Utils.Guid());
                list.setControlType(ControlType.FULL_SCREEN);
                list.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());
                if (tabType != null) {
                    list.setTabType(tabType.getAsString());
                }
                if (tabId != null) {
                    list.setTabId(tabId.getAsString());
                }
                // The item control's id is the list item prefix followed by the list's id, so each
                // list has its own entry.
                ListItemControl listCtrl = getListControl(ctrlObj.get("control").getAsJsonObject(), list.getControlId());
                addControlToControlMap(listCtrl);
                list.setControl(listCtrl);
                addControlToControlMap(list);
                button.setControl(list);
            } else if (type.equals("AdvancedListButton")) {
                JsonObject control = ctrlObj.get("control").getAsJsonObject();
                AdvancedListControl advancedListButton = new AdvancedListControl(button, control, this);
                switch (advancedListButton.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.Guid());
                        addControlToControlMap(advancedListButton);
                        button.setControl(advancedListButton);
                        advancedListButton.setEnablingFormula(null);
                        advancedListButton.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = advancedListButton;
                        break;
                    default:
                        break;
                }
            } else if (type.equals("AdvancedGalleryButton")) {
                AdvancedGalleryControl advancedGallery = new AdvancedGalleryControl(button, ctrlObj.get("control").getAsJsonObject(), this);
                switch (advancedGallery.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.Guid());
                        addControlToControlMap(advancedGallery);
                        button.setControl(advancedGallery);
                        advancedGallery.setEnablingFormula(null);
                        advancedGallery.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = advancedGallery;
                        break;
                    default:
                        break;
                }
            } else if (type.equals("AdvancedMapButton")) {
                AdvancedMapControl advancedMapControl = new AdvancedMapControl(button, ctrlObj.get("control").getAsJsonObject(), this);
                switch (advancedMapControl.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.Guid());
                        addControlToControlMap(advancedMapControl);
                        button.setControl(advancedMapControl);
                        advancedMapControl.setEnablingFormula(null);
                        advancedMapControl.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = advancedMapControl;
                        break;
                    default:
                        break;
                }
            } else if (type.equals("FormReportListButton")) {
                FormReportList formReportList = new FormReportList(button, ctrlObj.get("control").getAsJsonObject(), this);
                switch (formReportList.getControlType()) {

                    case FULL_SCREEN:
                        button.setControlId(Utils.Guid());
                        addControlToControlMap(formReportList);
                        button.setControl(formReportList);
                        formReportList.setEnablingFormula(null);
                        formReportList.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = formReportList;
                        break;
                    default:
                        break;
                }
            } else if (type.equals("TableSelectionInput")) {
                JsonObject control = ctrlObj.get("control").getAsJsonObject();
                TableSelectionControl tableSelectionControl = new TableSelectionControl(button, control, this);
                // Title and label come from the nested control's initNavigationBarTitle and
                // listTitle, and each is empty when missing.
                String controlLabel = control.get("listTitle") != null ? control.get("listTitle").getAsString() : "";
                String controlTitle =  control.get("initNavigationBarTitle") != null ? control.get("initNavigationBarTitle").getAsString() : "";
                tableSelectionControl.setTitle(controlTitle);
                tableSelectionControl.setLabel(controlLabel);

                switch (tableSelectionControl.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.Guid());
                        addControlToControlMap(tableSelectionControl);
                        button.setControl(tableSelectionControl);
                        button.setLabel(controlLabel);
                        button.setTitle(controlTitle);
                        tableSelectionControl.setEnablingFormula(null);
                        tableSelectionControl.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = tableSelectionControl;
                        break;
                    default:
                        break;
                }
            } else if (type.equals("PayPal")) {
                PayPalButton paypal = new PayPalButton(button);
                paypal.setControlType(ControlType.FRAME);
                paypal.setDescription(ctrlObj.get("description").getAsString());
                paypal.setEnableShipping("1".equals(ctrlObj.get("enableShipping").getAsString()));
                paypal.setEnableTax("1".equals(ctrlObj.get("enableTax").getAsString()));
                paypal.setItemDescription(ctrlObj.get("itemDescription").getAsString());
                paypal.setItemId(ctrlObj.get("itemId").getAsString());
                paypal.setItemName(ctrlObj.get("itemName").getAsString());
                paypal.setItemPrice(ctrlObj.get("itemPrice").getAsString());
                paypal.setPaypalButtonSize(ctrlObj.get("paypalButtonSize").getAsString());
                paypal.setEditAmount("1".equals(ctrlObj.get("editAmount").getAsString()));
                button = paypal;
            } else if (type.equals("ShoppingCartButton")) {
                ShoppingCartButton cart = new ShoppingCartButton(button.getControlId());
                button.setControlId(Utils.Guid());
                cart.setControlType(ControlType.FULL_SCREEN);
                cart.setDescription(ctrlObj.get("description").getAsString());
                cart.setEnableShipping("1".equals(ctrlObj.get("enableShipping").getAsString()));
                // Sets a flag on the application object during parsing, so the flag is on as soon
                // as any cart button or tab has been parsed, even if parsing fails later.
                SnappiiApplication.getInstance().setShoppingCartExist(true);
                addControlToControlMap(cart);
                button.setControl(cart);
            } else if (type.equals("QRScannerButton")) {
                QRScannerButton qrcode = new QRScannerButton(button.getControlId());
                button.setControlId(Utils.Guid());
                qrcode.setControlType(ControlType.FULL_SCREEN);
                qrcode.setLoadQRCodeList("1".equals(ctrlObj.get("loadQRCodeList").getAsString()));
                qrcode.setShowScanButton("1".equals(ctrlObj.get("showScanButton").getAsString()));
                qrcode.setNotShowActions("1".equals(ctrlObj.get("notShowActions").getAsString()));
                qrcode.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_SCANNER_DETAIL));
                addControlToControlMap(qrcode);
                button.setControl(qrcode);
            } else if (type.equals("QRCodeButton")) {
                QRCodeButton qrCode = new QRCodeButton(button);
                qrCode.setQrCodeContent(ctrlObj.get("qrCodeContent").getAsString());
                qrCode.setQrCodeImageUrl(ctrlObj.get("qrCodeImageUrl").getAsString());
                qrCode.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_QR_CODE_DETAIL));
                button = qrCode;
            } else if (type.equals("DrawingButton")) {
                DrawingButton draw = new DrawingButton(button.getControlId());
                button.setControlId(Utils.Guid());
                draw.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(draw);
                button.setControl(draw);
            } else if (type.equals("DrawingInput")) {
                DrawingInput drawing = new DrawingInput(button);
                drawing.setParameterName(parameterName.getAsString());
                drawing.setRequired("1".equals(required.getAsString()));
                drawing.setName(name.getAsString());
                if (imageFieldId != null) {
                    drawing.setFieldId(imageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                // Full-screen drawing is on only when showFullScreenModalView is present and
                // equals 1.
                drawing.setIsFullScreen(ctrlObj.has("showFullScreenModalView") && ctrlObj.get("showFullScreenModalView").getAsInt() == 1);
                button = drawing;
            } else if (type.equals("CalculatorButton")) {
                UniversalFormControl calc = new UniversalFormControl(button);
                calc.setCalculator(true);
                JsonObject viewObj = formView.getAsJsonObject();
                if (viewObj.has("initNavigationBarTitle")) {
                    calc.setTitle(viewObj.get("initNavigationBarTitle").getAsString());
                }
                JsonArray controlsArray = viewObj.get("controls").getAsJsonArray();
                List<SnappiiButton> controls = new ArrayList<SnappiiButton>();
                for (int i = 0; i < controlsArray.size(); i++) {
                    controls.add(getButtonFromObj(controlsArray.get(i).getAsJsonObject()));
                }

                List<List<SnappiiButton>> controlPages = new ArrayList<List<SnappiiButton>>();
                controlPages.add(controls);
                calc.setPages(controlPages);
                calc.setActions(new ArrayList<FormAction>());
                button = calc;
            } else if (type.equals("TableInput")) {
                TableInput table = new TableInput(button);
                table.setControlType(ControlType.FRAME);
                table.setRequired("1".equals(required.getAsString()));
                table.setName(name.getAsString());
                table.setParameterName(parameterName.getAsString());
                JsonObject tableInputViewJsonObject = ctrlObj.get("tableInputView").getAsJsonObject();
                JsonArray controlsArray = tableInputViewJsonObject.get("controls").getAsJsonArray();
                List<SnappiiButton> controls = new ArrayList<SnappiiButton>();
                for (int i = 0; i < controlsArray.size(); i++) {
                    controls.add(getButtonFromObj(controlsArray.get(i).getAsJsonObject()));
                }
                table.setLabel(tableInputViewJsonObject.get("title").getAsString());
                table.setTitle(tableInputViewJsonObject.get("initNavigationBarTitle").getAsString());
                table.setControls(controls);
                JsonElement tableDataSourceId = tableInputViewJsonObject.get("dataSourceId");
                if (tableDataSourceId != null) {
                    table.setDataSourceId(tableDataSourceId.getAsInt());
                }

                // tableCellView is optional; when present, cellHeight and cellControls are
                // required, and each cell control also recurses into this method.
                JsonElement tableCellViewElement = ctrlObj.get("tableCellView");
                if (tableCellViewElement != null) {
                    JsonObject tableCellViewJsonObject = tableCellViewElement.getAsJsonObject();
                    int cellHeight = tableCellViewJsonObject.get("cellHeight").getAsInt();
                    JsonArray cellControlsJsonArray = tableCellViewJsonObject.get("cellControls").getAsJsonArray();
                    List<SnappiiButton> cellControls = new ArrayList<SnappiiButton>(cellControlsJsonArray.size());
                    for (int i = 0; i < cellControlsJsonArray.size(); i++) {
                        JsonObject asJsonObject = cellControlsJsonArray.get(i).getAsJsonObject();
                        SnappiiButton buttonFromObj = getButtonFromObj(asJsonObject);
                        cellControls.add(buttonFromObj);
                    }
                    table.setCellHeight(cellHeight);
                    table.setCellControls(cellControls);
                }
                if (tableInputViewJsonObject.has("showClearButton")) {
                    table.setShowClearButton(tableInputViewJsonObject.get("showClearButton").getAsInt() == 1);
                }
                if (tableInputViewJsonObject.has("showResetButton")) {
                    table.setShowResetButton(tableInputViewJsonObject.get("showResetButton").getAsInt() == 1);
                }
                button = table;
            } else if (type.equals("ClearButton")) {
                ResetButton resetBtn = new ResetButton(button);
                button = resetBtn;
            } else if (type.equals("ForgotPasswordButton")) {
                ForgotPasswordButton forgotPasswordButton = new ForgotPasswordButton(button);
                button = forgotPasswordButton;
            } else if (type.equals("BooleanInput")) {
                BooleanInput booleanInput = new BooleanInput(button);
                booleanInput.setType(ctrlObj.get("booleanInputType").getAsString());
                switch (booleanInput.getType()) {
                    case DEFAULT:
                        booleanInput.setYesLabel(ctrlObj.get("yesLabel").getAsString());
                        booleanInput.setNoLabel(ctrlObj.get("noLabel").getAsString());
                        break;
                    case CHECKBOX:
                        booleanInput.setYesImage(ctrlObj.get("yesImage").getAsString());
                        booleanInput.setNoImage(ctrlObj.get("noImage").getAsString());
                        break;
                    default:
                        break;
                }
                booleanInput.setYesValue(ctrlObj.get("yesValue").getAsString());
                booleanInput.setNoValue(ctrlObj.get("noValue").getAsString());
                if (fieldId != null) {
                    booleanInput.setFieldId(fieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (parameterName != null) {
                    booleanInput.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    booleanInput.setName(name.getAsString());
                }
                if (loginField != null) {
                    booleanInput.setLoginField(loginField.getAsString());
                }
                button = booleanInput;
            } else if (type.equals("LogoutButton")) {
                LogoutButton logoutBtn = new LogoutButton(button);
                if (modeJson != null) {
                    String mode = modeJson.getAsString();
                    logoutBtn.setGeneralMode(mode.equals("General"));
                }
                if (operationName != null) {
                    logoutBtn.setOperationName(operationName.getAsString());
                }
                if (consumerId != null) {
                    logoutBtn.setConsumerId(consumerId.getAsInt());
                }
                button = logoutBtn;
            } else if (type.equals("RemoveAccountButton")) {
                RemoveAccountButton removeAccountButton = new RemoveAccountButton(button);
                button = removeAccountButton;
            } else if (type.equals("SubmitButton")) {
                SubmitButton submitBtn = new SubmitButton(button);
                if (modeJson != null) {
                    String mode = modeJson.getAsString();
                    submitBtn.setGeneralMode(mode.equals("General"));
                }
                JsonElement ignoreValidation = ctrlObj.get("ignoreValidation");
                if (ignoreValidation != null) {
                    submitBtn.setIgnoreValidation(ignoreValidation.getAsInt() == 1);
                }
                if (showMessages != null) {
                    submitBtn.setShowMessages(showMessages.getAsInt() == 1);
                }
                JsonElement command = ctrlObj.get("command");
                if (command != null) {
                    submitBtn.setCustomCommand(command.getAsString());
                }
                button = submitBtn;
            } else if (type.equals("PDFViewer")) {
                if (typeJson != null && PDFViewerControl.PDFVIEWER_TYPE_VIEW.equals(typeJson.getAsString())) {
                    PDFViewerControl pdfViewerControl = new PDFViewerControl(button);
                    pdfViewerControl.setControlType(ControlType.FRAME);
                    if (url != null) {
                        pdfViewerControl.setUrl(url.getAsString());
                    }
                    if (fieldId != null) {
                        pdfViewerControl.setFieldId(fieldId.getAsString().replace("<", "").replace(">", ""));
                    }
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        pdfViewerControl.setIcon2(icon2.getAsString());
                    }
                    button = pdfViewerControl;
                } else {
                    PDFButton pdfButton = new PDFButton(button);
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        pdfButton.setImageUrl2(icon2.getAsString());
                    }
                    if (url != null) {
                        pdfButton.setUrl(url.getAsString());
                    }
                    if (fieldId != null) {
                        pdfButton.setFieldId(fieldId.getAsString().replace("<", "").replace(">", ""));
                    }
                    button = pdfButton;
                }
            } else if (type.equals("UniversalFormButton") ||
                    type.equals("FormButton") ||
                    type.equals("AdvancedFormButton") ||
                    "SignupFormButton".equals(type) ||
                    "LoginFormButton".equals(type)) {
                // Form buttons: the login and signup variants get their own classes, and the rest
                // get a UniversalFormControl. formView is required and holds the form's id, album
                // settings, controls, actions and initNavigationBarTitle, while the display flags
                // come from the control object itself.
                UniversalFormControl form;
                if(type.equals("LoginFormButton")) {
                    form = new LoginControl(button);
                } else if(type.equals("SignupFormButton")) {
                    form = new SignUpControl(button);
                } else {
                    form = new UniversalFormControl(button);
                }
                JsonObject viewObj = formView.getAsJsonObject();
                parseCommonFormParameters(form, ctrlObj, viewObj);
                parseFormControls(form, viewObj);
                JsonElement titleObject = viewObj.get("initNavigationBarTitle");
                button.setTitle(titleObject.getAsString());
                form.setTitle(titleObject.getAsString());
                // Actions keep config order. An advanced form appends a data source ADD action at
                // the end, and signup or login forms put their own action at index 0, ahead of the
                // configured ones.
                List<FormAction> actions = parseSubmitActions(viewObj);
                if (type.equals("AdvancedFormButton")) {
                    actions.add(parseAdvancedFormDsAction(ctrlObj));
                }
                if ("SignupFormButton".equals(type)) {
                    actions.add(0, new FormAction(FormAction.ACTION_TYPE_SIGN_UP));
                } else if("LoginFormButton".equals(type)) {
                    actions.add(0, new FormAction(FormAction.ACTION_TYPE_LOGIN));
                }
                form.setActions(actions);
                // isDefaultForm is read here only for forms that are LoginControl instances. A
                // flagged form's id becomes the default login or signup form id.
                if (form instanceof LoginControl) {
                    ((LoginControl)form).setDefaultForm(ctrlObj.get("isDefaultForm") != null && ctrlObj.get("isDefaultForm").getAsInt() == 1);
                }
                if (form instanceof SignUpControl && ((SignUpControl) form).isDefaultForm()) {
                    defaultSignUpFormId = form.getControlId();
                } else if (form instanceof LoginControl && ((LoginControl) form).isDefaultForm()) {
                    defaultLoginFormId = form.getControlId();
                }
                // Invisible form mode is on only for 1. Frame type, report sharing and auto-fill
                // are parsed only for UniversalFormButton; other form types keep whatever their
                // form class starts with.
                form.setUseInvisibleFormMode(ctrlObj.get("useInvisibleFormMode") != null && ctrlObj.get("useInvisibleFormMode").getAsInt() == 1);
                if (type.equals("UniversalFormButton")) {
                    parseFormFrameType(form, ctrlObj);
                    parseShareReportSettings(form, ctrlObj);
                    parseAutoFillSettings(form, ctrlObj);
                }

                // When the actions include a data source action, its sort and filter options are
                // read from the control object.
                FormAction dsAction = form.getDataSourceAction();
                if (dsAction != null) {
                    parseDatasourceSubmitSortAndFilter(form, ctrlObj, dsAction);
                }
                button = form;
            } else if (type.equals("ShareButton")) {
                ShareButton shareButton = new ShareButton(button);
                shareButton.setEmailAddress(emailAddress.getAsString());
                shareButton.setSubject(subject.getAsString());
                shareButton.setMessage(ctrlObj.get("message").getAsString());
                JsonElement shareOptions = ctrlObj.get("shareOptions");
                if (shareOptions.isJsonArray()) {
                    JsonArray shareOptionsArray = shareOptions.getAsJsonArray();
                    for (int i = 0; i < shareOptionsArray.size(); i++) {
                        String val = shareOptionsArray.get(i).getAsString();
                        if (val.length() > 0) {
                            shareButton.getShareOptions().add(val);
                        }
                    }
                }
                JsonElement isAttachScreenshot = ctrlObj.get("isAttachScreenshot");
                shareButton.setAttachScreenshot(isAttachScreenshot != null && isAttachScreenshot.getAsInt() == 1);
                JsonElement sharePredefinedOnly = ctrlObj.get("sharePredefinedOnly");
                shareButton.setSharePredefinedOnly(sharePredefinedOnly != null && sharePredefinedOnly.getAsInt() == 1);
                button = shareButton;
            } else if (type.equals("SelectContactButton")) {
                SelectContactButton contactButton = new SelectContactButton(button);
                if (ctrlObj.get("formulaFields") != null) {
                    JsonArray fields = ctrlObj.get("formulaFields").getAsJsonArray();
                    contactButton.setFieldsFromJsonArray(fields);
                }
                button = contactButton;
            } else if (type.equals("SubscriptionButton")) {
                SubscriptionButton subscriptionButton = new SubscriptionButton(button);
                JsonElement iTunesProductId = ctrlObj.get("googlePlayProductId");
                if (iTunesProductId != null) {
                    subscriptionButton.setProductId(iTunesProductId.getAsString());
                }
                button = subscriptionButton;
            } else if (type.equals("CalculateButton")) {
                CalculateButton calculateButton = new CalculateButton(button);
                if (ctrlObj.has("calculateFields")) {
                    JsonArray fieldIds = ctrlObj.get("calculateFields").getAsJsonArray();
                    for (int i = 0; i < fieldIds.size(); i++) {
                        String id = fieldIds.get(i).getAsString();
                        calculateButton.getCalculatedFieldsId().add(id);
                    }
                }
                button = calculateButton;
            } else if (type.equals("Clear")) {
                ClearButton clearBtn = new ClearButton(button);
                button = clearBtn;
            } else if (type.equals("GetDirectionsButton")) {
                GetDirectionsButton getDirectionsButton = new GetDirectionsButton(button);
                if (locationFieldId != null) {
                    getDirectionsButton.setLocationFieldId(locationFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = getDirectionsButton;
            } else if (type.equals("NavigationButton")) {
                NavigationButton navigationButton = new NavigationButton(button);
                JsonObject navigationPath = ctrlObj.getAsJsonObject("navigationPath");
                if (navigationPath != null) {
                    navigationButton.setReferControlId(navigationPath.get("controlId").getAsString());
                }
                button = navigationButton;
                navigationButtons.add(navigationButton);
            } else if (type.equals("AddToFavoritesButton")) {
                AddToFavoritesButton addToFavoritesButton = new AddToFavoritesButton(button, ctrlObj, this);
                button = addToFavoritesButton;
            }

            // Every built control is registered here under its final id: the configured id for
            // inline controls, and a Guid for buttons that open a full-screen target. Nested
            // controls were registered earlier by their own recursive calls.
            addControlToControlMap(button);
            // Inputs get their validators after construction. A required input gets an
            // EmptyValidator, and a text input with the email data type also gets a regex check
            // against the platform email pattern.
            if (button instanceof FormInput) {
                FormInput input = (FormInput) button;
                if (input.isRequired()) {
                    input.getValidators().add(new EmptyValidator());
                }
                if (input instanceof TextInput) {
                    DataType dataType = ((TextInput) input).getDataType();
                    if (DataType.EMAIL == dataType) {
                        input.getValidators().add(new RegexpValidator(Patterns.EMAIL_ADDRESS));
                    }
                }
                JsonElement enableAutoFill = ctrlObj.get("enableAutoFill");
                if (enableAutoFill != null) {
                    // Any enableAutoFill value other than 0 turns auto-fill on; without the key,
                    // the input keeps its own default.
                    input.setEnableAutoFill(!"0".equals(enableAutoFill.getAsString()));
                }
                JsonElement saveInputHistory = ctrlObj.get("saveInputHistory");
                if (saveInputHistory != null) {
                    input.setSaveInputHistory(saveInputHistory.getAsInt() == 1);
                }
            }
            // Sharing and auto-move flags are set on every control and are on only for 1, so a
            // missing key turns them off.
            button.setSharingEnabled(isSharingEnabled != null && isSharingEnabled.getAsInt() == 1);
            button.setAutoMoveIfHidden(isAutoMoveIfHidden != null && isAutoMoveIfHidden.getAsInt() == 1);
            return button;
        } catch (IllegalArgumentException e){
            throw e;
        } catch (Exception exc) {
            String message = "Invalid config. Cannot parse controls. ";
            String controlWithError = "";
            if (ctrlObj != null) {
                if (ctrlObj.has("controlType")) {
                    controlWithError += ctrlObj.get("controlType").getAsString();
                }
                if (ctrlObj.has("title")) {
                    controlWithError += "  " + ctrlObj.get("title").getAsString();
                }
                if (ctrlObj.has("name")) {
                    controlWithError += "  " + ctrlObj.get("name").getAsString();
                }
            }
            if (StringUtils.isNotEmpty(controlWithError)) {
                message += "Error at " + controlWithError;
            }
            IllegalArgumentException exception = new IllegalArgumentException(message);
            exception.initCause(exc);
            throw exception;
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getRequestProcessorUrl() {
        return requestProcessorUrl;
    }


    public AppColor getBackgroundColor() {
        return backgroundColor;
    }

    public ControlTheme getButtonTheme() {
        return buttonTheme;
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public String getAppName() {
        return appName;
    }

    public AppColor getNavBarColor() {
        return navBarColor;
    }

    public void setNavBarColor(AppColor navBarColor) {
        this.navBarColor = navBarColor;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public AppColor getListBackgroundColor() {
        return listBackgroundColor;
    }

    public AppColor getListAltBackgroundColor() {
        return listAltBackgroundColor;
    }

    public AppColor getListHeaderColor() {
        return listHeaderColor;
    }

    public AppColor getListTextColor() {
        return listTextColor;
    }

    public AppColor getForegroundColor() {
        return foregroundColor;
    }

    public float getInitTextSize() {
        return initTextSize;
    }


    public String getAppState() {
        return appState;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public PaypalSettings getPaypalSettings() {

        return paypalSettings;
    }

    public String getMemberType() {
        return memberType;
    }

    /**
     * Exact, case-sensitive match against membershipPurchaseItems. Returns false when the array is
     * null or empty, and for a null itemId, since equals with null is false.
     */
    public boolean IsItemIdInPurchase(String itemId) {
        boolean found = false;
        if (membershipPurchaseItems != null) {
            for (String membershipPurchaseItem : membershipPurchaseItems) {
                if (membershipPurchaseItem.equals(itemId)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public boolean isHasFavoritesTab() {
        return hasFavoritesTab;
    }


    public DataSource[] getDataSources() {
        return dataSources;
    }

    /**
     * Linear search that returns the first source with the id, or null when none matches; for a
     * remote source this is the first of its two copies. The loop needs dataSources to be
     * non-null, so for a config without a dataSources key it throws NullPointerException.
     */
    public DataSource getDataSourceById(int id) {
        DataSource source = null;
        for (DataSource dataSource : dataSources) {
            if (dataSource.getId() == id) {
                source = dataSource;
                break;
            }
        }
        return source;
    }

    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }

    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    /**
     * Unchecked cast to whatever type the caller expects. Returns null for an unknown id, and the
     * caller's assignment throws ClassCastException when the stored control has another type.
     */
    public <T extends SnappiiButton> T getControlById(String controlId) {
        return (T) controlMap.get(controlId);
    }

    /**
     * A repeated id is logged, and the newer control replaces the older one in the map. The older
     * object is left as it is and may still be referenced as a target by other controls.
     */
    public void addControlToControlMap(SnappiiButton button) {
        if (controlMap.containsKey(button.getControlId())) {
            Log.e(TAG, "Control ID copy" + button);
        }
        controlMap.put(button.getControlId(), button);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, SnappiiButton> getControlMap() {
        return controlMap;
    }

    public String getUserId() {
        return userId;
    }

    public String getFontsUrl() {
        return fontsUrl;
    }

    public String getGlobalFont() {
        return globalFont;
    }

    public String getErrorLogsEmail() {
        return errorLogsEmail;
    }

    /**
     * Reads back the JSON that parse wrote, from the file named after this config's app database
     * id and version. Throws IOException if that file has since been removed or cannot be read.
     */
    public String getJsonConfigString() throws IOException {
        File file = SnappiiApplication.getInstance().getFileManager().getFile(getConfigFileCacheName(this));
        return Files.toString(file, Charset.forName("UTF-8"));
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public String getDefaultSignUpFormId() {
        return defaultSignUpFormId;
    }

    public List<SnappiiButton> getTabs() {
        return tabs;
    }

    public Set<String> getFonts() {
        return fonts;
    }

    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    public void setPurchaseConfig(PurchaseConfig purchaseConfig) {
        this.purchaseConfig = purchaseConfig;
    }

    public Config.PopupMessageSettings getPopupMessageSettings() {
        return popupMessageSettings;
    }

    public String getBucketName() {
        return amazonBucketName;
    }

    /**
     * Builds an upload folder path that ends in a slash. With user u1, app a1, VIDEO and control
     * c9 it gives APP_STORAGE/u1/a1/Video/c9/, while IMAGE ignores the control id and gives
     * APP_STORAGE/u1/a1/UserImages/. A null user id appears as the text null.
     */
    public String getUploadPath(String controlId, ContentType uploadContentType) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("APP_STORAGE/")
                .append(getUserId()).append("/")
                .append(getAppId())
                .append("/");
        switch (uploadContentType) {
            case IMAGE:
                pathBuilder.append("UserImages");
                break;
            case PDF_REPORT:
                pathBuilder.append("PdfReports").append("/").append(controlId);
                break;
            case AUDIO:
                pathBuilder.append("Audio").append("/").append(controlId);
                break;
            case VIDEO:
                pathBuilder.append("Video").append("/").append(controlId);
                break;
            // Content types other than the four handled here throw IllegalArgumentException.
            default:
                throw new IllegalArgumentException("cannot upload content with type " + uploadContentType);
        }
        pathBuilder.append("/");
        return pathBuilder.toString();
    }

    /**
     * Redirects navigation targets recorded for Community tabs. If a button points at the id the
     * CommunityControl kept, say c1, and the tab holding it got the Guid g7, the button is changed
     * to point at g7. Other targets are left alone.
     */
    private void fixControlsIdsForNavigationButtons() {
        for (NavigationButton navigationButton : navigationButtons) {
            String referControlId = navigationButton.getReferControlId();
            String s = controlIdsToReplaceInNavigationButtons.get(referControlId);
            if (s != null) {
                navigationButton.setReferControlId(s);
            }
        }
    }

    /**
     * Creates the shared helper screens once per parse and registers them under the fixed
     * ADDITIONAL_CONTROL ids. Tabs and buttons then attach these same instances as detail screens
     * through controlMap lookups, so this must run before any tab is parsed, or those lookups
     * return null. Wrapper buttons hold a helper as their target under their own fixed ids.
     */
    private void addAdditionalControl() {
        SnappiiButton nearbyBisnessList = new NearbyBusinessListControl(ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST);
        nearbyBisnessList.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyBisnessList);
        SnappiiButton nearbyItem = new NearbyItemControl(ADDITIONAL_CONTROL_NEARBY_ITEM);
        nearbyItem.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyItem);
        // The business list opens the same nearby item screen that the other nearby, favorites and
        // business search views use.
        nearbyBisnessList.setControl(nearbyItem);

        SnappiiButton nearByItemWrapper = new SnappiiButton();
        nearByItemWrapper.setControlId(ADDITIONAL_CONTROL_NEARBY_ITEM_WRAPPER);
        nearByItemWrapper.setControl(nearbyItem);
        addControlToControlMap(nearByItemWrapper);

        MapNearbyControl mapNearbyControl = new MapNearbyControl(ADDITIONAL_CONTROL_NEARBY_MAP_VIEW);
        mapNearbyControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(mapNearbyControl);

        SnappiiButton mapNearbyWrapper = new SnappiiButton();
        mapNearbyWrapper.setControlId(ADDITIONAL_CONTROL_NEARBY_MAP_VIEW_WRAPPER);
        mapNearbyWrapper.setControl(mapNearbyControl);
        addControlToControlMap(mapNearbyWrapper);

        MoreTabControl moreTabControl = new MoreTabControl(ADDITIONAL_CONTROL_MORE_TAB_CONTROL);
        moreTabControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(moreTabControl);

        // The more tab button takes its name from the localized moreTitle string and its image
        // from a drawable reference, and points at the more tab control.
        SnappiiButton moreButton = new SnappiiButton();
        moreButton.setName(Utils.getLocalString("moreTitle"));
        String tabImageUrl = "drawable://2130837619";
        moreButton.setImageUrl(tabImageUrl);
        moreButton.setControlId(ADDITIONAL_CONTROL_MORE_TAB_BUTTON);
        moreButton.setControl(moreTabControl);
        addControlToControlMap(moreButton);
        moreButton.setControl(moreTabControl);

        ScannerDetailControl detailControl = new ScannerDetailControl(ADDITIONAL_CONTROL_SCANNER_DETAIL);
        detailControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(detailControl);

        // The shared web item browser opens items from RSS readers and from non-business searches.
        // The html-button wrapper id is a literal, not one of the constants.
        BrowserButton browserButton = new BrowserButton(ADDITIONAL_CONTROL_WEB_ITEM);
        browserButton.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(browserButton);
        SnappiiButton htmlButton = new SnappiiButton();
        htmlButton.setControlId("html-button");
        htmlButton.setControl(browserButton);
        addControlToControlMap(htmlButton);

        ReviewListControl reviewListControl = new ReviewListControl();
        reviewListControl.setControlId(ADDITIONAL_CONTROL_REVIEW_LIST);
        reviewListControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(reviewListControl);
        SnappiiButton wrapper = new SnappiiButton();
        wrapper.setControl(reviewListControl);
        wrapper.setControlId(ADDITIONAL_CONTROL_REVIEW_LIST_WRAPPER);
        addControlToControlMap(wrapper);
    }

    /**
     * Turns one entry of the tabs array into a tab button. Common fields come first: ad settings,
     * title, custom font, id, image, name, user type limits and a viewing formula. tabType then
     * picks the content: some types replace the tab with a form, calculator, custom or QR code
     * control, others keep the tab and attach a full-screen target, and unknown types leave a
     * plain tab. There is no error wrapping here, so a missing required key escapes parse as is.
     * The caller registers the returned tab.
     */
    private SnappiiButton jsonToTab(JsonObject tabObj) {
        SnappiiButton tab = new SnappiiButton();
        tab.setAdSettings(AdSettings.parse(tabObj));
        tab.setControlType(ControlType.BUTTON_IMAGE);
        // tabType and tabName are required. When both initNavigationBarTitle and title are
        // missing, getAsString is called on null and the tab fails.
        String tabType = tabObj.get("tabType").getAsString();
        JsonElement titleElement = tabObj.get("initNavigationBarTitle");
        if (titleElement == null) {
            titleElement = tabObj.get("title");
        }
        tab.setTitle(titleElement.getAsString());
        JsonElement customFont = tabObj.get("customFont");
        if (customFont != null) {
            String fontName = customFont.getAsString();
            tab.setCustomFontName(fontName);
            fonts.add(fontName);
        }
        // The id comes from tabId and is replaced by controlId when that key is present.
        tab.setControlId(tabObj.get("tabId").getAsString());
        if (tabObj.get("controlId") != null) {
            tab.setControlId(tabObj.get("controlId").getAsString());
        }
        JsonElement tabImageUrl = tabObj.get("tabImageUrl");

        // Without tabImageUrl, a fixed fallback image URL is used.
        if (tabImageUrl != null) {
            tab.setImageUrl(tabImageUrl.getAsString());
        } else {
            tab.setImageUrl("http://storage.example/temp/app.png");
        }
        tab.setName(tabObj.get("tabName").getAsString());
        tab.setControlTypeConfig(tabType);

        JsonElement url = tabObj.get("url");

        // allowedUserTypes is optional and limits the tab to the user types listed in the array.
        JsonElement allowedUserTypes = tabObj.get("allowedUserTypes");
        if (allowedUserTypes != null) {
            tab.setAllowedUserTypes(UserTypeSettings.GetSettingsFromJson(allowedUserTypes.getAsJsonArray()));
        }

        // With permissionOption formula, the tab gets a viewing formula that is inverted unless
        // formulaType is show; formulaType and viewingFormula are then required.
        JsonElement permissionOptionJsonElement = tabObj.get("permissionOption");
        if (permissionOptionJsonElement != null) {
            String permissionOption = permissionOptionJsonElement.getAsString();
            if ("formula".equals(permissionOption)) {
                Formula formula = new Formula();
                if ("show".equals(tabObj.get("formulaType").getAsString())) {
                    formula.setInverted(false);
                } else {
                    formula.setInverted(true);
                }
                formula.setFormula(tabObj.get("viewingFormula").getAsString());
                tab.setViewingFormula(formula);
            }
        }


        JsonElement dataSource = tabObj.get("dataSource");
        tabObj.get("showButtons");
        tabObj.get("reload");

        // Custom tabs hold their controls, each parsed and registered by getButtonFromObj.
        if (tabType.equals("Custom")) {
            CustomButton custom = new CustomButton(tab);
            JsonArray controlArray = tabObj.get("controls").getAsJsonArray();
            List<SnappiiButton> buttons = new ArrayList<SnappiiButton>();

            for (int j = 0; j < controlArray.size(); j++) {
                JsonObject ctrlObj = controlArray.get(j).getAsJsonObject();
                buttons.add(getButtonFromObj(ctrlObj));
            }
            // Special case: when the tab has exactly one control and that control's getControls
            // list holds exactly one VideoButton, that one-element list becomes the tab's controls
            // instead.
            if (buttons.size() == 1 && buttons.get(0).getControls() != null && buttons.get(0).getControls().size() == 1
                    && buttons.get(0).getControls().get(0) instanceof VideoButton) {
                buttons = buttons.get(0).getControls();
            }
            custom.setControls(buttons);
            custom.setTitle(tab.getTitle());
            tab = custom;
        } else if (tabType.equals("Browser")) {
            BrowserButton browser = new BrowserButton(tab.getControlId());
            browser.setTitle(tab.getTitle());
            tab.setControlId(Utils.Guid());
            browser.setControlType(ControlType.FULL_SCREEN);
            if (url != null) {
                browser.setUrl(url.getAsString());
            }
            JsonElement html = tabObj.get("html");
            if (html != null) {
                browser.setHtml(html.getAsString());
            }
            JsonElement codeSource = tabObj.get("codeSource");
            if (codeSource != null) {
                browser.setCodeSource(codeSource.getAsString());
            }
            JsonElement zipFileUrl = tabObj.get("zipFileUrl");
            if (zipFileUrl != null) {
                browser.setZipFileUrl(zipFileUrl.getAsString());
            }
            JsonElement indexPath = tabObj.get("indexPath");
            if (indexPath != null) {
                browser.setIndexPath(indexPath.getAsString());
            }
            addControlToControlMap(browser);
            tab.setControl(browser);
        } else if (tabType.equals("RssReader")) {
            RSSReaderButton rss = new RSSReaderButton(tab.getControlId());
            rss.setTitle(tab.getTitle());
            tab.setControlId(Utils.Guid());
            rss.setControlType(ControlType.FULL_SCREEN);
            // url is required for RSS tabs, unlike RSS buttons.
            rss.setUrl(url.getAsString());
            rss.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_WEB_ITEM));
            addControlToControlMap(rss);
            tab.setControl(rss);
        } else if (tabType.equals("Deals")) {
            NotificationsControl nots = new NotificationsControl(tab.getControlId());
            tab.setControlId(Utils.Guid());
            nots.setControlType(ControlType.FULL_SCREEN);
            SnappiiButton notificationItemControl = new NotificationItemControl(ADDITIONAL_CONTROL_NOTIFICATION_ITEM);
            notificationItemControl.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(notificationItemControl);
            nots.setControl(notificationItemControl);
            addControlToControlMap(nots);
            tab.setControl(nots);
        } else if (tabType.equals("NearbyNoCategories")) {
            NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(tab.getControlId());
            tab.setControlId(Utils.Guid());
            nearby.setDataSource(dataSource.getAsString());
            JsonElement searchText = tabObj.get("searchText");
            if (searchText != null) {
                nearby.setSearchText(searchText.getAsString());
            }
            JsonElement forceResultMatch = tabObj.get("forceResultMatch");
            if (forceResultMatch != null) {
                nearby.setExcludeFromSearch(forceResultMatch.getAsString());
            }
            nearby.setControlType(ControlType.FULL_SCREEN);
            nearby.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_ITEM));
            addControlToControlMap(nearby);
            tab.setControl(nearby);
        } else if (tabType.equals("Nearby")) {
            NearbyButton nearby = new NearbyButton(tab.getControlId());
            tab.setControlId(Utils.Guid());
            nearby.setDataSource(dataSource.getAsString());
            nearby.setControlType(ControlType.FULL_SCREEN);
            nearby.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST));
            addControlToControlMap(nearby);
            tab.setControl(nearby);
        } else if (tabType.equals("CustomList")) {
            ListButton list = new ListButton(tab.getControlId());
            tab.setControlId(Utils.Guid());
            // The list's item control gets its id from the list item prefix and the configured tab
            // id, because the list took that id before the tab moved to a Guid.
            ListItemControl listCtrl = getListControl(tabObj.get("control").getAsJsonObject(), list.getControlId());
            list.setControl(listCtrl);
            addControlToControlMap(listCtrl);
            list.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(list);
            tab.setControl(list);
        } else if (tabType.equals("Favorites")) {
            FavoritesControl fav = new FavoritesControl(tab.getControlId());
            tab.setControlId(Utils.Guid());
            hasFavoritesTab = true;
            fav.setControlType(ControlType.FULL_SCREEN);
            fav.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_ITEM));
            addControlToControlMap(fav);
            tab.setControl(fav);
        } else if (tabType.equals("Search")) {
            SearchButton search = new SearchButton(tab.getControlId());
            tab.setControlId(Utils.Guid());

            JsonElement findDestinationText = tabObj.get("findDestinationText");
            if (findDestinationText != null) {
                search.setFindDestinationText(findDestinationText.getAsString());
            }
            JsonElement forceResultMatch = tabObj.get("forceResultMatch");
            if (forceResultMatch != null) {
                search.setForceResultMatch(forceResultMatch.getAsString());
            }
            JsonElement searchRestrictionText = tabObj.get("searchRestrictionText");
            if (searchRestrictionText != null) {
                search.setSearchRestrictionText(searchRestrictionText.getAsString());
            }
            search.setSearchType(tabObj.get("searchType").getAsString());
            JsonElement showOnlineSwitch = tabObj.get("showOnlineSwitch");
            if (showOnlineSwitch != null) {
                search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
            }
            JsonElement showSearchBar = tabObj.get("showSearchBar");
            if (showSearchBar != null) {
                search.setShowSearchBar(showSearchBar.getAsString());
            }
            JsonElement websiteUrl = tabObj.get("websiteUrl");
            if (websiteUrl != null) {
                search.setWebsiteUrl(websiteUrl.getAsString());
            }

            search.setControlType(ControlType.FULL_SCREEN);
            if (SearchButton.BUSINESS_SEARCH_TYPE.equals(search.getSearchType())) {
                search.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_NEARBY_ITEM));
            } else {
                search.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_WEB_ITEM));
            }
            addControlToControlMap(search);
            tab.setControl(search);
        } else if (tabType.equals("UniversalFormTab") ||
                tabType.equals("Form") ||
                tabType.equals("AdvancedForm") ||
                tabType.equals("LoginFormTab") ||
                tabType.equals("SignupFormTab")) {

            // Form tabs read everything from the tab object itself, which serves as both control
            // object and view object. Action order matches form buttons: an AdvancedForm appends a
            // data source ADD action, and login or signup forms insert their action at index 0.
            UniversalFormControl form;
            if (tabType.equals("LoginFormTab")) {
                form = new LoginControl(tab);
            } else if (tabType.equals("SignupFormTab")) {
                form = new SignUpControl(tab);
            } else {
                form = new UniversalFormControl(tab);
            }
            if (form instanceof LoginControl) {
                ((LoginControl)form).setDefaultForm(tabObj.get("isDefaultForm") != null && tabObj.get("isDefaultForm").getAsInt() == 1);
            }
            parseCommonFormParameters(form, tabObj, tabObj);
            parseFormControls(form, tabObj);
            form.setTitle(tab.getTitle());


            List<FormAction> actions = parseSubmitActions(tabObj);

            if (tabType.equals("AdvancedForm")) {
                actions.add(parseAdvancedFormDsAction(tabObj));
            }
            if (tabType.equals("SignupFormTab")) {
                actions.add(0, new FormAction(FormAction.ACTION_TYPE_SIGN_UP));
            } else if (tabType.equals("LoginFormTab")) {
                actions.add(0, new FormAction(FormAction.ACTION_TYPE_LOGIN));
            }
            form.setActions(actions);

            // Only UniversalFormTab reads report sharing and auto-fill, and frame type is not read
            // for tabs.
            if (tabType.equals("UniversalFormTab")) {
                parseShareReportSettings(form, tabObj);
                parseAutoFillSettings(form, tabObj);
            }

            FormAction dsAction = form.getDataSourceAction();
            if (dsAction != null) {
                parseDatasourceSubmitSortAndFilter(form, tabObj, dsAction);
            }
            tab = form;
        } else if (tabType.equals("Community")) {
            CommunityControl comm = new CommunityControl(tab.getControlId());
            tab.setControlId(Utils.Guid());
            comm.setExplainCommunityMessage(tabObj.get("explainCommunityMessage").getAsString());
            comm.setExplainCommunityTitle(tabObj.get("explainCommunityTitle").getAsString());
            JsonElement disableAddDiscussions = tabObj.get("disableAddDiscussions");

            comm.setDisableAddDiscussions(disableAddDiscussions != null && disableAddDiscussions.getAsInt() == 1);

            comm.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(comm);

            SnappiiButton control = new CommunityQuestionControl(ADDITIONAL_CONTROL_QUESTION_ITEM);
            control.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(control);
            comm.setControl(control);
            tab.setControl(comm);
            // Records the CommunityControl's id against the tab's new Guid, so navigation buttons
            // aimed at the community id are redirected to the tab after parsing.
            controlIdsToReplaceInNavigationButtons.put(comm.getControlId(), tab.getControlId());
        } else if (tabType.equals("Map")) {
            MapButton map = new MapButton(Utils.Guid());
            map.setControlId(tabObj.get("controlId").getAsString());
            map.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(map);
            tab.setControl(map);
        } else if (tabType.equals("PoweredBy")) {
            PoweredByControl power = new PoweredByControl(Utils.Guid());
            power.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(power);
            tab.setControl(power);
        } else if (tabType.equals("Drawing")) {
            DrawingButton draw = new DrawingButton(tab.getControlId());
            tab.setControlId(Utils.Guid());
            draw.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(draw);
            tab.setControl(draw);
        } else if (tabType.equals("ShoppingCart")) {
            ShoppingCartButton cart = new ShoppingCartButton(tab.getControlId());
            tab.setControlId(Utils.Guid());
            cart.setControlType(ControlType.FULL_SCREEN);
            cart.setDescription(tabObj.get("description").getAsString());
            cart.setEnableShipping("1".equals(tabObj.get("enableShipping").getAsString()));
            SnappiiApplication.getInstance().setShoppingCartExist(true);
            addControlToControlMap(cart);
            tab.setControl(cart);
        } else if (tabType.equals("QRScanner")) {
            QRScannerButton scaner = new QRScannerButton(tab.getControlId());
            tab.setControlId(Utils.Guid());
            scaner.setControlType(ControlType.FULL_SCREEN);
            scaner.setLoadQRCodeList("1".equals(tabObj.get("loadQRCodeList").getAsString()));
            scaner.setShowScanButton("1".equals(tabObj.get("showScanButton").getAsString()));
            scaner.setNotShowActions("1".equals(tabObj.get("notShowActions").getAsString()));
            addControlToControlMap(scaner);
            scaner.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_SCANNER_DETAIL));
            tab.setControl(scaner);
        } else if (tabType.equals("QRCode")) {
            QRCodeButton qrCode = new QRCodeButton(tab);
            qrCode.setQrCodeContent(tabObj.get("qrCodeContent").getAsString());
            qrCode.setQrCodeImageUrl(tabObj.get("qrCodeImageUrl").getAsString());
            qrCode.setControl(controlMap.get(Config.ADDITIONAL_CONTROL_QR_CODE_DETAIL));
            addControlToControlMap(qrCode);
            tab = qrCode;
        } else if (tabType.equals("Calculator")) {
            UniversalFormControl calculator = new UniversalFormControl(tab);
            calculator.setTitle(tab.getTitle());
            calculator.setCalculator(true);
            JsonArray controlArray = tabObj.get(ControlProperty.CONTROLS).getAsJsonArray();
            List<SnappiiButton> buttons = new ArrayList<SnappiiButton>();

            for (int j = 0; j < controlArray.size(); j++) {
                JsonObject ctrlObj = controlArray.get(j).getAsJsonObject();
                buttons.add(getButtonFromObj(ctrlObj));
            }

            List<List<SnappiiButton>> controlPages = new ArrayList<List<SnappiiButton>>();
            controlPages.add(buttons);

            calculator.setPages(controlPages);
            calculator.setActions(new ArrayList<FormAction>());
            tab = calculator;
        } else if (tabType.equals("AdvancedListTab")) {
            AdvancedListControl advList = new AdvancedListControl(tab, tabObj.get("control").getAsJsonObject(), this);
            advList.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(advList);
            tab.setControlId(Utils.Guid());
            tab.setControl(advList);
        } else if (tabType.equals("AdvancedGalleryTab")) {
            AdvancedGalleryControl advGallery = new AdvancedGalleryControl(tab, tabObj.get("control").getAsJsonObject(), this);
            advGallery.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(advGallery);
            tab.setControlId(Utils.Guid());
            tab.setControl(advGallery);
        } else if (tabType.equals("AdvancedMapTab")) {
            AdvancedMapControl advancedMapControl = new AdvancedMapControl(tab, tabObj.get("control").getAsJsonObject(), this);
            advancedMapControl.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(advancedMapControl);
            tab.setControlId(Utils.Guid());
            tab.setControl(advancedMapControl);
        } else if (tabType.equals("FormReportListTab")) {
            FormReportList formReportList = new FormReportList(tab, tabObj.get("control").getAsJsonObject(), this);
            formReportList.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(formReportList);
            tab.setControlId(Utils.Guid());
            tab.setControl(formReportList);
        } else if (tabType.equals("Logout")) {
            LogoutButton logoutTab = new LogoutButton(tab.getControlId());
            tab.setControlId(Utils.Guid());
            logoutTab.setTitle(tab.getTitle());
            if (tabObj.get("mode") != null) {
                String mode = tabObj.get("mode").getAsString();
                logoutTab.setGeneralMode(mode.equals("General"));
            }
            JsonElement operationName = tabObj.get("operationName");
            if (operationName != null) {
                logoutTab.setOperationName(operationName.getAsString());
            }
            JsonElement consumerId = tabObj.get("consumerId");
            if (consumerId != null && StringUtils.isNotBlank(consumerId.getAsString())) {
                logoutTab.setConsumerId(consumerId.getAsInt());
            }
            addControlToControlMap(logoutTab);
            tab.setControl(logoutTab);
        } else if (tabType.equals("PDFViewerTab")) {
            PDFViewerControl pdfViewerTab = new PDFViewerControl(tab.getControlId());
            tab.setControlId(Utils.Guid());
            pdfViewerTab.setControlType(ControlType.FULL_SCREEN);
            if (url != null) {
                pdfViewerTab.setUrl(url.getAsString());
            }
            addControlToControlMap(pdfViewerTab);
            tab.setControl(pdfViewerTab);
        }
        // Every tab, whatever its type, is marked as a tab view before it is returned.
        tab.setControlView(SnappiiButton.ControlView.TAB);
        return tab;
    }

    /**
     * allowUserChooseFormat and enableFormReportSharing are true only for 1. When sharing is on,
     * formReportSharingMode is required and decides what else is read: the dialog text for choice
     * by the user, or the boolean input id for choice by an input. Missing keys leave the form
     * unchanged.
     */
    private void parseShareReportSettings(UniversalFormControl form, JsonObject json) {

        if(json.has("allowUserChooseFormat")) {
            form.setAllowUserChooseFormat("1".equals(json.get("allowUserChooseFormat").getAsString()));
        }

        if (json.has("enableFormReportSharing")) {
            boolean enableFormReportSharing = "1".equals(json.get("enableFormReportSharing").getAsString());
            form.setEnableFormReportSharing(enableFormReportSharing);
            if (enableFormReportSharing) {
                UniversalFormControl.FormReportSharingMode formReportSharingMode = UniversalFormControl.FormReportSharingMode.fromValue(json.get("formReportSharingMode").getAsString());
                form.setFormReportSharingMode(formReportSharingMode);
                if (formReportSharingMode == UniversalFormControl.FormReportSharingMode.BY_USER_CHOICE) {
                    form.setReportDialogText(json.get("reportDialogText").getAsString());
                } else if (formReportSharingMode == UniversalFormControl.FormReportSharingMode.BY_INPUT_CHOICE) {
                    form.setBooleanInputForChoiceId(json.get("booleanInputForChoice").getAsString());
                }
            }
        }
    }

    /**
     * Always gives the form an AutoFillSettings object. Without autoFillOptions, or when
     * useFieldsMapping is not 1, mapping is off and nothing else is read. With mapping on, the
     * data source id, aggregate function and fieldsMapping are required, sort and filter options
     * are optional, and filters are parsed against the source found by id.
     */
    private void parseAutoFillSettings(UniversalFormControl form, JsonObject json) {
        AutoFillSettings result = new AutoFillSettings();
        if (json.has("autoFillOptions")) {
            JsonObject autoFillOptions = json.getAsJsonObject("autoFillOptions");
            result.setUseFieldsMapping(autoFillOptions.get("useFieldsMapping").getAsInt() == 1);
            if (result.isUseFieldsMapping()) {
                result.setDataSourceId(autoFillOptions.get("autoFillDataSourceId").getAsInt());
                result.setAggregateFunction(AggregateFunction.fromString(autoFillOptions.get("autoFillAggregateFunction").getAsString()));
                if (autoFillOptions.has("autoFilllistSortOptions")) {
                    result.setSortOptions(ParsingUtils.parseServerSortConditions(autoFillOptions.get("autoFilllistSortOptions")));
                }
                if (autoFillOptions.has("autoFilllistSearchOptions")) {
                    DataSource dataSource = getDataSourceById(result.getDataSourceId());
                    result.setFilterOptions(ParsingUtils.parseServerConditions(autoFillOptions.get("autoFilllistSearchOptions"), dataSource));
                }
                // Each mapping pairs a form input id with a data source field whose brackets are
                // removed, so <city> becomes city.
                JsonArray dataMappingArray = autoFillOptions.get("fieldsMapping").getAsJsonArray();
                for (JsonElement dataMappingJson : dataMappingArray) {
                    DataMapping dataMappingItem = new DataMapping();
                    dataMappingItem.setInputFieldId(dataMappingJson.getAsJsonObject().get("inputField").getAsString());
                    dataMappingItem.setFieldId(dataMappingJson.getAsJsonObject().get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    result.getFieldsMapping().add(dataMappingItem);
                }
            }
        } else {
            result.setUseFieldsMapping(false);
        }
        form.setAutoFillSettings(result);
    }

    /**
     * Builds the item screen of a list from the required listCellView.cellControls and
     * listDetailView.pageControls arrays; the caller registers the result.
     */
    private ListItemControl getListControl(JsonObject obj, String controlId) {

        // For example, list id L5 gives the item id simple-list-itemL5.
        ListItemControl control = new ListItemControl(ADDITIONAL_CONTROL_LIST_ITEM + controlId);
        control.setControlType(ControlType.FULL_SCREEN);


        JsonArray cellObjArray = obj.get("listCellView").getAsJsonObject().get("cellControls").getAsJsonArray();
        List<ListFieldControl> cellControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < cellObjArray.size(); i++) {
            cellControls.add(getFieldControlFromObj(cellObjArray.get(i).getAsJsonObject()));
        }
        control.setCellControls(cellControls);


        JsonArray pageObjArray = obj.get("listDetailView").getAsJsonObject().get("pageControls").getAsJsonArray();
        List<ListFieldControl> pageControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < pageObjArray.size(); i++) {
            pageControls.add(getFieldControlFromObj(pageObjArray.get(i).getAsJsonObject()));
        }
        control.setPageControls(pageControls);
        return control;
    }

    /**
     * Builds one list field with a scaled frame. Labels need fontSize, text and color, images need
     * url, and any other type needs imageUrl.
     */
    private ListFieldControl getFieldControlFromObj(JsonObject obj) {

        ListFieldControl control = new ListFieldControl();
        control.setControlType(obj.get("controlType").getAsString());
        control.setFrame(getFrameFromObj(obj.get("frame").getAsJsonObject()));

        String controlType = control.getControlType();
        if ("Label".equals(controlType)) {
            // fontSize is read as a string, parsed, scaled by scaleX and stored back as text: "14"
            // at a scale of 3.375 becomes "47.25".
            double fontSize = Double.parseDouble(obj.get("fontSize").getAsString());
            control.setFontSize(Double.toString(scaleX * fontSize));
            control.setText(obj.get("text").getAsString());
            control.setColor(jsonToAppColor(obj.get("color").getAsJsonObject()));
        } else if ("Image".equals(controlType)) {
            control.setUrl(obj.get("url").getAsString());
        } else {
            control.setUrl(obj.get("imageUrl").getAsString());
        }
        return control;
    }

    /**
     * Scales a canvas frame to pixels, height and top by scaleY and width and left by scaleX. With
     * both at 3.375, a frame at left 10 with width 100 becomes left 33.75 with width 337.5. All
     * four keys are required.
     */
    private SnappiiFrame getFrameFromObj(JsonObject frameObject) {
        SnappiiFrame frame = new SnappiiFrame();
        double height = frameObject.get("height").getAsDouble();
        double width = frameObject.get("width").getAsDouble();
        double top = frameObject.get("top").getAsDouble();
        double left = frameObject.get("left").getAsDouble();
        frame.setHeight(scaleY * height);
        frame.setWidth(scaleX * width);
        frame.setTop(scaleY * top);
        frame.setLeft(scaleX * left);
        return frame;
    }

    /**
     * Reads sort and search options from the same object that defined the form. The search options
     * are parsed against the data source the action names, which is null when no loaded source has
     * that id.
     */
    private void parseDatasourceSubmitSortAndFilter(UniversalFormControl form, JsonObject ctrlObj, FormAction dsAction) {
        JsonElement listSortOptions = ctrlObj.get("listSortOptions");
        ParsingUtils.ServerSortConditions serverSortConditions = ParsingUtils.parseServerSortConditions(listSortOptions);
        form.setServerSortOptions(serverSortConditions);

        DataSource dataSource = getDataSourceById(dsAction.getDataSourceId());
        JsonElement listSearchOptions = ctrlObj.get("listSearchOptions");
        ParsingUtils.ServerSearchConditions serverSearchConditions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        form.setServerSearchCondition(serverSearchConditions);
    }

    /**
     * Returns null unless useFormulaForEnable is 1. The formula is inverted whenever
     * formulaEnableType is present and not enable, and stays uninverted when that key is missing.
     * enableFormula is optional, so an active formula can have no text.
     */
    private Formula parseEnableDisableFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;
        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForEnable");
        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString());
            if (isEnableDisableFormulaActive) {
                enablingFormula = new Formula();
                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaEnableType");
                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {
                    isEnableDisableFormulaInverse = !"enable".equals(formulaForEnableDisableTypeJsonElement.getAsString());
                }
                enablingFormula.setInverted(isEnableDisableFormulaInverse);
                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("enableFormula");
                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }

    /**
     * Same rules for showing: useFormulaForViewingNew must be 1, a formulaTypeNew other than show
     * inverts, and viewingFormulaNew supplies the text.
     */
    private Formula parseShowHideFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;
        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForViewingNew");
        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString());
            if (isEnableDisableFormulaActive) {
                enablingFormula = new Formula();
                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaTypeNew");
                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {
                    isEnableDisableFormulaInverse = !"show".equals(formulaForEnableDisableTypeJsonElement.getAsString());
                }
                enablingFormula.setInverted(isEnableDisableFormulaInverse);
                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("viewingFormulaNew");
                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }

    /**
     * Builds the extra data source action for advanced forms: an ADD submission to the required
     * dataSourceId, with multiple adding and auto-fill on only for 1.
     */
    private FormAction parseAdvancedFormDsAction(JsonObject json) {
        FormAction dbAction = new FormAction();
        dbAction.setActionType(FormAction.ACTION_TYPE_DATA_SOURCE);
        dbAction.setSubmissionType(DataSourceEnums.SubmissionType.ADD);
        JsonElement dataSourceIdJson = json.get("dataSourceId");
        dbAction.setDataSourceId(dataSourceIdJson.getAsInt());
        if (json.get("multipleAdding") != null) {
            int flag = json.get("multipleAdding").getAsInt();
            dbAction.setMultipleAdding(flag == 1);
        }
        if (json.get("autoFillData") != null) {
            dbAction.setAutoFillData(json.get("autoFillData").getAsInt() == 1);
        }
        return dbAction;
    }

    /**
     * The actions array is required. The returned list is a new ArrayList, so callers can append
     * or insert their own actions.
     */
    private List<FormAction> parseSubmitActions(JsonObject json) {
        JsonArray actionsArray = json.get("actions").getAsJsonArray();
        List<FormAction> actions = new ArrayList<FormAction>();
        for (int j = 0; j < actionsArray.size(); j++) {
            actions.add(FormAction.GetFromJsonObject(actionsArray.get(j).getAsJsonObject()));
        }
        return actions;
    }

    /**
     * ctrlObj supplies the display flags and viewObj the form identity: albumId, albumPassword,
     * albumUsername and formId are required. For tabs both arguments are the same object.
     */
    private void parseCommonFormParameters(UniversalFormControl form, JsonObject ctrlObj, JsonObject viewObj) {
        JsonElement showMessages = ctrlObj.get("showMessages");
        form.setAlbumId(viewObj.get("albumId").getAsString());
        form.setAlbumPassword(viewObj.get("albumPassword").getAsString());
        form.setAlbumUsername(viewObj.get("albumUsername").getAsString());
        form.setFormId(viewObj.get("formId").getAsString());
        JsonElement reload = ctrlObj.get("reload");
        form.setReload(reload != null && reload.getAsInt() == 1);
        form.setShowMessages(showMessages != null && showMessages.getAsInt() == 1);
        JsonElement actionAfterSubmit = ctrlObj.get("actionAfterSubmit");
        if (actionAfterSubmit != null) {
            // actionAfterSubmit is converted through ActionAfterSubmit.fromValue and stays unset
            // when missing.
            form.setActionAfterSubmit(UniversalFormControl.ActionAfterSubmit.fromValue(actionAfterSubmit.getAsString()));
        }

        JsonElement showSubmitButton = ctrlObj.get("showSubmitButton");
        // Submit, clear and reset buttons are hidden unless their keys are present and equal 1.
        form.setShowSubmitButton(showSubmitButton != null ? showSubmitButton.getAsInt() == 1 : false);

        JsonElement showClearButton = ctrlObj.get("showClearButton");
        form.setShowClearButton(showClearButton != null ? showClearButton.getAsInt() == 1 : false);

        JsonElement showResetButton = ctrlObj.get("showResetButton");
        form.setShowResetButton(showResetButton != null ? showResetButton.getAsInt() == 1 : false);

        // Percent display and a submit button on each page change only when their keys are
        // present.
        if (viewObj.get("showPercentComplete") != null) {
            form.setPercent(viewObj.get("showPercentComplete").getAsInt() == 1);
        }
        if (viewObj.get("showSubmitButtonOnEachPage") != null) {
            form.setSubmitButtonOnEachPage(viewObj.get("showSubmitButtonOnEachPage").getAsInt() == 1);
        }
    }

    /**
     * framedView gives the framed view, while buttonView and any other value give the button view.
     * Without frameType the form keeps its current value.
     */
    private void parseFormFrameType(UniversalFormControl form, JsonObject json) {
        if(json.has("frameType")) {
            String frameType = json.get("frameType").getAsString();
            if ("framedView".equals(frameType)) {
                form.setFrameType(UniversalFormControl.FrameType.FRAMED_VIEW);
            } else if ("buttonView".equals(frameType)) {
                form.setFrameType(UniversalFormControl.FrameType.BUTTON_VIEW);
            } else {
                form.setFrameType(UniversalFormControl.FrameType.BUTTON_VIEW);
            }
        }
    }

    /**
     * With pagination 1, every entry of controlPages becomes one page whose formTitle is the page
     * title. Otherwise the controls array becomes the only page and no page titles are set. Each
     * control goes through getButtonFromObj and so is registered.
     */
    private void parseFormControls(UniversalFormControl form, JsonObject json) {
        List<List<SnappiiButton>> controlPages = new ArrayList<List<SnappiiButton>>();
        List<String> pageTitles = new ArrayList<String>();
        if (json.get("pagination") != null && json.get("pagination").getAsInt() == 1) {
            JsonArray pages = json.get("controlPages").getAsJsonArray();
            for (JsonElement page : pages) {
                String formTitle = page.getAsJsonObject().get("formTitle").getAsString();
                pageTitles.add(formTitle);
                JsonArray controlsArray = page.getAsJsonObject().get("controls").getAsJsonArray();
                List<SnappiiButton> controls = new ArrayList<SnappiiButton>();
                for (int j = 0; j < controlsArray.size(); j++) {
                    controls.add(getButtonFromObj(controlsArray.get(j).getAsJsonObject()));
                }
                controlPages.add(controls);
            }
            form.setPages(controlPages);
            form.setPageTitles(pageTitles);
        } else {
            JsonArray controlsArray = json.get("controls").getAsJsonArray();
            List<SnappiiButton> controls = new ArrayList<SnappiiButton>();
            for (int j = 0; j < controlsArray.size(); j++) {
                controls.add(getButtonFromObj(controlsArray.get(j).getAsJsonObject()));
            }
            controlPages.add(controls);
            form.setPages(controlPages);
        }
    }

    /**
     * Public fields that parse fills directly. The defaults 0, false and an empty string stay when
     * the config has no popupMessagesSettings object.
     */
    public static class PopupMessageSettings {
        public int rateshowCondition = 0;
        public boolean useCustomStoreUrl = false;
        public String customStoreUrl = "";
        public int signupShowCondition = 0;
    }

}
