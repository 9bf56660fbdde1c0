// Replacement for zxing's Android app EncodeActivity: only names the encode intent's component; the encoding itself is QRCodeEncoder.
package com.google.zxing.client.android.encode;

import android.app.Activity;

public final class EncodeActivity extends Activity {
}
