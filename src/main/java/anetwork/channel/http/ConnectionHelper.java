package anetwork.channel.http;

import android.webkit.CookieManager;

import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * What the senders share about connections.
 */
public class ConnectionHelper {

    private static final String TAG = "ANet.ConnectionHelper";

    /**
     * Keeps the Set-Cookie answers of a response in the cookie store that CookieMgr sets up.
     */
    public static void storeCookies(String url, Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (!"set-cookie".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                for (String cookie : entry.getValue()) {
                    cookieManager.setCookie(url, cookie);
                }
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "[storeCookies] url=" + url, e);
            }
        }
    }
}
