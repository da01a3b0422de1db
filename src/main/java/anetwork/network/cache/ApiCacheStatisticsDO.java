/*
 * ApiCacheStatistics adds to these counters and hands the whole object to the uploader once
 * requestCount plus writeCacheCount reaches 10.
 */
package anetwork.network.cache;

/**
 * Cache statistics summed since the last upload.
 */
public class ApiCacheStatisticsDO {

    public long hitCount;
    /**
     * Each read adds one to requestCount and one to either hitCount or networkCount, so
     * requestCount equals their sum.
     */
    public long requestCount;
    public long networkCount;
    public long readCacheTotalTimeCost;
    public long writeCacheCount;
    public long writeCacheTotalTimeCost;
    public long writeCacheTotalSize;

    @Override
    public String toString() {
        return "ApiCacheStatisticsDO [hitCount=" + hitCount + ", requestCount=" + requestCount + ", networkCount="
               + networkCount + ", readCacheTotalTimeCost=" + readCacheTotalTimeCost + ", writeCacheCount="
               + writeCacheCount + ", writeCacheTotalTimeCost=" + writeCacheTotalTimeCost + ", writeCacheTotalSize="
               + writeCacheTotalSize + "]";
    }
}
