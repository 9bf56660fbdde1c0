/*
 * Shows a QR-code screen with two tabs: codes fetched from the server for this app and device, and
 * the history of codes scanned on this device. The constructor reads its flags from the
 * QRScannerButton config, wires the buttons and opens one tab. Scanning starts CaptureActivity
 * with a request code tied to the control id, and onActivityResult routes the answer to
 * processQRCodeResult. Taps and scan results reach showDetails: coupons fetch their data from the
 * server and pass through showCouponJson, and other codes push a detail form. The field currentTab
 * (0 for available, 1 for scanned) is set by the two show methods and read by
 * updateEditButtonState, which shows Edit only on the history tab when history exists.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.QRScannerButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.QRCodeUtils;
import com.obvarel.usa_shopping_global_shipping.utils.QRCodeUtils.QRCodeType;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no value of its own: getValue returns null and setValue and setSViewListener do nothing.
 * It takes part in the flow only as a WaitActivityResult receiver for scans it started.
 */
public class SQRScannerView extends RelativeLayout implements SView<SValue>, WaitActivityResult {

    public static final String TAG = SQRScannerView.class.getSimpleName();

    /**
     * Renders the server-provided QRCode list. The label and icon come from the content's detected
     * type, or from COUPON when the content is a coupon. The value text is the code's tag, and the
     * date view is hidden.
     */
    public class QRCodeAdapter extends ArrayAdapter<QRCode> {

        public QRCodeAdapter(Context context, List<QRCode> list) {
            super(context, R.layout.qrcode_item, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Config config = SnappiiApplication.getConfig();
            Typeface typeface = StylingUtils.getAppTypeFace();
            AppColor foregroundColor = config.getForegroundColor();
            int fontColor = foregroundColor.toColor();
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.qrcode_item, parent, false);
            }

            int resid;
            // Rows alternate colors: positions 0, 2, 4 use the list background and 1, 3, 5 use the
            // alternate background.
            if (position % 2 == 0) {
                resid = config.getListBackgroundColor().toColor();
            } else {
                resid = config.getListAltBackgroundColor().toColor();
            }
            view.setBackgroundColor(resid);

            QRCode qrCode = (QRCode) getItem(position);
            String qrCodeString = qrCode.getContent();
            TextView textViewType = (TextView) view.findViewById(R.id.text_view_qrcode_type);
            textViewType.setTextColor(fontColor);
            textViewType.setTypeface(typeface);
            // The coupon check takes precedence over the detected type for both the label and the
            // icon.
            boolean isCoupon = QRCodeUtils.isCoupon(qrCodeString);
            QRCodeType type = QRCodeUtils.getType(qrCodeString);
            textViewType.setText(isCoupon ? "COUPON" : type.toString());

            ImageView typeImage = (ImageView) view.findViewById(R.id.qrcode_type_icon);
            try {
                String suffix = "_code";
                // The icon name is the lower-cased type plus "_code". For example, a type printing
                // as URL gives url_code, and a coupon gives coupon_code.
                String qrcode_type_name = (isCoupon ? "coupon" : type.toString().toLowerCase()) + suffix;
                // getIdentifier returns 0 when no drawable has that name. getDrawable(0) then
                // throws, the catch logs it, and the ImageView keeps whatever background it
                // already had.
                resid = getResources().getIdentifier(qrcode_type_name, "drawable", SnappiiApplication.getContext().getPackageName());
                Drawable drawable = getResources().getDrawable(resid);
                typeImage.setBackgroundDrawable(drawable);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            TextView textViewValue = (TextView) view.findViewById(R.id.text_view_qrcode_value);
            textViewValue.setTypeface(typeface);
            textViewValue.setText(qrCode.getTag());
            textViewValue.setTextColor(fontColor);
            TextView textViewDate = (TextView) view.findViewById(R.id.text_view_qrcode_date);
            textViewDate.setTypeface(typeface);
            // Server codes carry no timestamp here, so the date view stays hidden while still
            // being styled for reuse of the shared row layout.
            textViewDate.setVisibility(View.GONE);
            textViewDate.setTextColor(fontColor);
            return view;
        }
    }


