/*
 * Backs a single- or multi-choice list of strings that a typed filter can narrow while check marks
 * stay tied to positions in the unfiltered list. filter rebuilds the visible list from a kept
 * original copy and maps each visible position to its original index. checkedStates is indexed by
 * that original index, so a check survives filtering. getView reads the map to show checks, and a
 * click toggles the original index, clearing all other checks first in single-choice mode. A
 * ChoicesListener is told about single check changes and whole-set changes.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilteredChoiceListAdapter extends BaseAdapter {

    /**
     * Positions passed to these callbacks are original (unfiltered) indexes.
     */
    public interface ChoicesListener {
        void itemCheckedChanged(FilteredChoiceListAdapter adapter, int realPosition, boolean isChecked);

        void choicesListChanged(FilteredChoiceListAdapter adapter);
    }

    private final int MULTI_CHOICE_VIEW_ID = android.R.layout.select_dialog_multichoice;
    private final int SINGLE_CHOICE_VIEW_ID = android.R.layout.select_dialog_singlechoice;

    private List<String> items;
    private List<String> mOriginalValues;
    /**
     * Maps each visible position to its original index; it is the identity map when no filter is
     * active.
     */
    private HashMap<Integer, Integer> filteredItemsMap;
    private Context context;
    private LayoutInflater inflater;
    private int resource;
    private SparseBooleanArray checkedStates;
    private ChoicesListener choicesListener;
    private boolean isFiltered = false;
    private String filter;
    private Object mLock = new Object();

    public FilteredChoiceListAdapter(Context context, boolean multiChoice, List<String> objects, SparseBooleanArray checkedItems) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the platform dialog row layouts, whose root is a checkable text view.
        resource = multiChoice ? MULTI_CHOICE_VIEW_ID : SINGLE_CHOICE_VIEW_ID;

        items = new ArrayList<String>(objects);
        mOriginalValues = new ArrayList<String>(objects); // keep a separate copy of the unfiltered items

        checkedStates = new SparseBooleanArray();
        // No listener is set yet at this point, so this initial copy of the checks notifies
        // nobody.
        setCheckedItems(checkedItems);

        filteredItemsMap = new HashMap<Integer, Integer>();
        // Starts unfiltered with an identity map, e.g. 0 to 0 and 1 to 1.
        for (int i = 0; i < items.size(); i++) {
            filteredItemsMap.put(i, i);
        }
    }

    public void filter(String filtering) {
        filter = filtering;
        rebuildItems();
    }

    public void clearFilter() {
        // An empty filter restores every original item.
        filter("");
    }

    private void rebuildItems() {
        filteredItemsMap.clear();
        if (mOriginalValues == null) {
            synchronized (mLock) {
                mOriginalValues = new ArrayList<String>(items);
            }
        }

        if (filter == null || filter.length() == 0) {
            synchronized (mLock) {
                items = new ArrayList<String>(mOriginalValues);
            }
            for (int i = 0; i < items.size(); i++) {
                filteredItemsMap.put(i, i);
            }
            isFiltered = false;
        } else {
            isFiltered = true;
            // Matching is case-insensitive and by prefix, either on the whole value or on any
            // space-separated word; e.g. filter "yo" matches "New York" through its word "york".
            String prefixString = filter.toString().toLowerCase();

            ArrayList<String> values;
            synchronized (mLock) {
                values = new ArrayList<String>(mOriginalValues);
            }

            final int count = values.size();
            final ArrayList<String> newValues = new ArrayList<String>();

            for (int i = 0; i < count; i++) {
                final String value = values.get(i);
                final String valueText = value.toString().toLowerCase();
                boolean isMatched = false;

                // First match against the whole, non-splitted value
                if (valueText.startsWith(prefixString)) {
                    newValues.add(value);
                    isMatched = true;
                } else {
                    final String[] words = valueText.split(" ");
                    final int wordCount = words.length;

                    // Start at index 0, in case valueText starts with space(s)
                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(prefixString)) {
                            newValues.add(value);
                            isMatched = true;
                            break;
                        }
                    }
                }
                if (isMatched) {
                    // Maps the index just appended to its original index; e.g. if only originals 2
                    // and 5 match, the map becomes 0 to 2 and 1 to 5.
                    filteredItemsMap.put(newValues.size() - 1, i);
                }
            }
            items = newValues;
        }
        // Notifies with invalidated rather than changed, since the row count and the item behind
        // each row may both differ.
        notifyDataSetInvalidated();
    }


    public void setChoicesListener(ChoicesListener listener) {
        choicesListener = listener;
    }

    /**
     * Takes an original index, not a visible position.
     */
    public void setNonFilteredItemCheck(int position, boolean checked) {
        checkedStates.put(position, checked);
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.itemCheckedChanged(this, position, checked);
        }
    }

    public SparseBooleanArray getCheckedItems() {
        return checkedStates;
    }

    public void setCheckedItems(SparseBooleanArray checkedItems) {
        if (checkedItems == null) {
            checkedStates.clear();
        } else {
            // Keeps a clone so later toggles here do not alter the caller's array.
            checkedStates = checkedItems.clone();
        }
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.choicesListChanged(this);
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public Object getNotFilteredItem(int realPosition) {
        return mOriginalValues.get(realPosition);
    }

    public long getNotFilteredItemId(int realPosition) {
        return realPosition;
    }

    /**
     * Converts a visible position to its original index; the position is returned unchanged when
     * no filter is active.
     */
    public int getItemRealPosition(int position) {
        int realPos = position;
        if (isFiltered) {
            realPos = filteredItemsMap.get(position);
        }

        return realPos;
    }

    /**
     * Ids are original indexes, so an item's id stays the same across filtering.
     */
    public long getItemId(int i) {
        return getItemRealPosition(i);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }
        // The row layout's root must itself be a TextView; otherwise an IllegalStateException is
        // thrown.
        try {
            //  If no custom field is assigned, assume the whole resource is a TextView
            text = (TextView) view;

        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        String item = (String) getItem(position);
        text.setText(item);

        return view;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = createViewFromResource(position, convertView, parent, resource);
        // Requires the parent to be a ListView; its choice mode picks single or multi behaviour on
        // click.
        final ListView listView = (ListView) parent;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The original index is looked up at click time from the map built by the latest
                // rebuild.
                int realPos = filteredItemsMap.get(position);
                boolean oldChecked = checkedStates.get(realPos, false);
                // In single-choice mode, checking a new row first clears every other check, while
                // tapping the row that is already checked just unchecks it.
                if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE && !oldChecked) {
                    checkedStates.clear();
                    if (choicesListener != null) {
                        choicesListener.choicesListChanged(FilteredChoiceListAdapter.this);
                    }
                }
                setNonFilteredItemCheck(realPos, !oldChecked);
            }
        });

        int realPos = filteredItemsMap.get(position);
        boolean isChecked = checkedStates.get(realPos, false);

        // Sets both the ListView's checked state and the row's Checkable from checkedStates, so a
        // recycled view does not show another item's check.
        listView.setItemChecked(position, isChecked);
        final Checkable checkable = (Checkable) view.findViewById(android.R.id.text1);
        if (checkable != null) {
            checkable.setChecked(isChecked);
        }
        return view;
    }
}
