/*
 * Sends one aggregated ApiCacheStatisticsDO as a user-tracking event with the label apicache and
 * CACHE_STATISTICS_EVENT_ID; null input is ignored.
 */
package anetwork.network.cache;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.common.util.UTAdapter;

/**
 * 通过UsertrackUploadStatistics上传性能统计数据
 *
 */
public class UsertrackUploadStatistics implements IUploadStatistics{
	private static final String TAG = "UsertrackUploadStatistics";
	/**上报的userTrack数据对应的eventid*/
	public static final int CACHE_STATISTICS_EVENT_ID = 64302;
	
	@Override
    public void uploadStatistics(ApiCacheStatisticsDO statisticsDO) {
		if(statisticsDO == null){
			return;
		}
		TBSdkLog.d(TAG, "[uploadStatistics]" + statisticsDO.toString() );
		
		// The read hit count, request count and read time go as Long values. The write count,
		// write time, write size and network count go as strings labelled wt, wc, ws and nt.
		UTAdapter.commit("apicache", CACHE_STATISTICS_EVENT_ID,
				Long.valueOf(statisticsDO.hitCount),
				Long.valueOf(statisticsDO.requestCount),
				Long.valueOf(statisticsDO.readCacheTotalTimeCost),
				"wt="+statisticsDO.writeCacheCount,
				"wc="+statisticsDO.writeCacheTotalTimeCost,
				"ws="+statisticsDO.writeCacheTotalSize,
				"nt="+statisticsDO.networkCount
				);
	}
}
