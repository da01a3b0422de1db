// Stand-in for the security SDK's static data store: the app keys and secrets the host app
// registers per index (the real SDK reads them from a file packed into the app).
package com.taobao.securityjni;

import android.content.ContextWrapper;

import com.taobao.securityjni.tools.DataContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StaticDataStore {

    private static final Map<Integer, String> appKeys = new ConcurrentHashMap<Integer, String>();
    private static final Map<String, String> appSecrets = new ConcurrentHashMap<String, String>();

    public StaticDataStore(ContextWrapper context) {
    }

    /** Registers the app key and secret for an index; the host app calls this before signing. */
    public static void addAppKey(int index, String appKey, String appSecret) {
        appKeys.put(index, appKey);
        appSecrets.put(appKey, appSecret);
    }

    /** The secret registered with an app key, or null. */
    public static String getAppSecret(String appKey) {
        return appKey == null ? null : appSecrets.get(appKey);
    }

    /** The context's own app key (extData), else the index's, else the global app key. */
    public String getAppKey(DataContext ctx) {
        if (ctx.extData != null) {
            return new String(ctx.extData);
        }
        String appKey = appKeys.get(ctx.index);
        return appKey != null ? appKey : GlobalInit.globalAppKey;
    }
}
