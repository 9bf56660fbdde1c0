/*
 * Wraps a query-keyed cache and stamps each stored select result with the current time, so that
 * get can drop entries older than the time-to-live given at construction. Expiry is checked only
 * on read; put, removeByDataSourceId and clear pass straight to the underlying cache.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import java.io.Serializable;

public class DataSourceCacheWithTTL {

    private long ttlMilliseconds;


    public static class CacheRecord implements Serializable {

        public  long time;
        public DataSourceSelectResult result;

        public CacheRecord(long time, DataSourceSelectResult result) {
            this.time = time;
            this.result = result;
        }
    }

    private RemoteDataSourceQueriesCache<CacheRecord> cache= new RemoteDataSourceQueriesCache<>() ;

    public DataSourceCacheWithTTL(long ttlMilliseconds){
        this.ttlMilliseconds = ttlMilliseconds;
    }


    public void put(SelectDataQuery query, DataSourceSelectResult value){
        cache.put(query, new CacheRecord(System.currentTimeMillis(), value));
    }

    public void removeByDataSourceId(int dataSourceId){
        cache.removeByDataSourceId(dataSourceId);
    }

    public DataSourceSelectResult get(SelectDataQuery query){

        DataSourceSelectResult result = null;
        CacheRecord cacheRecord = cache.get(query);
        if(cacheRecord != null){
            long curTime = System.currentTimeMillis();
            // Strictly greater, so an entry exactly ttl old still hits: with ttl 60000 and a
            // record stored at 1000, a read at 61000 returns it, while a read at 61001 removes it
            // and returns null.
            if(curTime - cacheRecord.time > this.ttlMilliseconds){
                cache.remove(query);
            }else{
                result = cacheRecord.result;
            }
        }

        return result;
    }

    public void clear() {
        cache.clear();
    }
}
