/*
 * Stores serialized RpcCache objects in MultiNBCache blocks and keeps hit statistics for reads.
 * Each operation first calls checkReInit, so the store is started again from the dir and context
 * held in CacheStoreInitializer when it is not ready. get and put convert between objects and
 * bytes with Java serialization, using storeCell as the block and uri as the key. get passes every
 * outcome to countRead, which updates the counters and forwards a CacheStat to ApiCacheStatistics;
 * put reports a CacheStat only for successful writes.
 */
package anetwork.network.cache;

import android.content.Context;

import com.taobao.nbcache.ConfigObject;
import com.taobao.nbcache.MultiNBCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

public class ApiCache implements Cache {

    private static final String TAG = "mtopsdk.ApiCache";

    /**
     * The three counters are changed and read only under this instance's monitor, and requestCount
     * always equals hitCount plus networkCount.
     */
    private long hitCount;
    private long requestCount;
    private long networkCount;


    public ApiCache(Context context,String dir) {
        // Only records where the store lives and does not initialize it. Once isInit is set, the
        // values passed here are ignored.
        if(!CacheStoreInitializer.isInit) {
            CacheStoreInitializer.dir = dir;
            CacheStoreInitializer.context = context;
        }


    }

    public static void uninit() {
    }

    public RpcCache get(String uri,String storeCell) {
		
	    /* 假如当前未init, 尝试init */
        checkReInit();
        long time = System.currentTimeMillis();

        RpcCache cacheResponse = null;
        ObjectInputStream ois = null;
        byte[] cachedata;
        try {
            // The block comes first and the key second, the reverse of this method's parameter
            // order.
            cachedata = MultiNBCache.read(storeCell, uri);
            if(cachedata == null) {
                if(TBSdkLog.isPrintLog()){
                    TBSdkLog.e(TAG, "[get] query cacheItem from cachestore is null; cacheKey=" + uri + " ,cacheBlockName=" + storeCell);
                }
                // The finally block still runs on this return, so a missing entry is counted as a
                // network request.
                return null;
            } else {
                ois = new ObjectInputStream(new ByteArrayInputStream(cachedata));
                cacheResponse = (RpcCache) ois.readObject();
                if(TBSdkLog.isPrintLog()){
                    TBSdkLog.d(TAG,"[get] query cachestore and deserialize RpcCache time cost(ms):" + (System.currentTimeMillis() - time) + 
                            ",cacheKey=" + uri+
                            ",cacheBlockName=" + storeCell);
                }
            }
        } catch(Throwable e) {
            TBSdkLog.e(TAG, "[get] query cachestore and deserialize RpcCache from CacheStore failed.---" + e.toString());
        } finally {
            // Placed in finally so every call is counted once: a found entry is a hit, and a
            // missing entry or a failed read or cast is a miss. The time covers both the lookup
            // and the deserialization.
            countRead(cacheResponse != null, System.currentTimeMillis() - time);
            if(ois != null) {

                try {
                    ois.close();
                } catch (IOException e) {
                    TBSdkLog.e(TAG, "[get] close ObjectInputStream error  --- " + e.toString());
                }
            }

        }
        return cacheResponse;
    }

    public boolean put(String uri, String storeCell, RpcCache cacheRequest) {
		
		/* 假如当前未init, 尝试init */
        checkReInit();
        long startTime = System.currentTimeMillis();
        boolean result = false;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            // RpcCache and everything it references must be serializable; otherwise the exception
            // is logged and false is returned.
            oos.writeObject(cacheRequest);
            byte[] cacheData = bos.toByteArray();
            result = MultiNBCache.write(storeCell, uri, cacheData,true, -1);
            long writeTime = System.currentTimeMillis() - startTime;
            // Failed writes send no statistics, and the recorded size is the serialized length in
            // bytes.
            if(result){
                CacheStat cacheStat = new CacheStat();
                cacheStat.writeCache = true;
                cacheStat.writeCacheTimeCost = writeTime;
                cacheStat.writeCacheSize = cacheData != null ? cacheData.length : 0;
                ApiCacheStatistics.trackWriteCacheStat(cacheStat);
            }

            if(TBSdkLog.isPrintLog()){
                TBSdkLog.d(TAG, "[put]put RpcCache result=" + result +", time cost(ms):"+ writeTime + ", cacheKey=" + uri + ", cacheBlockName=" + storeCell);
            }
        }catch(Throwable e){
            TBSdkLog.e(TAG, "[put] serialize RpcCache or write Cache failed.---" + e.toString());
        }finally{
            if(oos != null){

                try {
                    oos.close();
                } catch (IOException e) {
                    TBSdkLog.e(TAG, "[get] close ObjectOutputStream error  --- " + e.toString());
                }
            }

        }

