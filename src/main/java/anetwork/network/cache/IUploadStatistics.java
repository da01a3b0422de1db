package anetwork.network.cache;

/**
 * Sends a batch of cache statistics somewhere (UsertrackUploadStatistics: the analytics log).
 */
public interface IUploadStatistics {

    void uploadStatistics(ApiCacheStatisticsDO statisticsDO);
}
