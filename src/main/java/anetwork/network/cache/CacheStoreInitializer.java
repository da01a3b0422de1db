/*
 * Runs the one-time setup of MultiNBCache and the cache statistics, and keeps the dir and context
 * needed to start the store again later. checkInit completes init at most once, guarded by a
 * volatile flag and a lock. checkReInit, called before each ApiCache operation, restarts only the
 * store when it reports that it is not initialized.
 */
package anetwork.network.cache;

import android.content.Context;

import com.taobao.nbcache.MultiNBCache;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mtopsdk.common.util.TBSdkLog;

public class CacheStoreInitializer {
	
    private static final String TAG = "mtopsdk.CacheStoreInitializer";
	
	public static volatile boolean isInit = false;
    private static Lock lock = new ReentrantLock();
    
    /**初始化CacheStore传入参数*/
    public static String dir = "";
    public static Context context;
	
	public static void checkInit(Context context,String dir){
		if (!isInit) {
            lock.lock();
            try {
            	// Checked again under the lock so that two threads passing the outer check do not
            	// both run init.
            	if (!isInit) {
            		CacheStoreInitializer.dir = dir;
            		CacheStoreInitializer.context = context;
            		init(context,dir);
            	}
            }finally{
                lock.unlock();
            }
        }
	}
	
	private static void init(Context context,String dir){
		try{
			boolean initResult = MultiNBCache.isInited();
			if(!initResult) {
				initResult = MultiNBCache.init(dir, context);
			}
			
			ApiCacheStatistics.init(context, new UsertrackUploadStatistics());
			// Set even when MultiNBCache.init returned false. Only a thrown exception leaves it
			// false, so a later checkInit tries again.
			isInit = true;
			
			if(TBSdkLog.isPrintLog()){
			    TBSdkLog.d(TAG, "[init]CacheStore init. initResult=" + initResult);
			}
		}catch(Throwable e){
			TBSdkLog.e(TAG, "[init] init CacheStore error.", e);
		}
	}
	
	public static void checkReInit() {
        if (!MultiNBCache.isInited()) {
            try {
            	boolean initResult = MultiNBCache.init(dir, context);
            	TBSdkLog.i(TAG, "[checkReInit] checkReInit initReslt=" + initResult);
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "[checkReInit]  reInit error.---" + e.toString());
            }
        }
    }
}
