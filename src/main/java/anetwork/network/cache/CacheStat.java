package anetwork.network.cache;

/**
 * One cache operation for ApiCacheStatistics: a write (writeCache with its time and size) or a
 * read (hitCache and its time).
 */
public class CacheStat {

    public boolean writeCache;
    public long writeCacheTimeCost;
    public long writeCacheSize;

    public boolean hitCache;
    public long readCacheTimeCost;
}