    /**
     * Renders the scan history. The item list is built from HistoryManager once, in the
     * constructor, so a deletion or new scan becomes visible only by creating a new adapter, which
     * is what showScannedCodes does. The edit flag decides whether each row shows a delete button.
     */
    public class HistoryItemAdapter extends ArrayAdapter<HistoryItem> {
        private HistoryManager manager;
        private boolean edit;

        public HistoryItemAdapter(Context context, HistoryManager historyManager) {
            super(context, R.layout.qrcode_item, historyManager.buildHistoryItems());
            this.manager = historyManager;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Config config = SnappiiApplication.getConfig();
            Typeface typeface = StylingUtils.getAppTypeFace();
            int visibility;
            AppColor foregroundColor = config.getForegroundColor();
            int fontColor = foregroundColor.toColor();
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.qrcode_item, parent, false);
            }

            int backgroundColor;
            if (position % 2 == 0) {
                backgroundColor = config.getListBackgroundColor().toColor();
            } else {
                backgroundColor = config.getListAltBackgroundColor().toColor();
            }
            view.setBackgroundColor(backgroundColor);


            HistoryItem historyItem = (HistoryItem) getItem(position);
            // The scanned text comes from the stored zxing Result and drives type detection, the
            // coupon check and the value text.
            String qrCodeString = historyItem.getResult().getText();
            TextView textViewType = (TextView) view.findViewById(R.id.text_view_qrcode_type);
            QRCodeType type = QRCodeUtils.getType(qrCodeString);
            boolean isCoupon = QRCodeUtils.isCoupon(qrCodeString);
            textViewType.setText(isCoupon  ? "COUPON" :  type.toString());
            textViewType.setTextColor(fontColor);
            textViewType.setTypeface(typeface);

