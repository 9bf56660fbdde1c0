/*
 * Binds discussion responses to rows showing the responder's name, the response text and the date,
 * with the app's list colours and typeface. getView ignores convertView and inflates a new row on
 * every call, so nothing carries over from a previous position. The alternating background is set
 * for each new row. There is no exception handling, so a response with a null user throws out of
 * getView to the list.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.ui.view.Response;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.List;

public class ResponseArrayAdapter extends ArrayAdapter<Response> {
    private final Context context;
    private final List<Response> values;
    private Config config;

    public ResponseArrayAdapter(Context context, List<Response> values) {
        super(context, R.layout.response_row, values);

        this.context = context;
        this.values = values;
        this.config = SnappiiApplication.getConfig();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh inflation on every call means no stale text or colour from a recycled row, at
        // the cost of one inflation per bind.
        View rowView = inflater.inflate(R.layout.response_row, parent, false);

        if (position%2==0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()) );
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        Response resp = values.get(position);

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView txtUser = (TextView) rowView.findViewById(R.id.response_user);
        txtUser.setText(resp.getUser().getName());
        // The name uses the header colour; text and date use the body text colour.
        txtUser.setTextColor(config.getListHeaderColor().toColor());
        txtUser.setTypeface(appTypeFace);

        TextView txtText = (TextView) rowView.findViewById(R.id.response_text);
        txtText.setText(resp.getText());
        txtText.setTextColor(config.getListTextColor().toColor());
        txtText.setTypeface(appTypeFace);

        TextView txtDate = (TextView) rowView.findViewById(R.id.response_date);
        txtDate.setText(resp.getDate());
        txtDate.setTextColor(config.getListTextColor().toColor());
        txtDate.setTypeface(appTypeFace);

        return rowView;
    }
}
