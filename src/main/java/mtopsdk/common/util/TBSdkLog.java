package mtopsdk.common.util;

import android.util.Log;

/**
 * The SDK's log: static calls per level, and a builder for a message put together in parts.
 */
public class TBSdkLog {

    private final String tag;

    private final StringBuilder sb = new StringBuilder();

    public TBSdkLog(String tag) {
        this.tag = tag;
    }

    public TBSdkLog append(Object part) {
        sb.append(part);
        return this;
    }

    /**
     * Writes the message put together so far at info level.
     */
    public void i() {
        i(tag, sb.toString());
    }

    /**
     * Whether debug messages are printed; callers check it before building costly messages.
     */
    public static boolean isPrintLog() {
        return Log.isLoggable("mtopsdk", Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
