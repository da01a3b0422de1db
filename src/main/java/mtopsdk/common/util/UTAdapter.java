package mtopsdk.common.util;

import java.util.Arrays;

/**
 * Commits an analytics event. The analytics SDK is not part of this library: the event goes to the log.
 */
public class UTAdapter {

    private static final String TAG = "mtopsdk.UTAdapter";

    public static void commit(String page, int eventId, Object arg1, Object arg2, Object arg3, String... args) {
        TBSdkLog.i(TAG, "[commit]page=" + page + ",eventId=" + eventId + ",arg1=" + arg1 + ",arg2=" + arg2
                + ",arg3=" + arg3 + ",args=" + Arrays.toString(args));
    }
}
