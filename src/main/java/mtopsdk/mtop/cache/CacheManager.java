/*
 * getCacheEntity looks up the API's cache setting and builds a CacheEntity holding the key, the
 * block and the write permission. For offlineOp APIs it also reads the cached answer right away,
 * before the call is sent. putCache copies a response into a serializable RpcCache, and getCache
 * rebuilds a 200 MtopResponse from one. The ApiCache store is created on first use from
 * SDKConfig's global context and save directory, so SDKConfig must be set up before the first read
 * or write.
 */
package mtopsdk.mtop.cache;

import anetwork.network.cache.ApiCache;
import anetwork.network.cache.RpcCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.util.HeaderHandlerUtil;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.cache.domain.ApiCacheDo;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.global.SwitchConfig;

import org.json.JSONObject;

/**
 * Keeps API answers in the API cache store (ApiCache), for the APIs whose cache setting
 * (ApiCacheDo from CacheConfigManager) names a block.
 */
public class CacheManager {

    private static final String TAG = "mtopsdk.CacheManager";

    private static final CacheManager instance = new CacheManager();

    /**
     * The field is volatile so that the double-checked creation in getApiCache publishes a fully
     * built store to other threads.
     */
    private volatile ApiCache apiCache;

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * @return the call's CacheEntity, or null when the API has no cache setting
     */
    public CacheEntity getCacheEntity(MtopRequest request) {
        ApiCacheDo apiCacheDo = CacheConfigManager.getInstance().getApiCacheDoByApiInfo(request.getApiName(),
                request.getVersion());
        if (apiCacheDo == null) {
            return null;
        }
        CacheEntity entity = new CacheEntity();
        entity.cacheManager = this;
        // Writing needs both flags to be true; for example, cache=true with the global switch off
        // gives false.
        entity.apiCacheSwitchOpen = apiCacheDo.cache && SwitchConfig.getInstance().isGlobalCacheSwitchOpen();
        entity.cacheKey = getCacheKey(request, apiCacheDo);
        entity.cacheBlock = apiCacheDo.blockName;
        if (apiCacheDo.offlineOp) {
            // This read runs synchronously while the entity is built, so the lookup costs time on
            // the calling thread.
            entity.cacheResponse = getCache(entity.cacheKey, entity.cacheBlock, request);
        }
        return entity;
    }

    /**
     * An answer whose cache-control says no-store or no-cache is not written.
     */
    public boolean isNeedWriteCache(Map<String, List<String>> headers) {
        String cacheControl = HeaderHandlerUtil.getSingleHeaderFieldByKey(headers, "cache-control");
        // The check is a case-sensitive substring match. "max-age=60" or a missing header gives
        // true, while "no-cache, private" gives false.
        return cacheControl == null || !(cacheControl.contains("no-store") || cacheControl.contains("no-cache"));
    }

    public void putCache(String key, String block, MtopResponse response) {
        RpcCache rpcCache = new RpcCache();
        rpcCache.body = response.getBytedata();
        if (response.getHeaderFields() != null) {
            // The headers are copied into a HashMap of ArrayLists so that RpcCache serializes; a
            // null value list stays null.
            HashMap<String, List<String>> header = new HashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> entry : response.getHeaderFields().entrySet()) {
                header.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<String>(entry.getValue()));
            }
            rpcCache.header = header;
        }
        // The store's boolean result is only logged and is not passed back to the caller.
        boolean result = getApiCache().put(key, block, rpcCache);
        TBSdkLog.d(TAG, "[putCache] result=" + result + ", cacheKey=" + key + ", cacheBlock=" + block);
    }

    private MtopResponse getCache(String key, String block, MtopRequest request) {
        RpcCache rpcCache = getApiCache().get(key, block);
        if (rpcCache == null) {
            return null;
        }
        MtopResponse response = new MtopResponse(request.getApiName(), request.getVersion(), null, null);
        // A cached answer is always presented with status 200, whatever status the original answer
        // had.
        response.setResponseCode(200);
        response.setHeaderFields(rpcCache.header);
        response.setBytedata(rpcCache.body);
        return response;
    }

    /**
     * "api$v" in lower case, then the request's data without the fields the setting excludes.
     */
    private String getCacheKey(MtopRequest request, ApiCacheDo apiCacheDo) {
        String data = request.getData();
        if (apiCacheDo.excludeQueryList != null) {
            try {
                // The data must parse as a JSON object. For example, {"id":1,"ts":5} with "ts"
                // excluded becomes {"id":1}, so requests that differ only in excluded fields share
                // one key.
                JSONObject json = new JSONObject(data);
                for (String exclude : apiCacheDo.excludeQueryList) {
                    json.remove(exclude);
                }
                data = json.toString();
            } catch (Exception e) {
                // If parsing fails, the raw data string is used in the key, with nothing excluded.
                TBSdkLog.e(TAG, "[getCacheKey] data is not a JSON object: " + data);
            }
        }
        // The key is the request's own key followed by the possibly stripped data.
        return request.getKey() + data;
    }

    private ApiCache getApiCache() {
        if (apiCache == null) {
            synchronized (this) {
                // The second check under the lock stops two threads from each creating a store.
                if (apiCache == null) {
                    apiCache = new ApiCache(SDKConfig.getInstance().getGlobalContext(),
                            SDKConfig.getInstance().getGlobalSaveFileRootDir());
                }
            }
        }
        return apiCache;
    }
}
