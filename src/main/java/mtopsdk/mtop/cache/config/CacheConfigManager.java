/*
 * Keeps the SDK's API cache settings in memory in one shared instance. It holds two tables: one
 * maps block names to block settings, and one maps API keys to per-API cache entries. At startup,
 * initLoaclCacheSetting reads the block list from the config center and loads each block's saved
 * detail JSON from the local config store. It passes both to updateRuntimeApiCache, which fills
 * the two tables. The receiver registered here refreshes the settings later through the same
 * block-setting, update and save methods, and lookups by API name and version read the key table.
 */
package mtopsdk.mtop.cache.config;

import android.content.Context;
import android.content.IntentFilter;

import anetwork.network.cache.ApiCache;
import anetwork.network.cache.CacheBlockConfig;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.business.ConfigContainer;
import com.taobao.wswitch.model.Config;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.domain.ApiCacheBlockConfig;
import mtopsdk.mtop.cache.domain.ApiCacheBlockDo;
import mtopsdk.mtop.cache.domain.ApiCacheDetailDo;
import mtopsdk.mtop.cache.domain.ApiCacheDo;
import mtopsdk.mtop.config.ConfigStoreManager;
import mtopsdk.mtop.global.SDKConfig;

public class CacheConfigManager {
    private static final String TAG = "mtopsdk.CacheConfigManager";
    /**
     * 单例对象
     */
    private volatile static CacheConfigManager instance = null;
    /**
     * 缓存配置广播接收器
     */
    private static CacheConfigReceiver cacheConfigReceiver = null;
    /**
     * apicahce配置信息实例,注意：在这里提供setCacheBlockConfig方法进行配置
     */
    private ApiCache apiCache;
    /**
     * 内存apiCache集合
     */
    private Hashtable<String, ApiCacheDo> apiCacheGroup = new Hashtable<String, ApiCacheDo>();
    /**
     * 内存apiCacheBlockConfig集合
     */
    private Hashtable<String, ApiCacheBlockConfig> apiCacheBlockConfigGroup = new Hashtable<String, ApiCacheBlockConfig>();
    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private CacheConfigManager() {
    }

