// Stand-in for zxing's Android barcode scanner Activity: there is no camera, so the frame is the image file the starting intent names as its data URI; it is decoded with zxing core, added to the scan history and returned as SCAN_RESULT / SCAN_RESULT_FORMAT (RESULT_CANCELED when no code is found).
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class CaptureActivity extends Activity {
    private static final String TAG = CaptureActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri frame = getIntent().getData();
        // A null data URI also finishes at once with no result set. The zxing app instead keeps
        // decoding camera frames until one holds a code, rather than giving up after a single
        // failed frame.
        if (frame != null) {
            try {
                Result result = decode(frame, "QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE")));
                new HistoryManager(this).addHistoryItem(result);
                Intent data = new Intent(getIntent().getAction());
                data.putExtra("SCAN_RESULT", result.getText());
                data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
                setResult(RESULT_OK, data);
            } catch (Exception e) {
                Log.e(TAG, "No barcode read from " + frame, e);
            }
        }
        finish();
    }

    private Result decode(Uri frame, boolean qrCodeOnly) throws Exception {
        Bitmap bitmap;
        InputStream in = getContentResolver().openInputStream(frame);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (qrCodeOnly) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        }
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new MultiFormatReader().decode(binaryBitmap, hints);
    }
}
