/*
 * Binds reviews to rows that show the reviewer's name, a star rating, the review text and a
 * localized date. It reuses the response row layout, which also contains the rating bar. Rows are
 * recycled when possible, and the alternating background is reapplied on every call. Config is
 * read from the application on each bind rather than kept in a field.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.ui.view.Review;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReviewArrayAdapter extends ArrayAdapter<Review> {
    private final Context context;
    private final List<Review> values;

    public ReviewArrayAdapter(Context context, List<Review> values) {
        super(context, R.layout.response_row, values);

        this.context = context;
        this.values = values;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Config config = SnappiiApplication.getConfig();

        // The inflater is fetched on every call but used only when no row is passed in for reuse.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.response_row, parent, false);
        }

        // Reapplied each time because recycled rows can arrive at either parity; there is a single
        // view type.
        if (position%2==0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()) );
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        TextView txtUser = (TextView)rowView.findViewById(R.id.response_user);
        txtUser.setText(values.get(position).getUser().getName());
        txtUser.setTextColor(config.getListHeaderColor().toColor());

        RatingBar itemRating = (RatingBar) rowView.findViewById(R.id.response_rating);
        // The rating is stored as a string; a null or non-numeric value throws out of getView,
        // because this line is outside the try block.
        itemRating.setRating(Float.parseFloat(values.get(position).getRating()));

        TextView txtReview = (TextView)rowView.findViewById(R.id.response_text);
        txtReview.setText(values.get(position).getText());
        txtReview.setTextColor(config.getListTextColor().toColor());

        // Review dates arrive as UTC in US month/day/year 12-hour form
        try {
            // A new formatter is built on each bind. Locale.ENGLISH makes the "a" field parse
            // AM/PM regardless of the device locale.
            SimpleDateFormat sdf =
                    new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(values.get(position).getDate());
            TextView txtDate = (TextView) rowView.findViewById(R.id.response_date);
            // The parsed instant is passed with the "datetime" style key for local display.
            txtDate.setText(Utils.formatDateToLocalString(d, "datetime"));
            txtDate.setTextColor(config.getListTextColor().toColor());
        } catch (Exception ex) {}

        return rowView;
    }


}
