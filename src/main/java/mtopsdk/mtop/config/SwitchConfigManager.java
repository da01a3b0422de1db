/*
 * Lazily created singleton that feeds switch configuration into SwitchConfig.
 * initConfigReceiverAndLoadLocalConfig runs startup in a fixed order: register the cache and
 * switch broadcast receivers, load local cache settings, build the security API set from
 * ConfigContainer, then restore stored ApiConfig entries. A switch broadcast re-runs
 * updataSecurityAppKeyApiList on the SDK thread pool. updataAndStoreApiConfig updates the
 * in-memory map at once and writes JSON to the local store in the background. The static receiver
 * field is the state that register and unregister share.
 */
package mtopsdk.mtop.config;

import android.content.Context;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.business.ConfigContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.global.SwitchConfig;
import mtopsdk.mtop.util.MtopSDKThreadPoolExecutorFactory;

public class SwitchConfigManager {
    private final String TAG = "mtopsdk.SwitchConfigManager";

    /**
     * volatile is required for double-checked locking, so another thread never sees a partly
     * constructed instance.
     */
    private static volatile SwitchConfigManager instance = null;

    /**
     * Holds the most recently created receiver; unregister uses it and then clears it.
     */
    private static SwitchConfigReceiver switchConfigReceiver = null;

