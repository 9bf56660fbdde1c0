/*
 * Turns a scanned barcode back into an image in the background and fills an SCodeValue with the
 * stored image path and display text. onPreExecute shows a progress dialog. doInBackground builds
 * a ZXing ENCODE intent from the scan result extras and passes it to getEncodeBitmap.
 * onPostExecute dismisses the dialog and gives the value to the handler. The SCodeValue passed to
 * the constructor is changed in place and returned, so the caller's object and the result are the
 * same instance.
 */
package com.obvarel.usa_shopping_global_shipping.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCodeValue;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EncodeCodeAsync extends AsyncTask<String, Void, SCodeValue> {
    private static final String TAG = EncodeCodeAsync.class.getSimpleName();

    private Context context;
    private AsyncHandler handler;
    private Intent data;
    private SCodeValue value;
    private ProgressDialog dialog;

    /**
     * data is expected to be a scan result intent carrying the SCAN_RESULT and SCAN_RESULT_FORMAT
     * extras, because doInBackground reads both of them.
     */
    public EncodeCodeAsync(Context context, SCodeValue value, Intent data, AsyncHandler<SCodeValue> handler) {
    	this.context = context;
        this.data = data;
        this.value = value;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing the dialog can throw, for example when the context is not a live activity
        // window. That case is logged and the task goes on without a dialog, which is why
        // onPostExecute checks for null.
        try {
            dialog = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
        }
    }

	@Override
	protected SCodeValue doInBackground(String... arg0) {
		Intent intent = new Intent(context, EncodeActivity.class);
        intent.setAction("com.google.zxing.client.android.ENCODE");
        intent.putExtra("ENCODE_FORMAT", data.getStringExtra("SCAN_RESULT_FORMAT"));
        intent.putExtra("ENCODE_DATA", data.getStringExtra("SCAN_RESULT"));
        // The text payload type is set only for QR codes. Other formats pass only their format and
        // data to the encoder.
        if (BarcodeFormat.QR_CODE.toString().equals(data.getStringExtra("SCAN_RESULT_FORMAT"))) {
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        }

        return getEncodeBitmap(intent, context, value);
	}

    @Override
    protected void onPostExecute(SCodeValue res) {
        super.onPostExecute(res);
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                Log.w(TAG, ex.toString());
            }
        }
        // The handler is called even when encoding failed, in which case it receives the value
        // unchanged.
        handler.onSuccess(res);
    }

	/**
	 * Sizes the code to the screen, encodes it, and saves it as a PNG under the Codes storage
	 * folder named by the current millisecond time. If the encoder returns no bitmap, a bundled
	 * icon is used instead. The text value and the empty flag are set only when no exception is
	 * thrown before them.
	 */
	private SCodeValue getEncodeBitmap(Intent intent, Context mContext, SCodeValue value) {
        FileOutputStream fos = null;
		try {
			WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			// The code is sized to seven eighths of the shorter screen side. For a 1080 by 1920
			// display that is 1080 * 7 / 8 = 945 pixels, using integer division.
			int smallerDimension = (width < height) ? width : height;
			smallerDimension = smallerDimension * 7 / 8;

			// The cast requires the context to be an Activity. Any other context throws here, the
			// catch below swallows it, and the value is returned untouched.
			QRCodeEncoder par = new QRCodeEncoder((Activity) mContext, intent, smallerDimension, false);
			Bitmap bmp = par.encodeAsBitmap();

			if (bmp != null) {

                File targetFile = SnappiiApplication.getInstance().getFileManager().fileToStorage("Codes", Long.toString(System.currentTimeMillis()), "png");
                fos = new FileOutputStream(targetFile);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);

				// The bitmap is recycled only after it has been compressed to the stream, because
				// recycling frees its pixels.
				bmp.recycle();
				value.setPath(Uri.fromFile(targetFile).toString());

			} else {
                value.setPath("drawable://" + R.drawable.qr_code_icon);
            }

            value.setTextValue(par.getDisplayContents());
            value.setEmpty(false);
			
		} catch (Exception e) {
            // encoding failures leave the value as it is
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
		return value;
	}
}
