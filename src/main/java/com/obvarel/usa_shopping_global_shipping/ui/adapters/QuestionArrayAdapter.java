/*
 * Binds discussion questions to rows that show the asker's name, question text, date and a
 * localized response count. Rows are recycled when possible, and the alternating background is
 * reapplied on every call because the adapter has one view type. All field binding sits in one try
 * block, so any failure there is logged and the row is returned with whatever was set before the
 * failure.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.ui.view.Question;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.List;

public class QuestionArrayAdapter extends ArrayAdapter<Question> {
    private static final String TAG = QuestionArrayAdapter.class.getName();

    private final Context context;
    private final List<Question> values;
    private Config config;

    public QuestionArrayAdapter(Context context, List<Question> values) {
        super(context, R.layout.question_row, values);

        this.context = context;
        this.values = values;
        this.config = SnappiiApplication.getConfig();
    }

    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.question_row, parent, false);
        }

        // Set on each call, since a recycled row may have come from a position of the other
        // parity.
        if (position%2==0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()) );
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        try {
            Typeface appTypeFace = StylingUtils.getAppTypeFace();

            Question question = values.get(position);

            // A question whose user is null throws here; the catch below logs it, and the text,
            // date and count lines are not bound for that call.
            TextView txtUser = (TextView) rowView.findViewById(R.id.question_user);
            txtUser.setText(question.getUser().getName());
            // The user name takes the header colour; text, date and count share the body colour
            // read once below.
            int listHeaderColor = config.getListHeaderColor().toColor();
            txtUser.setTextColor(listHeaderColor);
            txtUser.setTypeface(appTypeFace);

            TextView txtText = (TextView) rowView.findViewById(R.id.question_text);
            txtText.setText(question.getText());
            int listTextColor = config.getListTextColor().toColor();
            txtText.setTextColor(listTextColor);
            txtText.setTypeface(appTypeFace);

            TextView txtDate = (TextView) rowView.findViewById(R.id.question_date);
            txtDate.setText(question.getDate());
            txtDate.setTextColor(listTextColor);
            txtDate.setTypeface(appTypeFace);

            TextView txtResp = (TextView) rowView.findViewById(R.id.question_response_header);
            // Joins a localized label with ": " and the response total, giving the label followed
            // by ": 3" for three responses.
            txtResp.setText(Utils.getLocalString("discussionResponsesHeader") + ": " + question.getResponseTotal());
            txtResp.setTextColor(listTextColor);
            txtResp.setTypeface(appTypeFace);

        } catch (Exception exc) {
            Log.e(TAG, "Error on questions getView", exc);
        }

        return rowView;
    }
}
