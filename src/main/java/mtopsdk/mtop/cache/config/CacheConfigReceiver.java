/*
 * Listens for the config center broadcast for the API cache group and refreshes cache settings on
 * the SDK thread pool. On a matching action, it reads the block configs from the config center
 * through CacheConfigManager and compares each block's version with the one held in memory. For
 * newer or unknown blocks it downloads the detail JSON from the block's url. It then applies the
 * detail to the ApiCache block settings, the in-memory tables and the local store, in that order,
 * skipping any block whose fetch fails.
 */
package mtopsdk.mtop.cache.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.http.HttpNetwork;

import com.alibaba.fastjson.JSON;
import com.taobao.wswitch.business.ConfigContainer;

import java.net.URL;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.domain.ApiCacheBlockConfig;
import mtopsdk.mtop.cache.domain.ApiCacheDetailDo;
import mtopsdk.mtop.domain.ProtocolEnum;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.network.DefaultRequestImpl;
import mtopsdk.mtop.util.MtopSDKThreadPoolExecutorFactory;

/**
 * 用于接收 configcenter 中apicache配置信息的广播
 */
public class CacheConfigReceiver extends BroadcastReceiver {
    private static final String TAG = "mtopsdk.CacheConfigReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (StringUtils.isBlank(action)) {
            return;
        }
        // 接收APICACHE的广播信息
        if (action.equalsIgnoreCase(ConfigContainer.getInstance().getIntentActionName(
                "mtopsdk_apicache_blockinfo"))) {
            TBSdkLog.i(TAG, "[onReceive] " + " received cacheconfig broadcast." + " actionName=" + action);
            parseCacheConfigBroadcast();
        }
    }

    /**
     * decode CacheConfig，并获取比本地缓存至的版本更新的配置项
     */
    private void parseCacheConfigBroadcast() {

        // The work runs in a Runnable because onReceive runs on the main thread, and the task
        // performs a blocking network call through syncSend.
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                Map<String, ApiCacheBlockConfig> apiCacheBlockConfigMap = CacheConfigManager.getInstance().queryCacheBlockConfigFromConfigCenter();
                if (apiCacheBlockConfigMap == null || apiCacheBlockConfigMap.isEmpty()) {
                    return;
                }
                updateApiCacheDetail(apiCacheBlockConfigMap);
            }
        };
        try {
            // If submission fails, the error is logged and this broadcast's update is dropped;
            // nothing retries it.
            MtopSDKThreadPoolExecutorFactory.getDefaulThreadPoolExecutor().submit(updateTask);
            TBSdkLog.d(TAG, "submit parse CacheConfig task to ThreadPool");
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[updateApiCacheBlockSetting]" + "submit updateTask to ThreadPool error ---" + e.toString());
        }
    }

    /**
     * 更新ApiCacheDetailDo
     *
     * @param cacheConfigMap
     */
    private void updateApiCacheDetail(Map<String, ApiCacheBlockConfig> cacheConfigMap) {
        if (cacheConfigMap == null) {
            return;
        }
        CacheConfigManager cacheConfigManager = CacheConfigManager.getInstance();
        for (Map.Entry<String, ApiCacheBlockConfig> entry : cacheConfigMap.entrySet()) {
            String blockName = entry.getKey();
            ApiCacheBlockConfig newBlockConfig = entry.getValue();
            //获取上次apiblockConfig的配置
            ApiCacheBlockConfig lastBlockConfig = cacheConfigManager.getApiCacheBlockConfigByBlockName(blockName);
            // Skips a block when the stored version is at least the new one. For example, stored 3
            // and new 3 is skipped, while stored 3 and new 4 is fetched. Blocks never loaded give
            // null and are always fetched.
            if (null != lastBlockConfig && lastBlockConfig.v >= newBlockConfig.v) {
                //说明本地配置的数据是最新的,可以忽略服务器数据
                continue;
            }

            //从CDN更新CDN数据更新配置信息
            ApiCacheDetailDo apiCacheDetailDo = getApiCacheDetailFromCDN(entry.getValue().url);
            // Null means a blank or malformed url, a failed or non-200 response, or unparseable
            // JSON. Only this block is skipped.
            if (null == apiCacheDetailDo) {
                //从CDN拉去数据出错，跳过该block，继续更新其他block
                continue;
            }

            // 更新blockconfig信息
            cacheConfigManager.setCacheBlockConfig(apiCacheDetailDo.cacheBlock);
            // 根据cache名字更新内存缓存配置信息
            cacheConfigManager.updateRuntimeApiCache(blockName, apiCacheDetailDo, newBlockConfig);
            // 保存本地磁盘缓存配置信息
            cacheConfigManager.saveApiCacheDetail(apiCacheDetailDo);
        }
    }

    /**
     * 从CDN上获取本地最新的apicache配置信息
     *
     * @param url
     * @return
     */
    private ApiCacheDetailDo getApiCacheDetailFromCDN(String url) {
        if (StringUtils.isBlank(url)) {
            TBSdkLog.e(TAG, "[getApiCacheDetailDoFromCDN] invalid cdn url");
            return null;
        }
        URL cdnUrl = null;
        try {
            // A url that does not start with ProtocolEnum.HTTP's protocol string gets that string
            // prepended before the URL is built.
            if (!url.startsWith(ProtocolEnum.HTTP.getProtocol())) {
                cdnUrl = new URL(ProtocolEnum.HTTP.getProtocol() + url);
            } else {
                cdnUrl = new URL(url);
            }
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[getApiCacheDetailDoFromCDN] generate URL address error." + "---" + e.toString());
            return null;
        }
        ApiCacheDetailDo apiCacheDetailDo = null;
        Network network = new HttpNetwork(SDKConfig.getInstance().getGlobalContext());
        Request request = new DefaultRequestImpl(cdnUrl);
        // A synchronous send, which blocks the calling pool thread until the response arrives.
        Response response = network.syncSend(request, null);
        // Only a 200 response with a body is parsed; anything else is logged and returns null.
        if (response != null && response.getStatusCode() == 200 && response.getBytedata() != null) {
            try {
                // The body is decoded as UTF-8 before JSON parsing into ApiCacheDetailDo.
                String originalJson = new String(response.getBytedata(), "utf-8");
                apiCacheDetailDo = JSON.parseObject(originalJson, ApiCacheDetailDo.class);
            } catch (Throwable e) {
                TBSdkLog.e(TAG,
                        "[getApiCacheDetailDoFromCDN]" + "parse apiCacheDetailDo json from cdn error ---"
                                + e.toString());
            }
        } else {
            TBSdkLog.e(TAG, "[getApiCacheDetailDoFromCDN]" + " get apiCacheDetailDo  from cdn" + " failed.");
        }
        return apiCacheDetailDo;
    }

}
