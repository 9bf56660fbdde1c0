/*
 * Shows saved input history strings in a filterable list where each row has the text and a delete
 * button. Rows are inflated from the input_history_item layout, with the text placed in its
 * historyString view. An entry matches a filter by a case-insensitive substring test. Removing an
 * entry is left to a registered listener that receives the row position.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;

import java.util.List;

public class InputHistoryItemAdapter extends FilteredItemsAdapterBase<String> {

    private int layoutResource;
    private LayoutInflater inflater;
    private int textViewFieldId = 0;
    /**
     * Optional; while it is null, delete clicks do nothing.
     */
    private onRemoveItemListener onRemoveItemListener;


    public InputHistoryItemAdapter(Context context,  List<String> rRows) {
        super(context, rRows);
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        layoutResource = R.layout.input_history_item;
        textViewFieldId = R.id.historyString;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = createViewFromResource(position, convertView, parent);
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        // The click listener is set again on every bind, so a recycled row reports the position it
        // currently shows.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRemoveItemListener != null) {
                    onRemoveItemListener.itemRemoved(InputHistoryItemAdapter.this, position);
                }
            }
        });
        return view;
    }

    private View createViewFromResource(int position, View convertView,
                                        ViewGroup parent) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(layoutResource, parent, false);
        } else {
            view = convertView;
        }

        // If the text field is not a TextView, binding fails here with IllegalStateException
        // rather than later with a cast error.
        try {
            if (textViewFieldId == 0) {
                // If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                // Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewFieldId);
            }
        } catch (ClassCastException e) {
            Log.e("InputHistoryItemAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "InputHistoryItemAdapter requires the resource ID to be a TextView", e);
        }

        String item = getItem(position);
        text.setText(item.toString());
        return view;
    }

    @Override
    public boolean isItemSatisfyFilter(String item, String filterLowerCase) {
        // Both sides are lowercased, so the match holds even if the filter is not lowercase
        // already; for example "Home Address" satisfies the filter "ADDR".
        return item.toLowerCase().contains(filterLowerCase.toLowerCase());
    }

    public void setOnRemoveItemListener(onRemoveItemListener onRemoveItemListener) {
        this.onRemoveItemListener = onRemoveItemListener;
    }

    public interface onRemoveItemListener {
        void itemRemoved(InputHistoryItemAdapter adapter, int position);
    }
}
