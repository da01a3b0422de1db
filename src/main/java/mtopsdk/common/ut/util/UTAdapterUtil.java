package mtopsdk.common.ut.util;

import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * Commits an analytics event with named properties. The analytics SDK is not part of this library:
 * the event goes to the log.
 */
public class UTAdapterUtil {

    private static final String TAG = "mtopsdk.UTAdapterUtil";

    public static void commit(String page, int eventId, Object arg1, Object arg2, Object arg3, Map<String, String> properties) {
        TBSdkLog.i(TAG, "[commit]page=" + page + ",eventId=" + eventId + ",arg1=" + arg1 + ",arg2=" + arg2
                + ",arg3=" + arg3 + ",properties=" + properties);
    }
}
