package anetwork.channel.degrade.util;

import android.os.SystemClock;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * Remembers the hosts (ip:port) whose SPDY or SPDY-SSL sessions failed, so that their requests go
 * past SPDY. A host saved with recovery allowed is tried over SPDY again RECOVER_AFTER_MS later;
 * one saved without stays degraded, also when it is saved again with recovery allowed.
 */
public class DegradeHelper {
    private static final String TAG = "ANet.DegradeHelper";
    private static final long RECOVER_AFTER_MS = 5 * 60 * 1000;
    private static final long NEVER = Long.MAX_VALUE;

    /** key → time (SystemClock.elapsedRealtime) until which the host stays degraded */
    private static final Map<String, Long> spdyCache = new HashMap<String, Long>();
    private static final Map<String, Long> spdySslCache = new HashMap<String, Long>();

    public static String getDegradeKey(String ip, int port) {
        return ip + ":" + port;
    }

    public static void saveSpdyDegradeCache(String key, boolean canRecover) {
        save(spdyCache, key, canRecover);
    }

    public static void saveSpdySslDegradeCache(String key, boolean canRecover) {
        save(spdySslCache, key, canRecover);
    }

    /**
     * True when a request without SSL to this URL's host must not use SPDY.
     */
    public static boolean isSpdyNeedDegrade(URL url, boolean isSsl) {
        return !isSsl && isDegraded(spdyCache, url);
    }

    /**
     * True when an SSL request to this URL's host must not use SPDY-SSL.
     */
    public static boolean isSpdySslNeedDegrade(URL url, boolean isSsl) {
        return isSsl && isDegraded(spdySslCache, url);
    }

    private static void save(Map<String, Long> cache, String key, boolean canRecover) {
        synchronized (cache) {
            Long until = cache.get(key);
            if (until == null || until != NEVER) {
                cache.put(key, canRecover ? SystemClock.elapsedRealtime() + RECOVER_AFTER_MS : NEVER);
            }
        }
        TBSdkLog.i(TAG, "[save] " + key + " canRecover=" + canRecover);
    }

    private static boolean isDegraded(Map<String, Long> cache, URL url) {
        String key = getDegradeKey(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        synchronized (cache) {
            Long until = cache.get(key);
            if (until != null && until <= SystemClock.elapsedRealtime()) {
                cache.remove(key);
                until = null;
            }
            return until != null;
        }
    }
}
