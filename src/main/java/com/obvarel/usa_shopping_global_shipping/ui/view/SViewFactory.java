/*
 * Builds the on-screen view and the starting value for each configured control. createView checks
 * the control's runtime class against a fixed chain of instanceof tests, builds the matching view,
 * and tags it with the control id. createControlValue produces the value. For data-bound kinds it
 * reads fields from a DatasourceItem, and valueResolver falls back first to a default and then to
 * a value built only from the control's configuration by createNewSValue.
 * isSubscriptionButtonEnabled decides whether a subscription button can be pressed, based on
 * purchase configuration and recorded purchases. In each chain the first matching branch wins, so
 * moving a branch changes how any control matching several tests is handled.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.AddToFavoritesButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedMapControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AudioInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.AudioPlayer;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.BrowserButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.CodeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.CommunityControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.CommunityQuestionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DSCalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DatetimeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.DrawingButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.DrawingInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.EmailPhotoButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.FavoritesControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormReportList;
import com.obvarel.usa_shopping_global_shipping.config.controls.Formula;
import com.obvarel.usa_shopping_global_shipping.config.controls.Image;
import com.obvarel.usa_shopping_global_shipping.config.controls.Label;
import com.obvarel.usa_shopping_global_shipping.config.controls.ListButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ListItemControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.LocationInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.MapButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.MapNearbyControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.MoreTabControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList;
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
import com.obvarel.usa_shopping_global_shipping.config.controls.QRScannerButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.RSSReaderButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ReviewListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ScannerDetailControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SearchButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SelectContactButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubscriptionButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.TextInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoPlayer;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.iap.Purchase;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseConfig;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseHelper;
import com.obvarel.usa_shopping_global_shipping.iap.PurchasesInfo;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SelectContactListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SelectImageListener;
import com.obvarel.usa_shopping_global_shipping.utils.FavoritesUtils;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The factory holds only the context and requestor given at construction, both final, and no
 * per-control state. Each call to createView or createControlValue depends only on its arguments
 * and on application-wide singletons.
 */
public class SViewFactory {

    /**
     * Log tag used when loading the rows of a table input fails in createControlValue.
     */
    public final static String TAG = SViewFactory.class.getSimpleName();