    private SwitchConfigManager() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check, made under the
     * class lock, stops two racing threads from each constructing one.
     */
    public static SwitchConfigManager getInstance() {
        if (instance == null) {
            synchronized (SwitchConfigManager.class) {
                if (instance == null) {
                    instance = new SwitchConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 注册Switch配置监听器
     * @param context
     * @param actionName
     */
    public void registerSwitchConfigReceiver(Context context, String actionName) {
        if (context == null) {
            TBSdkLog.e(TAG, "[registerSwitchConfigReceiver] Context is null");
            return;
        }
        switchConfigReceiver = new SwitchConfigReceiver();
        try {
            if (StringUtils.isBlank(actionName)) {
                TBSdkLog.e(TAG, "[registerSwitchConfigReceiver] actionName is blank");
                return;
            }
            //这个Filter指定只接受action为“actionName”的跨应用广播
            IntentFilter filter = new IntentFilter(actionName);
            //注册广播接收器
            context.registerReceiver(switchConfigReceiver, filter);
            TBSdkLog.d(TAG, "registerSwitchConfigReceiver succeed." + "actionName=" + actionName);
        } catch (Exception e) {
            // Registration errors are only logged, so SDK initialization carries on without the
            // receiver.
            TBSdkLog.e(TAG, "registerSwitchConfigReceiver failed", e);
        }

    }

    /**
     * 取消注册Switch配置监听器
     * @param context
     */
    public void unRegisterSwitchConfigReceiver(Context context) {
        if (context == null) {
            TBSdkLog.e(TAG, "[unRegisterSwitchConfigReceiver] Context is null");
            return;
        }
        try {
            // Unregisters only when a receiver is held; the field is cleared only after
            // unregisterReceiver returns, so a second call does nothing.
            if (null != switchConfigReceiver) {
                context.unregisterReceiver(switchConfigReceiver);
                switchConfigReceiver = null;
            }
        } catch (Exception e) {
            TBSdkLog.e(TAG, "unRegisterCacheConfigReceiver failed", e);
        }
    }

    /**
     * 初始化Switch配置监听器
     */
    private void initSwitchConfigReceiverRegister() {
        //add SecurityAppkey Api policy register
        ConfigContainer.getInstance().addIntentActionNameMapping(new String[]{"mtopsdk_android_switch"});
        // The action name is looked up right after the switch namespace is passed to
        // addIntentActionNameMapping; a blank name skips registration.
        String switchActionName = ConfigContainer.getInstance().getIntentActionName("mtopsdk_android_switch");
        if (StringUtils.isNotBlank(switchActionName)) {
            registerSwitchConfigReceiver(SDKConfig.getInstance().getGlobalContext(), switchActionName);
        }
    }

    /**
     * 初始化本地的Switch配置信息
     */
    private void initLoaclSwitchSetting() {
        updataSecurityAppKeyApiList();
        TBSdkLog.d(TAG, "initLoaclSwitchSetting succeed.");
    }

    /**
     * Each step reads SDKConfig's global context or app key, so call this once those are set; the
     * receivers are registered before any local setting is loaded.
     */
    public void initConfigReceiverAndLoadLocalConfig() {
        CacheConfigManager.getInstance().initCacheConfigReceiverRegister();

        initSwitchConfigReceiverRegister();

        CacheConfigManager.getInstance().initLoaclCacheSetting();

        initLoaclSwitchSetting();

        initLocalApiConfigSetting();
    }


    /**
     * Reads includeApiList and excludeApiList as JSON string arrays from ConfigContainer under the
     * global app key, adds the included names to SwitchConfig's security set, then removes the
     * excluded ones. The set is never cleared here, so names from earlier calls stay unless
     * excluded. For example, include ["Mtop.A","mtop.b"] with exclude ["MTOP.A"] leaves only
     * "mtop.b" added. Null elements are skipped.
     */
    public void updataSecurityAppKeyApiList() {
        // 仅涉及API：增加接口串
        List<String> apiList = null;
        // The default "" is blank, so a missing setting skips parsing.
        String includeApiList = (String) ConfigContainer.getInstance().getConfig(SDKConfig.getInstance().getGlobalAppKey(), "mtopsdk_android_switch", "includeApiList", "");
        if (StringUtils.isNotBlank(includeApiList)) {
            try {
                apiList = JSON.parseArray(includeApiList, String.class);
                if (apiList != null && !apiList.isEmpty()) {
                    for (String apikey : apiList) {
                        if (apikey != null) {
                            // Names are lower-cased, so entries that differ only in case become
                            // one element.
                            SwitchConfig.getInstance().getSecurityApiSets().add(apikey.toLowerCase());
                        }
                    }
                    TBSdkLog.d(TAG, "parse and include security appkey apiList succeed");
                }
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "[updataSecurityAppKeyApiList]parse and include security appkey apiList error ---" + e.toString());
            }
        }
        // 仅涉及API：去掉接口串
        String excludeApiList = (String) ConfigContainer.getInstance().getConfig(SDKConfig.getInstance().getGlobalAppKey(), "mtopsdk_android_switch", "excludeApiList", "");
        // Runs after the includes, so a name in both lists ends up absent.
        if (StringUtils.isNotBlank(excludeApiList)) {
            try {
                apiList = JSON.parseArray(excludeApiList, String.class);
                if (apiList != null && !apiList.isEmpty()) {
                    for (String apikey : apiList) {
                        if (apikey != null) {
                            SwitchConfig.getInstance().getSecurityApiSets().remove(apikey.toLowerCase());
                        }
                    }
                    TBSdkLog.d(TAG, "parse and exclude security appkey apiList succeed");
                }
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "[updataSecurityAppKeyApiList]parse and exclude security appkey apiList error ---" + e.toString());
            }
        }

    }

    /**
     * 更新并且存储新的apiConfig配置
     *
     * @param apiConfig
     */
    public void updataAndStoreApiConfig(ApiConfig apiConfig) {
        // An entry without configVersion is ignored completely: it is neither cached nor stored.
        if (null == apiConfig || null == apiConfig.configVersion) {
            return;
        }

        // The same key is used for the runtime map and the local store, and
        // initLocalApiConfigSetting reloads it under that key; a blank key aborts the update.
        String apiKey = StringUtils.concatStr2LowerCase(apiConfig.apiName, apiConfig.apiVersion);

        if (StringUtils.isBlank(apiKey)) {
            return;
        }

        //更新运行时单例缓存
        SwitchConfig.getInstance().setApiConfig(apiKey, apiConfig);
        if (TBSdkLog.isPrintLog()) {
            TBSdkLog.d(TAG, "[updataAndStoreApiConfig]updata runtime apiconfig,apiKey=" + apiKey + ",apiconfig="
                    + apiConfig.toString());
        }

        //保存apiconfig到本地
        Runnable storeApiConfigTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the thread pool, so the runtime entry set above is already in use
                    // before persistence. If serialization or saving fails, the new config lives
                    // only in memory until the next restart.
                    String apiConfigJson = JSON.toJSONString(apiConfig);
                    if (StringUtils.isNotBlank(apiConfigJson)) {
                        ConfigStoreManager.getInstance().saveConfigItem(SDKConfig.getInstance().getGlobalContext(), getApiConfigStoreName(), apiKey, apiConfigJson);
                        if (TBSdkLog.isPrintLog()) {
                            TBSdkLog.d(TAG, "[updataAndStoreApiConfig]store apiconfig succeed,apiKey=" + apiKey
                                    + ",apiConfigJson=" + apiConfigJson
                            );
                        }
                    }
                } catch (Exception e) {
                    TBSdkLog.e(TAG, "[updataAndStoreApiConfig] serialize and store apiConfig error --- " + e.toString());
                }
            }

        };
        try {
            // A rejected submission is only logged; the in-memory update stays in effect.
            MtopSDKThreadPoolExecutorFactory.getDefaulThreadPoolExecutor().submit(storeApiConfigTask);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "submit storeApiConfigTask to ThreadPool error ---" + e.toString());
        }


    }

    /**
     * The app version is appended to the store name, for example "ApiConfigStore" plus "2.1" gives
     * "ApiConfigStore2.1". Configs saved under one app version are therefore not loaded under
     * another. With a null version the name is plain "ApiConfigStore".
     */
    private String getApiConfigStoreName() {
        String storeName = "ApiConfigStore";
        if (null != SDKConfig.getInstance().getGlobalAppVersion()) {
            storeName += SDKConfig.getInstance().getGlobalAppVersion();
        }
        return storeName;
    }

    /**
     * 初始化本地保存的apiConfig配置
     */
    private void initLocalApiConfigSetting() {
        // Each stored entry is parsed on its own, so one bad JSON value is logged and skipped
        // while the rest still load into SwitchConfig under their stored keys.
        Map<String, String> apiconfigs = ConfigStoreManager.getInstance().getAllConfigItems(SDKConfig.getInstance().getGlobalContext(), getApiConfigStoreName());
        if (null != apiconfigs && !apiconfigs.isEmpty()) {
            Set<Map.Entry<String, String>> entrys = apiconfigs.entrySet();
            for (Map.Entry<String, String> entry : entrys) {
                try {
                    ApiConfig apiConfig = JSON.parseObject(entry.getValue(), ApiConfig.class);
                    if (apiConfig != null) {
                        SwitchConfig.getInstance().setApiConfig(entry.getKey(), apiConfig);
                    }
                } catch (Exception e) {
                    TBSdkLog.e(TAG, "[initLocalApiConfigSetting] parse apiConfigStr from localStore error.---" + e.toString());
                }
            }
            TBSdkLog.d(TAG, "[initLocalApiConfigSetting]load  apiconfigs from localStore succeed.");
        }
    }
}
