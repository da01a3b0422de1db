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
     * Keeps the Set-Cookie answers of a response (header names in lower case) in the cookie store
     * that CookieMgr sets up.
     */
    public static void storeCookies(String url, Map<String, List<String>> headers) {
        List<String> cookies = headers.get("set-cookie");
        if (cookies == null) {
            return;
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : cookies) {
                cookieManager.setCookie(url, cookie);
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[storeCookies] url=" + url, e);
        }
    }
}
