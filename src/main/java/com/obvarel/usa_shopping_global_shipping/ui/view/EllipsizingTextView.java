package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Multi-line label whose text is cut with an ellipsis at the end of its last allowed line
 * (setMaxLines).
 */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