        return result;
    }

    private void checkReInit() {
        CacheStoreInitializer.checkReInit();
    }

    /**
     * Every get is a request; one that returns an entry is a hit, one that returns null goes to
     * the network.
     */
    private synchronized void countRead(boolean hit, long timeCost) {
        // For example, after three gets where only the first finds an entry, requestCount is 3,
        // hitCount is 1 and networkCount is 2.
        requestCount++;
        if (hit) {
            hitCount++;
        } else {
            networkCount++;
        }
        CacheStat cacheStat = new CacheStat();
        cacheStat.hitCache = hit;
        cacheStat.readCacheTimeCost = timeCost;
        ApiCacheStatistics.trackReadCacheStat(cacheStat);
    }

    /**
     * The getters share the monitor with countRead, so they see each counter's latest value.
     */
    public synchronized long getHitCount() {
        return hitCount;
    }

    public synchronized long getRequestCount() {
        return requestCount;
    }

    public synchronized long getNetworkCount() {
        return networkCount;
    }

    @Override
    public boolean remove(String blockName) {
        // Drops the whole block through the same store call as uninstall; result stays false if
        // the store throws.
        checkReInit();
        boolean result = false;
        try{
            result = MultiNBCache.removeBlock(blockName);
        }catch(Throwable e){
            TBSdkLog.e(TAG, "[remove] remove blockName=" + blockName + " error.---" + e.toString());
        }
        if(TBSdkLog.isPrintLog()){
            TBSdkLog.i(TAG,"[remove] execute clear all cacheItems in blockName=" + blockName + ";result=" + result);
        }
        return result;

    }

    @Override
    public boolean uninstall(String blockName) {
        checkReInit();
        boolean result = false;
        try{
            result = MultiNBCache.removeBlock(blockName);
        }catch(Throwable e){
            TBSdkLog.e(TAG, "[uninstall] uninstall blockName=" + blockName + " error.---" + e.toString());
        }

        if(TBSdkLog.isPrintLog()){
            TBSdkLog.i(TAG,"[uninstall] execute uninstall all cacheItems in blockName=" + blockName + ";result=" + result);
        }
        return result;
    }

    @Override
    public boolean remove(String blockName, String cacheKey) {
        checkReInit();
        boolean result = false;
        try{
            // Removes a single key within the block; result stays false if the store throws.
            result = MultiNBCache.remove(blockName, cacheKey);
        }catch(Throwable e){
            TBSdkLog.e(TAG, "[remove] remove cacheItem in blockName=" + blockName + ",cacheKey=" + cacheKey + " error.---" + e.toString());
        }
        if(TBSdkLog.isPrintLog()){
            TBSdkLog.i(TAG,"[remove] execute remove cacheItem in blockName=" + blockName + ",cacheKey=" + cacheKey + ";result=" + result);
        }
        return result;
    }

    public boolean setBlockConfig(CacheBlockConfig blockConfig){
        // Rejected before touching the store, so a null or blank block name never reaches
        // checkReInit.
        if(blockConfig == null || StringUtils.isBlank(blockConfig.blockName)){
            TBSdkLog.e(TAG, "[setBlockConfig] invalid CacheBlockConfig=" + blockConfig);
            return false;
        }
        checkReInit();
        ConfigObject config = new ConfigObject();
        // Copies the fields one by one into the store's own config type; blockName is passed
        // separately as the key.
        config.blockSize = (int)blockConfig.blockSize;
        config.isCompress = blockConfig.isCompress;
        config.isEncrypt = blockConfig.isEncrypt;
        config.isRemovable = blockConfig.isRemovable;

        boolean result = false;
        try{
            result = MultiNBCache.setBlockConfig(blockConfig.blockName, config);
        }catch(Throwable e){
            TBSdkLog.e(TAG, "[setBlockConfig] setCacheBlockConfig error.---" + e.toString());
        }
        if(TBSdkLog.isPrintLog()){
            TBSdkLog.i(TAG,"[setBlockConfig] blockConfig=" + blockConfig + ";result=" + result);
        }
        return result;
    }

}
