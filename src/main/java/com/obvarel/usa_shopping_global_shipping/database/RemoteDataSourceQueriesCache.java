/*
 * Caches query results keyed by copies of SelectDataQuery. A side set holds the same keys so that
 * every entry for one data source can be found and dropped.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.support.v4.util.LruCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RemoteDataSourceQueriesCache<T> {

	/**
	 * sizeOf is not overridden, so each entry counts as 1 and the limit is 1048576 entries.
	 * Evicted keys are also dropped from the set; explicit removals clear the set in the methods
	 * below.
	 */
	LruCache<SelectDataQuery, T> responseCache = new LruCache<SelectDataQuery, T>(1024 * 1024) {
		@Override
		protected void entryRemoved(boolean evicted, SelectDataQuery key, T oldValue, T newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			if (evicted && newValue == null) {
				cachedQueries.remove(key);
			}
		}
	};
	Set<SelectDataQuery> cachedQueries = Collections.synchronizedSet(new HashSet<SelectDataQuery>());

	public void put(SelectDataQuery queryKey, T value) {
		// Stores a copy so that later changes to the caller's query cannot alter the stored key.
		SelectDataQuery queryCopy = new SelectDataQuery(queryKey);
		responseCache.put(queryCopy, value);
		cachedQueries.add(queryCopy);
	}

	public T get(SelectDataQuery queryKey) {
		T dataSourceSelectResult = responseCache.get(queryKey);
		return dataSourceSelectResult;
	}

	public void remove(SelectDataQuery queryKey) {
		responseCache.remove(queryKey);
		cachedQueries.remove(queryKey);
	}

	public void removeByDataSourceId(int dsId) {
		Iterator<SelectDataQuery> iter = cachedQueries.iterator();
		while (iter.hasNext()) {
			SelectDataQuery query = iter.next();
			if (query.getDataSourceId() == dsId) {
				// This is not an eviction, so entryRemoved leaves the set alone, and iter.remove
				// takes the key out safely during iteration.
				responseCache.remove(query);
				iter.remove();
			}
		}
	}

	public void clear() {
		responseCache.evictAll();
		cachedQueries.clear();
	}
}
