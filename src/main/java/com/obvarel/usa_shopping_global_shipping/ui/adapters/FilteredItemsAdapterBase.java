/*
 * Generic base for list adapters whose items are filtered in the background through the platform
 * Filter. The full list is kept in items and the rows shown are in filteredItems. add and remove
 * change items and then re-run filtering with the stored filter string. The filter's results then
 * replace filteredItems and the list is notified. Subclasses decide what matches through
 * isItemSatisfyFilter, which receives the lowercased constraint, and setCanBeFiltered(false) makes
 * every constraint yield the full list.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {

    protected Context context;
    private ArrayList<T> filteredItems;
    private boolean isFiltered = false;
    private Filter filter;
    private String filterString = "";
    /**
     * Maps a filtered position to its index in items; it is filled while filtering and subclasses
     * can read it.
     */
    protected HashMap<Integer, Integer> filteredToRealMap = new HashMap<Integer, Integer>();
    private Object locker = new Object();
    private List<T> items;
    private boolean canBeFiltered = true;

    public FilteredItemsAdapterBase(Context context, List<T> objects) {
        super();
        this.context = context;
        // items keeps the caller's list reference, so add and remove change that list;
        // filteredItems starts as a separate copy.
        items = objects;
        filteredItems = new ArrayList<T>(objects);
    }

    /**
     * Returns a copy, so callers cannot alter the backing list through it.
     */
    public List<T> getNonFilteredItems() {
        synchronized (locker) {
            return new ArrayList<T>(items);
        }
    }

    /* Adapter methods */
    public void add(int position, T item) {
        items.add(position, item);
        applyFilter();
    }

    public void remove(T item) {
        items.remove(item);
        applyFilter();
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public T getItem(int i) {
        return filteredItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are filtered positions, so an item's id changes when the filter changes.
        return i;
    }


    @Override
    public Filter getFilter() {
        // Created on first use and reused for every later filter run.
        if (filter == null) {
            filter = new ItemsFilter();
        }
        return filter;
    }

    public void setCanBeFiltered(boolean canBeFiltered) {
        this.canBeFiltered = canBeFiltered;
    }

    private void applyFilter() {
        getFilter().filter(filterString);
    }

    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (items == null) {
                synchronized (locker) {
                    items = new ArrayList<T>(filteredItems);
                }
            }

            // An empty constraint, or filtering switched off, yields a copy of all items.
            if (constraint == null || constraint.length() == 0 || !canBeFiltered) {
                synchronized (locker) {
                    ArrayList<T> list = new ArrayList<T>(items);
                    results.values = list;
                    results.count = list.size();
                }

            } else {
                // The constraint is lowercased once here, and subclasses match against that form.
                String prefixString = constraint.toString().toLowerCase();
                final List<T> values = items;
                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    if (isItemSatisfyFilter(value, prefixString)) {
                        newValues.add(value);
                        synchronized (locker) {
                            filteredToRealMap.put(newValues.size() - 1, i);
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems = (ArrayList<T>) results.values;
            // Non-empty results call notifyDataSetChanged; empty results call
            // notifyDataSetInvalidated.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Returns whether an item matches the lowercased filter text; called once per item on the
     * filtering thread.
     */
    public abstract boolean isItemSatisfyFilter(T item, String filter);
}