    /**
     * Passed to every view builder. isSubscriptionButtonEnabled also checks whether it is a
     * TabBottomAppActivity.
     */
    private final Context context;
    /**
     * Handed only to the view builders that take it, such as form report lists, advanced lists and
     * maps, nearby, search, list, notification, community and scanner views.
     */
    private final NewSnappiiRequestor requestor;

    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        this.context = context;
        this.requestor = requestor;
    }

    /**
     * Tests the control against the instanceof chain in order and builds the first matching view.
     * datasourceItem reaches only the form report list, table selection, advanced list and map,
     * and add-to-favorites views. noLabelResize is used only for labels. A control that matches no
     * branch becomes a default custom button, so only a builder returning null makes this throw.
     */
    public SView createView(SnappiiButton snappiiButton, DatasourceItem datasourceItem, boolean noLabelResize) throws Exception {
        SView view;

        // The simple display controls come first, so a control that is also one of the later types
        // is still drawn as an image or label.
        if (snappiiButton instanceof Image) {
            view = SImageView.createView(context, (Image) snappiiButton);
        } else if (snappiiButton instanceof Label) {
            view = SLabelView.createView(context, (Label) snappiiButton, noLabelResize);
        } else if (snappiiButton instanceof FormReportList) {
            // Form report lists receive the datasource item and the requestor.
            view = FormReportListView.createView(context,(FormReportList) snappiiButton, datasourceItem, requestor);
        } else if (snappiiButton instanceof TableSelectionControl) {
            // Table selection is tested before both AdvancedControl branches, so it takes
            // precedence if the control also matches them.
            view = new STableSelectionView(context, (AdvancedControl) snappiiButton, datasourceItem);
        } else if (snappiiButton instanceof AdvancedMapControl) {
            // Map controls are tested before the general AdvancedControl branch. In both branches
            // FavoritesUtils picks between the favorites variant and the plain one.
            if (FavoritesUtils.isFavoritesControl((AdvancedControl) snappiiButton)){
                view = FavoritesMapView.createView(context,(AdvancedMapControl) snappiiButton, datasourceItem, requestor);
            } else {
                view = AdvancedMapView.createView(context,(AdvancedMapControl) snappiiButton, datasourceItem, requestor);
            }
        } else if (snappiiButton instanceof AdvancedControl) {
            if (FavoritesUtils.isFavoritesControl((AdvancedControl) snappiiButton)){
                view = FavoritesAdvancedListView.createView(context, (AdvancedControl) snappiiButton, datasourceItem);
            } else {
                view = SAdvancedListView.createView(context, (AdvancedControl) snappiiButton, datasourceItem);
            }
        } else if (snappiiButton instanceof TextInput) {
            view = STextInputView.createView(context, (TextInput) snappiiButton);
        } else if (snappiiButton instanceof DSCalculatedField) {
            view = DSCalculatedFieldView.createView(context, (DSCalculatedField) snappiiButton);
        } else if (snappiiButton instanceof CalculatedField) {
            view = SCalculatedFieldView.createView(context, (CalculatedField) snappiiButton);
        } else if (snappiiButton instanceof MultipleChoiceList) {
            // Multiple choice lists receive the requestor, while the other input views in this run
            // get only the context and the control.
            view = SMultiChoiceView.createView(context, (MultipleChoiceList) snappiiButton, requestor);
        } else if (snappiiButton instanceof DatetimeInput) {
            view = SDateInputView.createView(context, (DatetimeInput) snappiiButton);
        } else if (snappiiButton instanceof BooleanInput) {
            view = SBooleanInputView.createView(context, (BooleanInput) snappiiButton);
        } else if (snappiiButton instanceof VideoInput) {
            view = SVideoInputView.createView(context, (VideoInput) snappiiButton);
        } else if (snappiiButton instanceof AudioInput) {
            view = SAudioInputView.createView(context, (AudioInput) snappiiButton);
        } else if (snappiiButton instanceof AudioPlayer) {
            view = SAudioPLayerView.createView(context, (AudioPlayer) snappiiButton);
        } else if (snappiiButton instanceof VideoPlayer) {
            view = SVideoPLayerView.createView(context, (VideoPlayer) snappiiButton);
        }else if (snappiiButton instanceof NearbyButton) {
            // The three nearby variants each map to their own list view and all receive the
            // requestor.
            final NearbyButton nearbyButton = (NearbyButton) snappiiButton;
            view = NearbyView.createView(context, nearbyButton, requestor);
        } else if (snappiiButton instanceof NearbyBusinessListControl) {
            final NearbyBusinessListControl nearByButton = (NearbyBusinessListControl) snappiiButton;
            view = NearbyBusinessListView.createView(context, nearByButton, requestor);
        } else if (snappiiButton instanceof NearbyNoCategoriesButton) {
            final NearbyNoCategoriesButton nearByButton = (NearbyNoCategoriesButton) snappiiButton;
            view = NearbyNoCategoryBusinessListView.createView(context, nearByButton, requestor);
        } else if (snappiiButton instanceof NearbyItemControl) {
            // Nearby item and review list views receive no control configuration, only the context
            // and the requestor.
            view= NearbyItemView.createView(context, requestor);
        }else if (snappiiButton instanceof ReviewListControl) {
            view= ReviewListView.createView(context,requestor);
        } else if (snappiiButton instanceof SearchButton) {
            // Search, favorites and the two map kinds each get a dedicated view. Only the
            // nearby-business map gets the requestor.
            view = SearchView.createView(context, (SearchButton) snappiiButton, requestor);
        } else if (snappiiButton instanceof FavoritesControl) {
            view = FavoritesView.createView(context, (FavoritesControl) snappiiButton);
        } else if (snappiiButton instanceof MapButton) {
            view = MapLocationView.createView(context, (MapButton) snappiiButton);
        } else if (snappiiButton instanceof MapNearbyControl) {
            view = MapBusinessView.createView(context, (MapNearbyControl) snappiiButton, requestor);
        } else if (snappiiButton instanceof PhotoInput) {
            // Photo and drawing inputs share the same image input view and are passed the control
            // without a cast.
            view = SImageInputView.createView(context, snappiiButton);
        } else if (snappiiButton instanceof DrawingInput) {
            view = SImageInputView.createView(context, snappiiButton);
        } else if (snappiiButton instanceof LocationInput) {
            view = SLocationInputView.createView(context, (LocationInput) snappiiButton);
        } else if (snappiiButton instanceof MoreTabControl) {
            // The more-tab, scanner and scanner-detail views are constructed from the control id
            // alone. The two scanner views also get the requestor.
            view = new SMoreTabView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof QRScannerButton) {
            view = new SQRScannerView(context, snappiiButton.getControlId(), requestor);
        } else if (snappiiButton instanceof ScannerDetailControl) {
            view = new SQRCodeDetailsView(context, snappiiButton.getControlId(), requestor);
        } else if (snappiiButton instanceof CodeInput) {
            CodeInput input = (CodeInput) snappiiButton;
            // Code inputs are cast before their view builder is called.
            view = SCodeInputView.createView(context, input);
        } else if (snappiiButton instanceof TableInput) {
            view = STableInputView.createView(context, (TableInput) snappiiButton);
        } else if (snappiiButton instanceof SelectContactButton) {
            // A fresh contact-selection listener is created for each button and attached to a
            // default button as its activity-result handler.
            final WaitActivityResult selectContactListener = new SelectContactListener(context, snappiiButton.getControlId());
            view = createDefaultButton(snappiiButton, selectContactListener);
        } else if (snappiiButton instanceof EmailPhotoButton) {
            final EmailPhotoButton emailPhotoButton = (EmailPhotoButton) snappiiButton;
            // Email-photo buttons also become default buttons, but with an image-selection
            // listener built from the whole control rather than just its id.
            final WaitActivityResult selectImageListener = new SelectImageListener(context, emailPhotoButton);
            view = createDefaultButton(snappiiButton, selectImageListener);
        }
        else if (snappiiButton instanceof BrowserButton) {
            BrowserButton button = (BrowserButton) snappiiButton;
            // Browser buttons and PDF viewers both render as SWebView. They differ only in the
            // value built for them, where PDF viewers get the PDF flag.
            view = new SWebView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof PDFViewerControl) {
            view = new SWebView(context, snappiiButton.getControlId());
        }
        else if (snappiiButton instanceof VideoButton) {
            // Video, RSS, list item and shopping cart views are constructed from the control id.
            // List buttons go through SListView with the requestor.
            view = new SYoutubeView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof RSSReaderButton) {
            view = new SRSSView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof ListButton) {
            ListButton listButton = (ListButton) snappiiButton;
            view = SListView.createView(context, listButton, requestor);
        } else if (snappiiButton instanceof ListItemControl) {
            view = new ListItemView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof ShoppingCartButton){
            view = new SShoppingCartView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof PayPalButton) {
            // PayPal buttons pass the whole control. Notification item views get only the context.
            view = new SPayPalView(context, (PayPalButton) snappiiButton);
        } else if (snappiiButton instanceof NotificationsControl) {
            view = SNotificationView.createView(context, (NotificationsControl) snappiiButton,requestor);
        } else if (snappiiButton instanceof NotificationItemControl) {
            view = new SNotificationItemView(context);
        } else if (snappiiButton instanceof CommunityControl) {
            view = SCommunityView.createView(context, (CommunityControl) snappiiButton, requestor);
        } else if (snappiiButton instanceof CommunityQuestionControl) {
            view = SQuestionView.createView(context, (CommunityQuestionControl) snappiiButton, requestor);
        } else if (snappiiButton instanceof DrawingButton) {
            // Drawing buttons, PDF buttons and add-to-favorites buttons each get a dedicated view.
            // Only the last one receives the datasource item.
            view = new DrawView(context, snappiiButton);
        } else if (snappiiButton instanceof PDFButton) {
            view = SPDFButtonView.createView(context, snappiiButton);
        } else if (snappiiButton instanceof AddToFavoritesButton) {
            view = SAddToFavoritesButtonView.createView(context, snappiiButton, datasourceItem);
        } else if (snappiiButton instanceof UniversalFormControl &&
                ((UniversalFormControl) snappiiButton).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW) {

            // A UniversalFormControl becomes a form view only when its frame type is FRAMED_VIEW.
            // Any other frame type falls through to the default button below.
            view = FormView.createView(context, snappiiButton);
        } else if (snappiiButton instanceof SubscriptionButton){
            // Subscription buttons get no activity-result listener. Their enabled state is
            // computed once here from purchase data.
            view = createSubscriptionButton((SubscriptionButton) snappiiButton, null);

        } else
        {
            // Any control that matches none of the tests above, including unframed forms, becomes
            // a plain custom button with no activity-result listener.
            view = createDefaultButton(snappiiButton, null);
        }
        // Reached with null only if a builder returned null. The caller then gets an Exception
        // whose message includes the control. After this, the result is cast to View and tagged
        // with the control id, so every SView built here must also be an Android View.
        if (view == null) {
            throw new Exception("Unsupported View : " + snappiiButton);
        }
        ((View) view).setTag(snappiiButton.getControlId());
        return view;
    }

    /**
     * Empty list value carrying only the control id. MultipleChoiceList uses it as the config-only
     * fallback, and createControlValue also uses it as the container it fills with split
     * datasource text.
     */
    private SListValue getSListValue(SnappiiButton snappiiButton) {
        final SListValue listValue = SListValue.createEmpty();
        listValue.setControlId(snappiiButton.getControlId());
        return listValue;
    }
    /**
     * Empty categories value for nearby buttons, identified only by the control id.
     */
    private SListCategoriesValue getSListCategoriesValue(SnappiiButton snappiiButton) {
        final SListCategoriesValue categoriesValue = new SListCategoriesValue();
        categoriesValue.setControlId(snappiiButton.getControlId());
        return categoriesValue;
    }

    /**
     * Business list value shared by nearby business lists, no-category nearby buttons, search
     * buttons and favorites controls. Only NearbyNoCategoriesButton gets a preset query, taken
     * from its configured search text.
     */
    private SBusinessListValue getSBusinessListValue(SnappiiButton snappiiButton) {
        final SBusinessListValue bisnessListValue = new SBusinessListValue();
        bisnessListValue.setControlId(snappiiButton.getControlId());

        if (snappiiButton instanceof NearbyNoCategoriesButton) {
            bisnessListValue.setQuery(((NearbyNoCategoriesButton) snappiiButton).getSearchText());
        }

        return bisnessListValue;
    }

    /**
     * Single-business value for nearby item controls, carrying only the control id.
     */
    private SBusinessValue getSBusinessValue(SnappiiButton snappiiButton) {
        final SBusinessValue bisnessListValue = new SBusinessValue();
        bisnessListValue.setControlId(snappiiButton.getControlId());
        return bisnessListValue;
    }

    /**
     * Casts to DatetimeInput unconditionally, so it is only called from the DatetimeInput branch
     * of createNewSValue. The configured format is copied so even an empty calendar value knows
     * how to display itself.
     */
    private SCalendarValue getSCalendarValue(SnappiiButton snappiiButton) {
        final DatetimeInput dateTimeInput = (DatetimeInput) snappiiButton;
        final SCalendarValue value = SCalendarValue.createEmpty();
        value.setControlId(dateTimeInput.getControlId());
        value.setFormat(dateTimeInput.getFormat());
        return value;
    }

    /**
     * Empty code value stamped with the control id, used when the datasource supplies no code.
     */
    private SCodeValue getSCodeValue(SnappiiButton snappiiButton) {
        final SCodeValue value = SCodeValue.createEmpty();
        value.setControlId(snappiiButton.getControlId());
        return value;
    }

    /**
     * Builds the web view value from static configuration only. A BrowserButton copies all six of
     * its settings. A PDFViewerControl sets the PDF flag and its URL. Any other control gets a
     * value holding just the id.
     */
    private SWebViewValue getSWebViewValue(SnappiiButton snappiiButton) {
        final SWebViewValue sWebViewValue = new SWebViewValue(snappiiButton.getControlId());
        if (snappiiButton instanceof BrowserButton) {
            final BrowserButton browserButton = (BrowserButton) snappiiButton;
            sWebViewValue.setUrl(browserButton.getUrl());
            sWebViewValue.setHtml(browserButton.getHtml());
            sWebViewValue.setZipFileUrl(browserButton.getZipFileUrl());
            sWebViewValue.setCodeSource(browserButton.getCodeSource());
            sWebViewValue.setIndexPath(browserButton.getIndexPath());
            sWebViewValue.setNewWebTab(browserButton.isNewWebTab());
        } else if (snappiiButton instanceof PDFViewerControl) {
            final PDFViewerControl pdfViewerControl = (PDFViewerControl) snappiiButton;
            sWebViewValue.setPDFViewer(true);
            sWebViewValue.setUrl(pdfViewerControl.getUrl());
        }
        return sWebViewValue;
    }

    /**
     * List item value for list buttons, carrying only the control id.
     */
    private SListItemValue getSListItemValue(SnappiiButton control) {
        final SListItemValue sListItemValue = new SListItemValue();
        sListItemValue.setControlId(control.getControlId());
        return sListItemValue;
    }

    /**
     * The view is built from the control first, then given the activity-result handler. That
     * handler may be null, as it is for subscription and fallback buttons.
     */
    private SCustomButtonView createDefaultButton(SnappiiButton snappiiButton, WaitActivityResult waitActivityResult) {
        final SCustomButtonView view = SCustomButtonView.createView(context, snappiiButton);
        view.setWaitActivityResult(waitActivityResult);
        return view;
    }

    /**
     * Builds the default button and then sets its enabled state from isSubscriptionButtonEnabled.
     */
    private SCustomButtonView createSubscriptionButton(SubscriptionButton snappiiButton, WaitActivityResult waitActivityResult) {
        final SCustomButtonView defaultButton = createDefaultButton(snappiiButton, waitActivityResult);
        defaultButton.setEnabled(isSubscriptionButtonEnabled(context, snappiiButton));
        return defaultButton;
    }

    // Also applied by SCustomButtonView.disableButton each time the button's value is set.
    static boolean isSubscriptionButtonEnabled(Context context, SubscriptionButton snappiiButton) {
        // Decision order: no PurchaseConfig disables the button. Inside TabBottomAppActivity,
        // missing subscription support also disables it, while other contexts skip that check.
        // With no purchase info the button is enabled. A product id not among the three configured
        // ids is disabled. For a listed product, a purchase record decides by its state. Without a
        // record, the opposite-period subscription decides. For example, a yearly button with no
        // yearly record while the monthly one is purchased ends disabled.
        final PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        // Starts false so that a missing PurchaseConfig leaves the button disabled.
        boolean isEnabled = false;

        final PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig != null) {
            isEnabled = true;
            // Only this activity type can report whether subscriptions are supported. Under any
            // other context the support check is skipped and the button stays enabled at this
            // point.
            if (context instanceof TabBottomAppActivity) {
                isEnabled = ((TabBottomAppActivity) context).getPurchaseHelper().subscriptionsSupported();
            }
            if (isEnabled) {
                final String monthlySubscription = purchaseConfig.getMonthlySubscription();
                final String yearlySubscription = purchaseConfig.getYearlySubscription();
                final String adRemovalProductId = purchaseConfig.getAdRemovalProductId();
                // ArrayUtils.contains compares with equals and also matches a null product id
                // against a null entry. So a button without a product id counts as listed whenever
                // any of the three configured ids is null.
                final String[] activeProducts = new String[]{monthlySubscription, yearlySubscription, adRemovalProductId};

                // Without loaded purchase info, nothing counts as bought, so any subscription
                // button is enabled regardless of its product id.
                if (purchasesInfo == null) {
                    isEnabled = true;
                } else {
                    final String productId = snappiiButton.getProductId();
                    if (ArrayUtils.contains(activeProducts, productId)) {
                        final Purchase purchase = purchasesInfo.getPurchase(productId);
                        if (purchase == null) {
                            // a purchased monthly subscription blocks the yearly one and vice versa
                            if ((PurchaseHelper.isMonthSubscriptionPurchased() && StringUtils.equals(productId, yearlySubscription)) ||
                                    (PurchaseHelper.isYearSubscriptionPurchased() && StringUtils.equals(productId, monthlySubscription))) {
                                isEnabled = false;
                            } else {
                                isEnabled = true;
                            }
                        } else {
                            // A recorded purchase whose state is 0 disables the button. Any other
                            // state enables it.
                            if (purchase.getPurchaseState() != 0) {
                                isEnabled = true;
                            } else {
                                isEnabled = false;
                            }
                        }
                    } else {
                        isEnabled = false;
                    }
                }
            }
        }

        // The computed flag is returned unchanged.
        boolean isProductEnabled = isEnabled;

        return isProductEnabled;
    }

    /**
     * Yields a value only for a LocationInput whose default flag is set, and null for every other
     * control. The value starts at the application's current position, so that location must
     * already exist because it is read without a null check. The address text is added only when
     * one is known. The value is marked non-empty either way.
     */
    private SValue getControlDefaultValue(SnappiiButton control) {
        SValue result = null;
        if (control instanceof LocationInput) {
            final LocationInput locationControl = (LocationInput) control;
            if (locationControl.isDefaultValue()) {
                final SLocationValue value = SLocationValue.createEmpty();
                value.setControlId(locationControl.getControlId());
                final Location location = SnappiiApplication.getInstance().getLocation();
                value.setLatitude(location.getLatitude());
                value.setLongitude(location.getLongitude());
                final Address address = SnappiiApplication.getInstance().getAddress();
                if (address != null) {
                    value.setDescription(LocationUtils.addressToString(address));
                }
                value.setEmpty(false);
                result = value;
            }
        }
        return result;
    }

    /**
     * Builds a value from the control's configuration alone. valueResolver uses it when neither
     * the datasource nor a default supplied one. The first matching branch wins. Controls that
     * match no branch and are not image or text buttons produce null. Any value that is produced
     * then gets its enabled flag from the enabling formula.
     */
    private SValue createNewSValue(SnappiiButton control) {
        SValue outValue = null;
        if (control instanceof TableSelectionControl) {
            final TableSelectionControl tableSelectionControl = (TableSelectionControl) control;
            // Table selection values are created with only their control id and are not marked
            // empty here.
            final STableSelectionValue value = new STableSelectionValue(tableSelectionControl.getControlId());
            outValue = value;
        } else if (control instanceof TableInput) {
            final TableInput tableInput = (TableInput) control;
            final STableInputValue value = new STableInputValue(tableInput.getControlId());
            // A table input starts with no rows and is explicitly marked empty.
            value.setEmpty(true);
            outValue = value;
        } else if (control instanceof Image) {
            final SImageValue iv = new SImageValue();
            iv.setControlId(control.getControlId());
            // Image values take their path from the configured image URL.
            iv.setPath(control.getImageUrl());
            outValue = iv;
        } else if (control instanceof Label) {
            final SValue value = new SValue(control.getControlId());
            // Label values take the configured label text.
            value.setTextValue(((Label) control).getText());
            outValue = value;
        } else if (control instanceof TextInput) {
            final SValue value = SValue.createEmpty();
            value.setControlId(control.getControlId());
            outValue = value;
        } else if (control instanceof BooleanInput) {
            final BooleanInput input = (BooleanInput) control;
            final SBooleanValue value = SBooleanValue.createEmpty();
            value.setControlId(input.getControlId());
            // A boolean input starts holding the configured "no" value and is marked non-empty, so
            // it has a value before the user touches it.
            value.setTextValue(input.getNoValue());
            value.setEmpty(false);
            outValue = value;
        } else if (control instanceof DatetimeInput) {
            outValue = getSCalendarValue(control);
        } else if (control instanceof MultipleChoiceList) {
            outValue = getSListValue(control);
        } else if (control instanceof NearbyButton) {
            // Nearby, nearby-list, search and favorites controls get their list containers from
            // the helpers above.
            outValue = getSListCategoriesValue(control);
        } else if (control instanceof NearbyBusinessListControl
                || control instanceof NearbyNoCategoriesButton
                || control instanceof SearchButton
                || control instanceof FavoritesControl) {
            outValue = getSBusinessListValue(control);
        } else if (control instanceof NearbyItemControl) {
            outValue = getSBusinessValue(control);
        } else if (control instanceof ListButton) {
            outValue = getSListItemValue(control);
        } else if (control instanceof CodeInput) {
            outValue = getSCodeValue(control);
        } else if (control instanceof VideoInput) {
            // Video and audio inputs start explicitly empty until something is recorded or chosen.
            outValue = new SVideoValue(control.getControlId());
            outValue.setEmpty(true);
        } else if (control instanceof AudioInput) {
            outValue = new SAudioValue(control.getControlId());
            outValue.setEmpty(true);
        } else if (control instanceof VideoPlayer) {
          final   SVideoValue videoValue = new SVideoValue();
          final   VideoPlayer videoPlayer = (VideoPlayer) control;
            videoValue.setControlId(videoPlayer.getControlId());
            videoValue.setPath(videoPlayer.getMediaUrl());
            videoValue.setThumbnail(videoPlayer.getThumbnailUrl());
            // A player is empty when its media URL is null or empty, since StringUtils.isEmpty
            // treats both alike. The thumbnail does not affect this.
            videoValue.setEmpty(StringUtils.isEmpty(videoValue.getPath()));
            outValue = videoValue;
        }else if (control instanceof AudioPlayer) {
            final   SAudioValue audioValue = new SAudioValue();
            final   AudioPlayer audioPlayer = (AudioPlayer) control;
            audioValue.setControlId(audioPlayer.getControlId());
            audioValue.setPath(audioPlayer.getMediaUrl());
            audioValue.setEmpty(StringUtils.isEmpty(audioValue.getPath()));
            outValue = audioValue;
        } else if (control instanceof BrowserButton || control instanceof PDFViewerControl) {
            // Browser buttons and PDF viewers share the static web view value.
            outValue = getSWebViewValue(control);
        } else if (control instanceof RSSReaderButton) {
            final SValue value = new SValue(control.getControlId());
            // RSS buttons store their feed URL as the text value.
            value.setTextValue(((RSSReaderButton) control).getUrl());
            outValue = value;
        } else if (control instanceof PhotoInput || control instanceof DrawingInput) {
            // Photo and drawing inputs both start with an empty image value. A location input
            // starts with an empty location value.
            final SImageValue result = SImageValue.createEmpty();
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof LocationInput) {
            final SLocationValue result = SLocationValue.createEmpty();
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof VideoButton) {
            final SValue result = SValue.createEmpty();
            result.setControlId(control.getControlId());
            // Video buttons store the configured video id as text.
            result.setTextValue(((VideoButton) control).getYoutubeId());
            outValue = result;
        } else if (control instanceof CalculatedField) {
            SValue result;
            // Calculated fields of TIME, DATE or DATETIME type get a calendar value whose format
            // is the field type. Every other field type gets a plain empty value.
            if (((CalculatedField) control).getFieldType() == DataType.TIME ||
                    ((CalculatedField) control).getFieldType() == DataType.DATE ||
                    ((CalculatedField) control).getFieldType() == DataType.DATETIME) {
                final SCalendarValue calendarValue = SCalendarValue.createEmpty();
                calendarValue.setFormat(((CalculatedField) control).getFieldType());
                result = calendarValue;
            } else {
                result = SValue.createEmpty();
            }
            result.setControlId(control.getControlId());
            outValue = result;
        } else if (control instanceof UniversalFormControl &&
            ((UniversalFormControl) control).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW){
            UniversalFormControl formControl =(UniversalFormControl) control;
            final SFormValue result = new SFormValue(control.getControlId());
            FormAction dsAction = formControl .getDataSourceAction();
            // UPDATE maps to mode 2 and ADD to mode 1. Other submission types, or no data-source
            // action, leave the form value's own default mode.
            if (dsAction != null) {
                switch (dsAction.getSubmissionType()) {
                    case UPDATE:
                        result.setMode(2);
                        break;
                        case ADD:
                            result.setMode(1);
                        break;
                    default:
                }
            }
                outValue = result;
        } else if (control instanceof PDFButton) {
            final SPdfButtonValue pdfButtonValue = new SPdfButtonValue(control.getControlId());
            pdfButtonValue.setControlId(control.getControlId());
            pdfButtonValue.setTextValue(control.getLabel());
            pdfButtonValue.setPath(control.getImageUrl());
            pdfButtonValue.setEmpty(
                    (pdfButtonValue.getPath() == null || pdfButtonValue.getPath().isEmpty())
                            && (pdfButtonValue.getTextValue() == null || pdfButtonValue.getTextValue().isEmpty()));
        } else if (ControlType.BUTTON_IMAGE.equals(control.getControlType()) || ControlType.BUTTON_TEXT.equals(control.getControlType())) {
            final SImageValue value = new SImageValue();
            value.setControlId(control.getControlId());
            value.setTextValue(control.getLabel());
            value.setPath(control.getImageUrl());
            value.setEmpty((value.getPath() == null || value.getPath().isEmpty()) && (value.getTextValue() == null || value.getTextValue().isEmpty()));
            outValue = value;
        }

        if (outValue != null) {
                // The enabling formula is not evaluated here. A value starts enabled only when the
                // formula text is empty or the formula is inverted. A formula "x>1" that is not
                // inverted starts disabled. With no formula object, the value's own enabled
                // default is kept.
                final Formula enablingFormula = control.getEnablingFormula();
                if (enablingFormula != null) {
                    outValue.setEnabled(StringUtils.isEmpty(enablingFormula.getFormula()) || enablingFormula.isInverted());
                }
        }
        return outValue;
    }

    /**
     * Returns the starting value for a control, reading datasource fields for data-bound kinds.
     * Most branches pass through valueResolver, so the result is the datasource value, else the
     * default, else the config-only value. Browser, map and final fallback branches ignore the
     * default. Framed forms and PDF buttons bypass valueResolver and always return a newly built
     * value.
     */
    public SValue createControlValue(SnappiiButton control, DatasourceItem item) {

        SValue result;
        // Computed for every control, though only a LocationInput with its default flag set yields
        // non-null.
        final SValue defaultValue = getControlDefaultValue(control);

        // Checked first, so any FormInput with auto-fill turned off ignores the item entirely,
        // whatever later branch it would have matched. It gets its default or config-only value.
        if (control instanceof FormInput && !((FormInput) control).isEnableAutoFill()) {
            final SValue nullValue = null;
            result = valueResolver(defaultValue, nullValue, control);
        } else if (control instanceof TextInput
                || control instanceof BooleanInput
                || control instanceof DatetimeInput
                || control instanceof Image || control instanceof PhotoInput
                || control instanceof DrawingInput || control instanceof AudioInput) {

            final SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (valueFromDatasourceItem != null) {
                // The value read from the item is re-stamped with this control's id before it is
                // used.
                valueFromDatasourceItem.setControlId(control.getControlId());
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof CodeInput) {
            // Code, video-player and video-input controls use dedicated DataSourceUtils readers
            // keyed by the control type.
            final SValue valueFromDatasourceItem = DataSourceUtils.getCodeValueFromDatasourceItem((CodeInput) control, item);
            result = valueResolver(defaultValue,valueFromDatasourceItem, control);
        } else if (control instanceof AudioPlayer) {
            final SValue valueFromDS = DataSourceUtils.getValueFromDSByFiledId(item,((AudioPlayer) control).getMediaFieldId());
            SValue  valueFromDatasourceItem = null;
            if  (valueFromDS  != null) {
                // The audio field is looked up by the player's media field id, and the result is
                // cloned with the player's control id.
                valueFromDatasourceItem = valueFromDS.clone(control.getControlId());
            }
            result = valueResolver(defaultValue,valueFromDatasourceItem, control);
        } else if (control instanceof VideoPlayer) {
            final SValue valueFromDatasourceItem = DataSourceUtils.getVideoValueFromDatasourceItem((VideoPlayer) control, item);
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof VideoInput) {
            final SValue valueFromDatasourceItem = DataSourceUtils.getVideoValueFromDatasourceItem((VideoInput) control, item);
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof LocationInput) {
            // The cast requires the lookup for a LocationInput to return an SLocationValue or
            // null, otherwise it throws ClassCastException.
            final SLocationValue valueFromDatasourceItem = (SLocationValue) DataSourceUtils.getValueFromDatasourceItem(item, control);

            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem.setControlId(control.getControlId());
                final LocationInput locationInput = (LocationInput) control;
                final String addressFieldId = locationInput.getAddressFieldId();
                // An address field id that is blank or equal to "_dontuse_" is skipped. Otherwise
                // that field's text becomes the location's description.
                if (StringUtils.isNotBlank(addressFieldId) && !"_dontuse_".equals(addressFieldId)) {
                    final SValue address = DataSourceUtils.getValueFromDSByFiledId(item, addressFieldId);
                    if (address != null) {
                        valueFromDatasourceItem.setDescription(address.toString());
                    }
                }
                final String imageFieldId = locationInput.getMapImageFieldId();
                // The same blank and "_dontuse_" rule applies to the map image field, whose text
                // is stored as the value's path.
                if (StringUtils.isNotBlank(imageFieldId) && !"_dontuse_".equals(imageFieldId)) {
                    final SValue image = DataSourceUtils.getValueFromDSByFiledId(item, imageFieldId);
                    if (image != null) {
                        valueFromDatasourceItem.setPath(image.toString()); // warning Image in SLocationValue!!
                    }
                }
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof TableInput) {
            STableInputValue valueFromDatasourceItem = null;
            // With no item, no rows are loaded and the config-only empty table value is used. Rows
            // come from a synchronous query on the table's child data source. Rows flagged deleted
            // are skipped. Each remaining row becomes a form value with one entry per column
            // control, built recursively by this method.
            if (item != null) {
                try {
                    final TableInput tableInput = (TableInput) control;
                    final List<SnappiiButton> tableControls = tableInput.getControls();
                    final SelectDataQuery selectDataQuery = DataSourceUtils.composeChildDataSourceSelectQuery(item, tableInput.getDataSourceId());
                    // selectSync blocks the calling thread until the child rows are returned.
                    final DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(selectDataQuery);
                    // The container is created only after the query succeeds. A failing query
                    // therefore leaves null, and the fallback is used. A failure inside the loop
                    // keeps the rows added so far.
                    valueFromDatasourceItem = new STableInputValue(tableInput.getControlId());
                    for (DatasourceItem rowItem : selectResult.getItems()) {
                        if (!rowItem.isSnappiiIsDeleted()) {  // do not add deleted rows
                            final SFormValue rowValue = new SFormValue(tableInput.getControlId());
                            for (SnappiiButton tableControl : tableControls) {
                                // Each cell is resolved with the full rules of this method against
                                // the row item. A column control with no value is left out of the
                                // row.
                                final SValue controlValue = createControlValue(tableControl, rowItem);
                                if (controlValue != null) {
                                    controlValue.setControlId(tableControl.getControlId());
                                    rowValue.addControlValue(controlValue);
                                }
                            }
                            valueFromDatasourceItem.add(rowValue);
                        }
                    }
                } catch (Exception e) {
                    // getMessage may be null, so the exception's class name is logged instead.
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof MultipleChoiceList) {
            final MultipleChoiceList multipleChoiceList = (MultipleChoiceList) control;
            SListValue valueFromDatasourceItem = null;
            final SValue valueTextFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);

            // Stored text is split on commas, trimmed, and empty pieces are dropped. For example,
            // "red, green,,blue " gives [red, green, blue]. Null or empty text yields no
            // datasource value, so the list falls back.
            if (valueTextFromDatasourceItem != null
                    && StringUtils.isNotEmpty(valueTextFromDatasourceItem.getTextValue())) {

                valueFromDatasourceItem = getSListValue(multipleChoiceList);
                final List<String> data = Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings()
                        .split(valueTextFromDatasourceItem.getTextValue()));
                valueFromDatasourceItem.setData(data);
                valueFromDatasourceItem.setEmpty(false);
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof Label) {
            SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem.setControlId(control.getControlId());
            }

            // A location stored in a label's field is shown through its string form as plain text.
            if (valueFromDatasourceItem instanceof SLocationValue) {
                final SLocationValue locationValue = (SLocationValue) valueFromDatasourceItem;
                final SValue textValue = new SValue(control.getControlId());
                textValue.setTextValue(locationValue.toString());
                valueFromDatasourceItem = textValue;
            }
            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof VideoButton) {
            SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            if (valueFromDatasourceItem != null) {
                valueFromDatasourceItem.setControlId(control.getControlId());
                // The stored text is replaced by the video id that VideoButton.getVideoIdFromUrl
                // extracts from it.
                valueFromDatasourceItem.setTextValue(VideoButton.getVideoIdFromUrl(valueFromDatasourceItem.getTextValue()));
            }

            result = valueResolver(defaultValue, valueFromDatasourceItem, control);
        } else if (control instanceof PDFViewerControl) {
            final SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(item, control);
            SWebViewValue sWebViewValue = null;
            // A PDF viewer gets a web view value in PDF mode only when its field holds a value.
            // Otherwise the fallback uses the configured URL.
            if (valueFromDatasourceItem != null) {
                sWebViewValue = new SWebViewValue(control.getControlId());
                sWebViewValue.setPDFViewer(true);
                sWebViewValue.setUrl(valueFromDatasourceItem.getTextValue());
            }
            result = valueResolver(defaultValue, sWebViewValue, control);
        } else if (control instanceof BrowserButton) {
            final BrowserButton browserButton = (BrowserButton) control;
            SWebViewValue sWebViewValue = null;
            // URL and HTML come from separate fields. If either is present, the other static
            // settings are copied from the button. If neither is present, the value comes wholly
            // from configuration through createNewSValue.
            final SValue valueUrl = DataSourceUtils.getValueFromDSByFiledId(item, browserButton.getUrlFieldId());
            final SValue valueHTML = DataSourceUtils.getValueFromDSByFiledId(item, browserButton.getHtmlFieldId());
            if ((valueHTML != null) || (valueUrl != null)) {
                sWebViewValue = new SWebViewValue(control.getControlId());
                if (valueHTML != null) {
                    sWebViewValue.setHtml(valueHTML.getTextValue());
                }
                if (valueUrl != null) {
                    sWebViewValue.setUrl(valueUrl.getTextValue());
                }
                sWebViewValue.setZipFileUrl(browserButton.getZipFileUrl());
                sWebViewValue.setCodeSource(browserButton.getCodeSource());
                sWebViewValue.setIndexPath(browserButton.getIndexPath());
                sWebViewValue.setNewWebTab(browserButton.isNewWebTab());
            }
            result = valueResolver(null, sWebViewValue, control);
        } else if (control instanceof MapButton) {
            final MapButton mapButton = (MapButton) control;
            // The location field must hold an SLocationValue or null for this cast to succeed.
            final SLocationValue valueLocation =(SLocationValue) DataSourceUtils.getValueFromDSByFiledId(item,
                    mapButton.getLocationFieldId());
            SLocationListValue value;
            if (valueLocation != null) {
                // Text from the pin field, when present, becomes the description of the stored
                // location.
                final SValue valueText = DataSourceUtils.getValueFromDSByFiledId(item, mapButton.getPinFieldId());
                if (valueText != null) {
                    valueLocation.setDescription(valueText.getTextValue());
                }
                value = new SLocationListValue(control.getControlId());
                final List<SLocationValue> sLocationValue = new ArrayList<SLocationValue>();
                sLocationValue.add(valueLocation);
                value.setData(sLocationValue);
            } else {
                // Without a stored location the button's configured location is used. A map with
                // neither (a Map tab) gets an empty list and shows only the current location.
                value = new SLocationListValue(control.getControlId());
                final List<SLocationValue> sLocationValue = new ArrayList<SLocationValue>();
                if (mapButton.getLocation() != null) {
                    sLocationValue.add(mapButton.getLocation());
                }
                value.setData(sLocationValue);
            }
            // value is always non-null here, so valueResolver just returns it.
            result = valueResolver(null, value, control);
        } else if (control instanceof UniversalFormControl &&
            ((UniversalFormControl) control).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW){
            UniversalFormControl formControl =(UniversalFormControl) control;
            // The form value keeps the whole item and uses the same UPDATE-to-2 and ADD-to-1
            // mapping as createNewSValue. It is returned directly, never null.
            final SFormValue formValue = new SFormValue(control.getControlId());
            formValue.setDatasourceItem(item);
            FormAction dsAction = formControl .getDataSourceAction();
            if (dsAction != null) {
                switch (dsAction.getSubmissionType()) {
                    case UPDATE:
                        formValue.setMode(2);
                        break;
                    case ADD:
                        formValue.setMode(1);
                        break;
                    default:
                }
            }
            result = formValue;
        } else if (control instanceof PDFButton) {
            final SPdfButtonValue value = new SPdfButtonValue(control.getControlId());
            // With no item or a blank field id, the PDF URL comes from configuration. Otherwise it
            // is the text of that field in the item.
            if (item  == null  || StringUtils.isBlank(((PDFButton) control).getFieldId())) {
                value.setPdfUrl(((PDFButton) control).getUrl());
            } else {
                value.setPdfUrl(DataSourceUtils.getValueFromDSByFiledId(item, ((PDFButton) control).getFieldId()).getTextValue());
            }
            value.setTextValue(control.getLabel());
            value.setPath(control.getImageUrl());
            // The first image URL is both the displayed path and the not-loaded image. The second
            // image URL is used once the PDF is loaded.
            value.setNotLoadedImageUrl(control.getImageUrl());
            value.setLoadedImageUrl(((PDFButton) control).getImageUrl2());
            result = value;
        } else {
            // Control kinds not listed above are built only from configuration, and their default
            // value is ignored.
            result = valueResolver(null, null, control);
        }
        return result;
    }

    /**
     * Precedence is datasource value, then default, then a config-only value. For example, a
     * LocationInput with no stored location and its default flag set gets the current position. It
     * can still return null when createNewSValue has no branch for the control.
     */
    private SValue valueResolver(SValue defaultValue, SValue dataSourceValue, SnappiiButton control) {
        SValue result = dataSourceValue;
        if (result == null) {
            result = defaultValue;
        }
        if (result == null) {
            result = createNewSValue(control);
        }
        return result;
    }
}