            ImageView typeImage = (ImageView) view.findViewById(R.id.qrcode_type_icon);
            try {
                int resid;
                String suffix = "_code";
                String qrcode_type_name = (isCoupon ? "coupon" :  type.toString().toLowerCase()) + suffix;
                resid = getResources().getIdentifier(qrcode_type_name, "drawable",
                        SnappiiApplication.getContext().getPackageName());
                Drawable drawable = getResources().getDrawable(resid);
                typeImage.setBackgroundDrawable(drawable);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
            TextView textViewValue = (TextView) view.findViewById(R.id.text_view_qrcode_value);
            textViewValue.setTypeface(typeface);
            textViewValue.setTextColor(fontColor);
            // The value text is chosen by kind. A coupon shows the tag parsed from the details
            // stored with the history item, and nothing is set if those are blank or unparsable.
            // YouTube, phone and URL codes show the raw text. Any other type shows a shortened
            // HTML form rendered through Html.fromHtml.
            if (isCoupon) {
                String couponString = historyItem.getDetails();
                if (StringUtils.isNotBlank(couponString)) {
                    QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(couponString);
                    if (coupon != null) {
                        textViewValue.setText(coupon.getTag());
                    } else {
                        Log.e(TAG, "Coupon parsing error: " + couponString);
                    }
                }
            } else if (type == QRCodeType.YOUTUBE
                    || type == QRCodeType.PHONE
                    || type == QRCodeType.URL) {
                textViewValue.setText(qrCodeString);
            } else {
                textViewValue.setText(Html.fromHtml(QRCodeUtils.toStringShort(qrCodeString)));
            }

            TextView textViewDate = (TextView) view.findViewById(R.id.text_view_qrcode_date);
            textViewDate.setTypeface(typeface);
            // The Result timestamp is read as milliseconds since the epoch and formatted with the
            // app's "datetime" local style.
            Date createDate = new Date(historyItem.getResult().getTimestamp());
            textViewDate.setText(Utils.formatDateToLocalString(createDate, "datetime"));
            textViewDate.setTextColor(fontColor);
            ImageView buttonDelete = (ImageView) view.findViewById(R.id.button_delete);
            // In edit mode the delete button is visible, and its listener captures this row's
            // position. Outside edit mode it is hidden and keeps any listener from an earlier
            // binding.
            if (isEdit()) {
                visibility = View.VISIBLE;
                // Ask for confirmation before removing the history entry
                buttonDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                                Utils.getLocalString("deleteConfirmation",
                                        "Do you want to delete this record?")).setPositiveButton(
                                Utils.getLocalString("yesButton", "Yes"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletion is by position, so the list is rebuilt right
                                        // away with edit mode still on, which gives the remaining
                                        // rows fresh positions. The Edit button state is then
                                        // refreshed so it hides once the history is empty.
                                        HistoryItemAdapter.this.manager.deleteHistoryItem(position);
                                        showScannedCodes(true);
                                        updateEditButtonState();
                                    }
                                }).setNegativeButton(Utils.getLocalString("noButton", "No"), null).show();
                    }

                });
            } else {
                visibility = View.GONE;
            }
            buttonDelete.setVisibility(visibility);
            return view;
        }

        public boolean isEdit() {
            return edit;
        }

        public void setEdit(boolean edit) {
            this.edit = edit;
        }

    }

    private Activity activity;
    private SystemButton editButton;
    private SnappiiFrame frame;
    /**
     * Read from getLoadQRCodeLeft. When false, both tab buttons are hidden and only the history
     * tab is ever shown.
     */
    private boolean loadQRCodeList;
    private ListView listView;
    private HistoryManager manager;
    /**
     * Passed into every detail value pushed from this view.
     */
    private boolean notShowActions;
    private NewSnappiiRequestor requestor;
    private String controlId;
    private SystemButton availableButton;
    private SystemButton scannedButton;
    private SystemButton scanButton;
    private boolean showScanButton;
    /**
     * Progress dialog of the latest showAvailableCodes call. Both request callbacks dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * 0 means the available-codes tab and 1 means the scanned-history tab. It is written by the
     * show methods and read by updateEditButtonState.
     */
    private int currentTab = 0;

    /**
     * The context must be an Activity and controlId must name a QRScannerButton in the config,
     * because both are cast without checks.
     */
    public SQRScannerView(Context context, String controlId, NewSnappiiRequestor requestor) {
        super(context);
        this.requestor = requestor;
        activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.qrcode_scanner, this, true);
        this.controlId = controlId;
        QRScannerButton qrScannerButton =  ((QRScannerButton) SnappiiApplication.getConfig().getControlById(controlId));
        frame = qrScannerButton.getFrame();
        showScanButton = qrScannerButton.getShowScanButton();
        loadQRCodeList = qrScannerButton.getLoadQRCodeLeft();
        notShowActions = qrScannerButton.getNotShowActions();
        manager = new HistoryManager(activity);
        StylingUtils.getAppTypeFace();

        scannedButton = (SystemButton) findViewById(R.id.scannedButton);
        scannedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showScannedCodes();
            }
        });
        availableButton = (SystemButton) findViewById(R.id.availableButton);
        // Tab buttons are wired only when the server list is enabled. Otherwise both are hidden,
        // since history is the only tab.
        if (loadQRCodeList) {
            availableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvailableCodes();
                }
            });
        } else {
            availableButton.setVisibility(View.GONE);
            scannedButton.setVisibility(View.GONE);
        }
        scanButton = (SystemButton) findViewById(R.id.scanButton);
        if (showScanButton) {
            scanButton.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScanner();
                }
            });
        } else {
            scanButton.setVisibility(View.GONE);
        }
        listView = (ListView) findViewById(R.id.historyList);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        // Both adapters share this list, so the clicked item's class decides how its content is
        // read.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Adapter adapter = parent.getAdapter();
                Object itemAtPosition = adapter.getItem(position);
                if (itemAtPosition instanceof HistoryItem) {
                    HistoryItem item = (HistoryItem) itemAtPosition;
                    Result rawResult = item.getResult();
                    String resultString = rawResult.getText();
                    boolean isCoupon = QRCodeUtils.isCoupon(resultString);
                    // A coupon with stored details opens from those details without a new request.
                    // A coupon without them goes through showDetails, which fetches them from the
                    // server.
                    if (isCoupon) {
                        String couponJSON = item.getDetails();
                        if (StringUtils.isNotBlank(couponJSON)) {
                            showCouponJson(resultString, couponJSON);
                        } else {
                            showDetails(resultString);
                        }
                    } else {
                        showDetails(resultString);
                    }
                } else if (itemAtPosition instanceof QRCode) {
                    QRCode qrCode = (QRCode) itemAtPosition;
                    showDetails(qrCode.getContent());
                }
            }
        });

        editButton = (SystemButton) findViewById(R.id.editButton);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit toggling applies only while the history adapter is installed, so on the
                // available tab the click does nothing. Toggling rebuilds the history list with
                // the new flag, and the label reads Done while editing.
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof HistoryItemAdapter) {
                    HistoryItemAdapter historyItemAdapter = (HistoryItemAdapter) adapter;
                    boolean edit = false;
                    if (!historyItemAdapter.isEdit()) {
                        edit = true;
                    } else {
                        edit = false;
                    }
                    editButton.setText(edit ?
                            Utils.getLocalString("doneButton", "Done") : Utils.getLocalString("editButton", "Edit"));
                    showScannedCodes(edit);
                }
            }
        });
        // currentTab is still 0 at this point, so the choice rests on loadQRCodeList alone.
        if (loadQRCodeList && currentTab == 0) {
            showAvailableCodes();
        } else {
            showScannedCodes();
        }
    }

    /**
     * A new HistoryManager is created to query the stored history at call time. The button is
     * visible only on tab 1 with at least one item.
     */
    private void updateEditButtonState() {
        if (currentTab == 1 && new HistoryManager(activity).hasHistoryItems()) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * The request code is generated from an SBundle holding this control id. The result later
     * comes back as an SBundle whose control id onActivityResult compares with its own.
     */
    private void startScanner() {
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        SBundle bundle = new SBundle(getControlId());
        int requestCode = SnappiiApplication.getInstance().generateActivityRequestCode(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Wraps the content in a detail value under the shared QR-detail control id. It puts that
     * value in a form keyed by this control and pushes the form onto the form manager.
     */
    private void showQRCoreDetails(String content) {
        SScannerDetailValue scannerDetails = new SScannerDetailValue();
        scannerDetails.setControlId(Config.ADDITIONAL_CONTROL_QR_CODE_DETAIL);
        scannerDetails.setContent(content);
        scannerDetails.setNotShowActions(notShowActions);
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(scannerDetails);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    /**
     * Disabling the selected tab's button marks it as current. A modal progress dialog covers the
     * request. On error the dialog closes and the list keeps its previous adapter.
     */
    private void showAvailableCodes() {
        currentTab = 0;
        availableButton.setEnabled(false);
        scannedButton.setEnabled(true);
        updateEditButtonState();
        dialog = ProgressDialog.show(getContext(), "",
                Utils.getLocalString("loadingLabel"), true);
        Integer appId = SnappiiApplication.getConfig().getAppDbId();
        String deviceId = Utils.getDeviceId();
        requestor.getQRCodes(appId, deviceId,
                new AsyncHandler<List<QRCode>>() {
                    @Override
                    public void onSuccess(List<QRCode> result) {
                        listView.setAdapter(new QRCodeAdapter(getContext(), result));
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                    }
                }
        );
    }

    private void showScannedCodes() {
        showScannedCodes(false);
    }

    /**
     * The edit flag is passed to the new adapter, so callers decide whether delete buttons appear
     * after the refresh.
     */
    private void showScannedCodes(boolean edit) {
        currentTab = 1;
        scannedButton.setEnabled(false);
        availableButton.setEnabled(true);
        HistoryItemAdapter adapter = new HistoryItemAdapter(activity, manager);
        adapter.setEdit(edit);
        listView.setAdapter(adapter);
        updateEditButtonState();
    }

    /**
     * Any result whose control id matches is claimed with true, including cancelled scans, but
     * only RESULT_OK reads the SCAN_RESULT and SCAN_RESULT_FORMAT extras and processes them.
     */
    @Override
    public boolean onActivityResult(SBundle result) {
        boolean processed = false;
        if (controlId.equals(result.getControlId())) {
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    String contents = result.getData().getStringExtra("SCAN_RESULT");
                    String format = result.getData().getStringExtra("SCAN_RESULT_FORMAT");
                    updateEditButtonState();
                    processQRCodeResult(contents, format);
                    break;
            }
            processed = true;
        }
        return processed;
    }

    /**
     * Details open only for the QR_CODE format. The history tab is reopened in edit mode for every
     * format, so the new scan is visible and deletable.
     */
    public void processQRCodeResult(String contents, String format) {
        if (format.equals("QR_CODE")) {
            showDetails(contents);
        }
        showScannedCodes(true);
    }

    /**
     * Coupons need a server lookup before their details can be shown, while other codes are shown
     * from their text directly.
     */
    private void showDetails(String result) {
        if (QRCodeUtils.isCoupon(result)) {
            showCouponDetails(result);
        } else {
            showQRCoreDetails(result);
        }
    }

    /**
     * Branches on the server response text. Null or empty text shows the coupon scan error alert.
     * Text starting with <html> is shown in a WebView dialog. Text starting with <error> is parsed
     * as an XML error and its message is alerted. Anything else is treated as coupon data: it is
     * stored and opened as a detail form.
     */
    private void showCouponJson(String result, String couponJSON) {
        if (StringUtils.isEmpty(couponJSON)) {
            Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
        } else if (couponJSON.startsWith("<html>")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            WebView wv = new WebView(getContext());
            wv.loadData(couponJSON, "text/html", "utf-8");
            wv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            alert.setView(wv);
            alert.show();
        } else if (couponJSON.startsWith("<error>")) {
            com.obvarel.usa_shopping_global_shipping.utils.Error error =
                    com.obvarel.usa_shopping_global_shipping.utils.Error.GetErrorFromXML(couponJSON);
            Utils.showAlertMessage(error.getError(), getContext());
        } else {
            // The coupon data is saved as the details of the first history item with the same
            // text. Later taps then take the cached path, and the history row can show the coupon
            // tag.
            HistoryManager historyManager = new HistoryManager(activity);
            List<HistoryItem> items = historyManager.buildHistoryItems();
            for (HistoryItem historyItem : items) {
                Result rawResult = historyItem.getResult();
                String resultString = rawResult.getText();
                if (result.equals(resultString)) {
                    historyManager.setHistoryItemDetails(historyItem.getResult().getText(), couponJSON);
                    break;
                }
            }
            SScannerDetailValue scannerDetails = new SScannerDetailValue();
            scannerDetails.setControlId(Config.ADDITIONAL_CONTROL_QR_CODE_DETAIL);
            scannerDetails.setContent(result);
            // Unlike showQRCoreDetails, the detail value also carries the coupon data, so the
            // detail form can display it.
            scannerDetails.setCoupon(couponJSON);
            scannerDetails.setNotShowActions(notShowActions);
            SFormValue formValue = new SFormValue(getControlId());
            formValue.addControlValue(scannerDetails);
            SnappiiApplication.getFormManager().pushForm(formValue);
        }
    }

    /**
     * Builds the coupon URL from the scanned text, app id, logged-in user id, device id and "0",
     * then waits for the request's return value. A failed request leaves couponJSON null, which
     * showCouponJson reports with the error alert.
     */
    private void showCouponDetails(String result) {
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        Integer userId = userInfo.getId();
        String deviceIdEncoded = Utils.getDeviceId();
        Integer appId = SnappiiApplication.getConfig().getAppDbId();
        String couponUrl = QRCodeUtils.combineCouponUrl(result, appId, userId, deviceIdEncoded, "0");
        String couponJSON = null;
        try {
            couponJSON = requestor.doEncodedGetRequest(couponUrl, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        showCouponJson(result, couponJSON);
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
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
        /* Nop */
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
    public void setSViewListener(SViewListener sViewListener) {
        /* Nop */
    }
}
