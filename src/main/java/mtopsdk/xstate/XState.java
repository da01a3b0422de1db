package mtopsdk.xstate;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's shared state, in memory: the host app and the SDK write it, the SDK reads it.
 * Keys: "appKey", "ttid", "deviceId", "uid" (the current user), "sid" (the session), "ecode", "netType",
 * "appBackground" ("true" while the app is in the background), "t_offset" (server time minus local
 * time, in seconds).
 */
public class XState {

    private static final ConcurrentHashMap<String, String> state = new ConcurrentHashMap<String, String>();

    public static String getValue(String key) {
        return state.get(key);
    }

    /**
     * A null value removes the key.
     */
    public static void setValue(String key, String value) {
        if (value == null) {
            state.remove(key);
        } else {
            state.put(key, value);
        }
    }

    public static String getNetworkType() {
        return getValue("netType");
    }

    public static String getDeviceId() {
        return getValue("deviceId");
    }

    public static String getAppkey() {
        return getValue("appKey");
    }

    public static String getTtid() {
        return getValue("ttid");
    }

    public static String getUserId() {
        return getValue("uid");
    }

    public static boolean isAppBackground() {
        return "true".equals(getValue("appBackground"));
    }
}
