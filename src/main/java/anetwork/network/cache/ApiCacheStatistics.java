package anetwork.network.cache;

import android.content.Context;

/**
 * Sums cache reads and writes and hands the sums to the uploader set by init after every
 * UPLOAD_THRESHOLD operations, then starts again from zero. Before init nothing is counted.
 */
public class ApiCacheStatistics {

    /** operations summed into one upload */
    private static final int UPLOAD_THRESHOLD = 10;

    private static IUploadStatistics uploader;
    private static ApiCacheStatisticsDO current = new ApiCacheStatisticsDO();

    /**
     * Sets the uploader and starts counting from zero.
     */
    public static synchronized void init(Context context, IUploadStatistics uploadStatistics) {
        uploader = uploadStatistics;
        current = new ApiCacheStatisticsDO();
    }

    public static synchronized void trackWriteCacheStat(CacheStat stat) {
        if (uploader == null) {
            return;
        }
        current.writeCacheCount++;
        current.writeCacheTotalTimeCost += stat.writeCacheTimeCost;
        current.writeCacheTotalSize += stat.writeCacheSize;
        uploadIfFull();
    }

    public static synchronized void trackReadCacheStat(CacheStat stat) {
        if (uploader == null) {
            return;
        }
        current.requestCount++;
        if (stat.hitCache) {
            current.hitCount++;
        } else {
            current.networkCount++;
        }
        current.readCacheTotalTimeCost += stat.readCacheTimeCost;
        uploadIfFull();
    }

    private static void uploadIfFull() {
        if (current.requestCount + current.writeCacheCount < UPLOAD_THRESHOLD) {
            return;
        }
        ApiCacheStatisticsDO full = current;
        current = new ApiCacheStatisticsDO();
        uploader.uploadStatistics(full);
    }
}