    public static CacheConfigManager getInstance() {
        // Double-checked locking: the outer check avoids taking the lock once the instance exists.
        // The inner check stops two racing threads from each building one, and the volatile field
        // makes the finished object visible to other threads.
        if (instance == null) {
            synchronized (CacheConfigManager.class) {
                if (instance == null) {
                    instance = new CacheConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 注册apiCache配置广播接收器
     *
     * @param context
     * @param actionName
     */
    public void registerCacheConfigReceiver(Context context, String actionName) {
        if (context == null) {
            TBSdkLog.e(TAG, "[registerCacheConfigReceiver] Context is null");
            return;
        }
        // The receiver is stored in a static field so that unRegisterCacheConfigReceiver can later
        // unregister this same object.
        cacheConfigReceiver = new CacheConfigReceiver();
        try {
            if (StringUtils.isBlank(actionName)) {
                TBSdkLog.e(TAG, "[registerCacheConfigReceiver] actionName is blank");
                return;
            }

            IntentFilter filter = new IntentFilter(actionName);
            // Errors thrown while registering are caught and logged, so callers never see an
            // exception from this method.
            context.registerReceiver(cacheConfigReceiver, filter);
            TBSdkLog.i(TAG, "registerCacheConfigReceiver succeed." + "actionName=" + actionName);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "registerCacheConfigReceiver failed", e);
        }
    }

    public void unRegisterCacheConfigReceiver(Context context) {
        if (context == null) {
            TBSdkLog.e(TAG, "[unRegisterCacheConfigReceiver] Context is null");
            return;
        }

        try {
            if (null != cacheConfigReceiver) {
                context.unregisterReceiver(cacheConfigReceiver);
                // Clearing the field after unregistering makes a second call a no-op instead of a
                // second unregister of the same receiver.
                cacheConfigReceiver = null;
            }
        } catch (Exception e) {
            TBSdkLog.e(TAG, "unRegisterCacheConfigReceiver failed", e);
        }
    }

    public void addApiCacheBlockConfigToGroup(String blockName, ApiCacheBlockConfig apiCacheBlockConfig) {
        // Blank names and null configs are dropped silently, and a repeated name overwrites the
        // earlier entry.
        if (StringUtils.isBlank(blockName) || null == apiCacheBlockConfig) {
            return;
        }
        apiCacheBlockConfigGroup.put(blockName, apiCacheBlockConfig);
    }

    public void addApiCacheDoToGroup(String key, ApiCacheDo apiCacheDo) {
        if (StringUtils.isBlank(key) || null == apiCacheDo) {
            return;
        }
        // The key is stored exactly as given. Case-insensitive lookup only works if callers pass
        // lower case, as updateRuntimeApiCache does.
        apiCacheGroup.put(key, apiCacheDo);
    }

    /**
     * 初始化/加载apiCacheBlock配置
     * <p>
     * 1.读取并解析当前configcenter中配置的所有apiBlock信息 2.根据每个拿到的每个blockName读取本地存储的具体apiCache配置 3.更新apiCache配置实例
     */
    public void initLoaclCacheSetting() {
        // Startup path: a null or empty result from the config center leaves both tables
        // untouched.
        Map<String, ApiCacheBlockConfig> apiCacheBlockConfigMap = queryCacheBlockConfigFromConfigCenter();
        if (apiCacheBlockConfigMap == null || apiCacheBlockConfigMap.isEmpty()) {
            TBSdkLog.d(TAG, "[initLoaclCacheSetting]apiCacheBlockConfigMap" + " queryed from ConfigCenter is blank");
            return;
        }
        for (Map.Entry<String, ApiCacheBlockConfig> entry : apiCacheBlockConfigMap.entrySet()) {
            String cacheBlockName = entry.getKey();
            ApiCacheBlockConfig cacheBlockConfig = entry.getValue();
            ApiCacheDetailDo apiCacheDetailDo = queryApiCacheDetail(cacheBlockName);
            // A block listed in the config center but with no saved detail is skipped here. It
            // stays absent until a broadcast-driven fetch fills it.
            if (apiCacheDetailDo == null) {
                continue;
            }
            // Runs once per block, so block entries and API entries from every block with a saved
            // detail end up in the shared tables.
            updateRuntimeApiCache(cacheBlockName, apiCacheDetailDo, cacheBlockConfig);
        }

        TBSdkLog.d(TAG, "initLoaclCacheSetting succeed.");
    }

    /**
     * 初始化ApiCache配置广播接收器
     */
    public void initCacheConfigReceiverRegister() {
        // The group name is added to the mapping before the action name is requested for it. If
        // the name comes back blank, no receiver is registered.
        ConfigContainer.getInstance().addIntentActionNameMapping(new String[]{"mtopsdk_apicache_blockinfo"});
        String cacheActionName = ConfigContainer.getInstance().getIntentActionName("mtopsdk_apicache_blockinfo");
        if (StringUtils.isNotBlank(cacheActionName)) {
            registerCacheConfigReceiver(SDKConfig.getInstance().getGlobalContext(), cacheActionName);
        }
    }

    /**
     * 保存ApiCache配置信息
     *
     * @param apiCacheDetailDo
     */
    public void saveApiCacheDetail(ApiCacheDetailDo apiCacheDetailDo) {
        // cacheBlock is required because its blockName is the storage key for the saved JSON.
        if (apiCacheDetailDo == null || apiCacheDetailDo.cacheBlock == null) {
            return;
        }

        try {
            String apiCacheDetailJson = JSON.toJSONString(apiCacheDetailDo);
            // Written under store "CacheConfigStore", prefix "CACHE_BLOCK_PERFIX." and the block
            // name. queryApiCacheDetail reads with the same three values, so the two calls must
            // stay in step.
            ConfigStoreManager.getInstance().saveConfigItem(SDKConfig.getInstance().getGlobalContext(), "CacheConfigStore", "CACHE_BLOCK_PERFIX.", apiCacheDetailDo.cacheBlock.blockName, apiCacheDetailJson);
            TBSdkLog.d(TAG, "[saveApiCacheDetail]");
        } catch (Throwable e) {
            // Throwable is caught, so a serialization or storage failure is only logged and the
            // in-memory tables keep whatever was already applied.
            TBSdkLog.e(TAG, "[saveApiCacheDetail]serialize and save ApiCacheDetailDo " + " error ---" + e.toString());
        }
    }

    /**
     * 设置存储block的静态配置，如：大小，压缩，加密...
     *
     * @param apiCacheBlock
     */
    public void setCacheBlockConfig(ApiCacheBlockDo apiCacheBlock) {
        if (apiCacheBlock == null || StringUtils.isBlank(apiCacheBlock.blockName)) {
            return;
        }
        // The ApiCache is created on the first call from the global context and save root
        // directory, then reused for every later block.
        if (this.apiCache == null) {
            this.apiCache = new ApiCache(SDKConfig.getInstance().getGlobalContext(), SDKConfig.getInstance().getGlobalSaveFileRootDir());
        }
        // Copies the block's name, size and compress, encrypt and removable flags into the
        // storage-level config.
        CacheBlockConfig blockConfig = new CacheBlockConfig(apiCacheBlock.blockName, apiCacheBlock.blockSize, apiCacheBlock.isCompress, apiCacheBlock.isEncrypt, apiCacheBlock.isRemovable);
        this.apiCache.setBlockConfig(blockConfig);
    }

    /**
     * 根据blockNam获取存储数据信息
     *
     * @param cacheBlockName
     */
    public ApiCacheDetailDo queryApiCacheDetail(String cacheBlockName) {
        if (StringUtils.isBlank(cacheBlockName)) {
            return null;
        }
        // Reads back what saveApiCacheDetail wrote for this block name.
        String apiCacheDatailJson = ConfigStoreManager.getInstance().getConfigItem(SDKConfig.getInstance().getGlobalContext(), "CacheConfigStore", "CACHE_BLOCK_PERFIX.", cacheBlockName);
        if (StringUtils.isBlank(apiCacheDatailJson)) {
            return null;
        }
        ApiCacheDetailDo apiCacheDetailDo = null;
        try {
            // A parse failure leaves the result null, so callers cannot tell bad JSON apart from a
            // missing entry.
            apiCacheDetailDo = JSON.parseObject(apiCacheDatailJson, ApiCacheDetailDo.class);
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[queryApiCacheDetail] query and deserialize ApiCacheDetail error." + e.toString());
        }

        TBSdkLog.d(TAG, "[queryApiCacheDetail]query ApiCacheDetail with cacheBlockName=" + cacheBlockName);
        return apiCacheDetailDo;
    }

    /**
     * 从configcenter中读取配置，并解析成block配置Map
     *
     * @return
     */
    public Map<String, ApiCacheBlockConfig> queryCacheBlockConfigFromConfigCenter() {
        Map<String, ApiCacheBlockConfig> apiCacheBlockConfigMap = null;
        // The config group is looked up by the global app key and the group name
        // "mtopsdk_apicache_blockinfo".
        Config config = ConfigContainer.getInstance().getConfigByGroupName(SDKConfig.getInstance().getGlobalAppKey(), "mtopsdk_apicache_blockinfo");
        if (config == null) {
            return apiCacheBlockConfigMap;
        }

        Map<String, String> configData = config.getData();
        if (configData == null || configData.isEmpty()) {
            return apiCacheBlockConfigMap;
        }
        // The map is created only when there is data, so callers must handle null as well as an
        // empty map.
        apiCacheBlockConfigMap = new HashMap<String, ApiCacheBlockConfig>();
        for (Map.Entry<String, String> entry : configData.entrySet()) {
            // Each entry maps a block name to that block's JSON settings. Entries with a blank
            // name or blank value are logged and skipped.
            if (StringUtils.isBlank(entry.getKey()) || StringUtils.isBlank(entry.getValue())) {
                if (TBSdkLog.isPrintLog()) {
                    TBSdkLog.e(TAG, "[queryCacheBlockConfigFromConfigCenter] " + "invalid apiblock config." + "  key=" + entry.getKey() + ",value=" + entry.getValue());
                }
                continue;
            }
            try {
                ApiCacheBlockConfig apiCacheBlock = JSON.parseObject(entry.getValue(), ApiCacheBlockConfig.class);
                if (apiCacheBlock != null) {
                    // The parsed blockName is overwritten with the entry key, so the map key and
                    // the field always agree whatever the JSON contains.
                    apiCacheBlock.blockName = entry.getKey();
                    apiCacheBlockConfigMap.put(entry.getKey(), apiCacheBlock);
                }
            } catch (Throwable e) {
                if (TBSdkLog.isPrintLog()) {
                    TBSdkLog.e(TAG, "[queryCacheBlockConfigFromConfigCenter] " + "parse apiblock config error." + " key=" + entry.getKey() + ",value=" + entry.getValue());
                }
            }
        }
        TBSdkLog.d(TAG, "[queryCacheBlockConfigFromConfigCenter]  ");
        return apiCacheBlockConfigMap;
    }

    /**
     * 根据配置信息更新内存中存储的API配置
     *
     * @param blockName
     * @param apiCacheDetailDo
     * @param apiCacheBlockConfig
     */
    public void updateRuntimeApiCache(String blockName, ApiCacheDetailDo apiCacheDetailDo, ApiCacheBlockConfig apiCacheBlockConfig) {
        if (StringUtils.isBlank(blockName) || apiCacheDetailDo == null || apiCacheBlockConfig == null) {
            return;
        }
        // 根据cache名字更新ApiCacheBlockConfig配置
        apiCacheBlockConfig.cacheBlock = apiCacheDetailDo.cacheBlock;
        // The block config takes the detail's cacheBlock before it is stored, so a table entry
        // carries both the config-center settings and the stored block data.
        getInstance().addApiCacheBlockConfigToGroup(blockName, apiCacheBlockConfig);
        // 根据cache名字更新ApiCacheDo配置
        Map<String, ApiCacheDo> apiCacheDoMap = apiCacheDetailDo.apiInfo;
        if (apiCacheDoMap != null && !apiCacheDoMap.isEmpty()) {
            for (Map.Entry<String, ApiCacheDo> entry : apiCacheDoMap.entrySet()) {
                if (StringUtils.isBlank(entry.getKey()) || entry.getValue() == null) {
                    continue;
                }
                // Each API entry is stamped with its block name, which lets a caller go from an
                // API entry to getApiCacheBlockConfigByBlockName.
                entry.getValue().blockName = blockName;
                // Keys are lower-cased, for example "Mtop.Foo" becomes "mtop.foo".
                // getApiCacheDoByApiInfo builds its key with concatStr2LowerCase, so both sides
                // rely on lower case.
                getInstance().addApiCacheDoToGroup(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        TBSdkLog.d(TAG, "[updateRuntimeApiCache] update RuntimeApiCache with blockName=" + blockName);
    }

    /**
     * 根据key拿到对应的ApiCache实例
     *
     * @param key
     * @return
     */
    public ApiCacheDo getApiCacheDoByKey(String key) {
        if (StringUtils.isBlank(key)) {
            return null;
        }
        // Exact, case-sensitive match with no normalization here, so the caller must supply the
        // lower-cased key.
        return apiCacheGroup.get(key);
    }

    /**
     * 根据api、apiVersion获取对应的ApiCacheDo实例
     *
     * @param apiName
     * @param apiVersion
     * @return
     */
    public ApiCacheDo getApiCacheDoByApiInfo(String apiName, String apiVersion) {
        if (StringUtils.isBlank(apiName) || StringUtils.isBlank(apiVersion)) {
            return null;
        }
        // Both parts are required; a blank name or version returns null without consulting the
        // table.
        return getApiCacheDoByKey(StringUtils.concatStr2LowerCase(apiName, apiVersion));
    }

    /**
     * 根据cacheBlockName获取ApiCacheBlockConfig实例
     *
     * @param blockName
     * @return
     */
    public ApiCacheBlockConfig getApiCacheBlockConfigByBlockName(String blockName) {
        if (StringUtils.isBlank(blockName)) {
            return null;
        }
        // Returns null for any block that has not been loaded from storage or fetched after a
        // broadcast.
        return apiCacheBlockConfigGroup.get(blockName);
    }
}
