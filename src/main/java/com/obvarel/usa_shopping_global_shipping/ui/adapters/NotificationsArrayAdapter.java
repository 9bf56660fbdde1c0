/*
 * Binds notification items to rows that show a text line and an icon fetched on a background
 * thread by the shared drawable manager. Header colour, typeface and minimum height do not depend
 * on position, so they are set only when a row is first inflated. The alternating background is
 * set on every call, because this adapter has a single view type and a recycled row can return at
 * either parity.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.ui.view.SDealValue;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.List;

public class NotificationsArrayAdapter extends ArrayAdapter<SDealValue> {
    private final Context context;
    private Config config;

    public NotificationsArrayAdapter(Context context, List<SDealValue> values) {
        super(context, R.layout.notification_row, values);

        this.context = context;
        this.config = SnappiiApplication.getConfig();
    }

    public View getView(int position, View rowView, ViewGroup parent) {
        TextView txtName;

        if (rowView==null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.notification_row, parent, false);

            txtName = (TextView) rowView.findViewById(R.id.txt_notification_name);
            txtName.setTextColor(config.getListHeaderColor().toColor());
            Typeface appTypeFace = StylingUtils.getAppTypeFace();
            txtName.setTypeface(appTypeFace);

            // Minimum height is 60 scaled by the config's vertical factor, e.g. scaleY 1.5 gives
            // 90; Math.round returns a long, hence the int cast.
            rowView.setMinimumHeight((int) Math.round(config.getScaleY() * 60));
        } else {
            // A recycled row already has its colour, font and height; only the text view is looked
            // up again.
            txtName = (TextView) rowView.findViewById(R.id.txt_notification_name);
        }

        if (position%2==0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()) );
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        // getItem reads from the list handed to the superclass constructor.
        SDealValue deal = (SDealValue)this.getItem(position);
        txtName.setText(deal.getNotificationText());

        ImageView img = (ImageView) rowView.findViewById(R.id.image_notification_icon);

        // The icon is requested on every bind.
        SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(deal.getNotificationImage(), img);

        return rowView;
    }
}
