/*
 * Presents a tappable field for a barcode or QR code and runs the scan round trip. A tap opens a
 * result dialog for the stored value, or starts the scanner when nothing is stored. The scanner's
 * result comes back through onActivityResult and is matched to this control by its id. It is
 * checked against the expected code kind, converted by EncodeCodeAsync into a new SCodeValue and
 * shown in the same dialog. The new value is kept only when the dialog's OK button calls setValue,
 * and Clear stores an empty value.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.asynctask.EncodeCodeAsync;
import com.obvarel.usa_shopping_global_shipping.config.controls.CodeInput;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.ImageIconInputView;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class SCodeInputView extends ImageIconInputView<SCodeValue> implements SCanBeChanged, SView<SCodeValue>, WaitActivityResult {
	public final static String TAG = SCodeInputView.class.getSimpleName();

	/**
	 * Held as a private copy: getValue and setValue both clone it under this view's control id, so
	 * callers never share the stored instance.
	 */
	private SCodeValue value;

	public SCodeInputView(Context context) {
		super(context);
	}

	@Override
	public SCodeValue getValue() {
		return value != null ? value.clone(getControlId()) : null;
	}

	@Override
	public void setValue(SCodeValue value) {
		this.value = value.clone(getControlId());
		// The enabled flag is applied before listeners hear of the change, and setEnabled also
		// writes it back into the stored copy.
		this.setEnabled(value.isEnabled());

		if (getSViewListener().wantReceive()) {
			getSViewListener().onValueChanged(this);
		}

		// The image is shown only for a non-empty value with a non-blank path, so the empty value
		// set by clear hides it.
		if (value != null && !value.isEmpty() && !StringUtils.isBlank(value.getPath())) {
			showImage(value.getPath());
		} else {
			hideImage();
		}
	}

	public static SCodeInputView createView(Context context, CodeInput codeControl) {
		SCodeInputView codeView = new SCodeInputView(context);
		codeView.setControlId(codeControl.getControlId());
		codeView.setFrame(codeControl.getFrame());
		codeView.setRequired(codeControl.isRequired());
		// Only the icon depends on the code kind here; the same flag is read again in
		// onActivityResult to reject scans of the other kind.
		if (codeControl.isQRCode()) {
			codeView.setIconResourceId(R.drawable.qr);
		} else {
			codeView.setIconResourceId(R.drawable.bar);
		}
		return codeView;
	}

	@Override
	public void onClick(View view) {
		final TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
		activity.hideKeyboard();

		showScanDialog(getValue(), activity);
	}

	@Override
	public boolean onActivityResult(SBundle sbundle) {
		if (getControlId().equals(sbundle.getControlId())) { // invoke result only "our" activity
			Log.d(TAG, sbundle.toString());
			CodeInput control = (CodeInput) SnappiiApplication.getConfig().getControlById(getControlId());

			if (sbundle.getResultCode() == Activity.RESULT_OK) {
				// The XOR below is true when expectation and result differ: a QR control given an
				// EAN_13 scan gives true ^ false, so the error dialog appears instead of encoding.
				boolean isScanQR = BarcodeFormat.QR_CODE.toString().equals(sbundle.getData().getStringExtra("SCAN_RESULT_FORMAT"));

				// scan barcode for QR, scan QR for barcode
				if (control.isQRCode() ^ isScanQR) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(Utils.getLocalString("badCodeFormat", "Bad code format"))
							.setCancelable(false)
							.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					final AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Encoding starts from the current value and the scanner's intent; on success
					// the result goes to the confirmation dialog rather than straight into
					// setValue.
					final EncodeCodeAsync async = new EncodeCodeAsync(getContext(), getValue(), sbundle.getData(), new AsyncHandler<SCodeValue>() {
						@Override
						public void onSuccess(SCodeValue value) {
							showScanDialog(value, (Activity) getContext());
						}

						@Override
						public void onError(Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					});
					async.execute();
				}

				// The input listener is told of user input for every successful scan, including
				// one rejected for its format.
				if (getUserInputListener() != null) {
					getUserInputListener().onUserInput();
				}
			}
		}

		return false;
	}

	public void showScanDialog(final SCodeValue value, final Activity activity) {
		if (value != null && !value.isEmpty() && !StringUtils.isBlank(value.getPath())) {
			// The dialog offers three exits: Rescan starts a fresh scan, Clear stores an empty
			// value, and OK commits the shown value; each then cancels the dialog.
			final Dialog dialog = new Dialog(activity);
			dialog.setContentView(R.layout.code_dialog);
			dialog.setTitle("Scan Result");

			ImageView imgCode = (ImageView) dialog.findViewById(R.id.image);
			DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisc(false)
					.build();
			ImageLoader.getInstance().displayImage(value.getPath(), imgCode, displayOptions);

			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText(value.getTextValue());

			dialog.setCancelable(true);

			View rescanBtn = dialog.findViewById(R.id.rescanBtn);
			rescanBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					final InputMethodManager imm1 = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm1.hideSoftInputFromWindow(view.getWindowToken(), 0);

					// The scanner is started before the dialog is cancelled; its result later
					// arrives through onActivityResult.
					startScanner(activity);
					dialog.cancel();
				}
			});

			View clearBtn = dialog.findViewById(R.id.clearBtn);
			clearBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					clear();
					dialog.cancel();
				}
			});

			View okBtn = dialog.findViewById(R.id.okButton);
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					SCodeInputView.this.setValue(value);
					dialog.cancel();
				}
			});

			dialog.show();
		} else {
			// scan for new value
			startScanner(activity);
		}
	}

	public void clear() {
		setValue(SCodeValue.createEmpty());
	}

	private void startScanner(Activity activity) {
		// The request code is generated by the application from a bundle holding this control id,
		// and that id is what onActivityResult compares against.
		SBundle sBundle = new SBundle(this.getControlId());

		int id = SnappiiApplication.getInstance().generateActivityRequestCode(sBundle);
		Intent startScanning = new Intent(activity, CaptureActivity.class);
		activity.startActivityForResult(startScanning, id);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Acting only on a real change avoids rewriting the value's flag when the state already
		// matches.
		if (isEnabled() != enabled) {
			super.setEnabled(enabled);
			value.setEnabled(enabled);
		}
	}
}
