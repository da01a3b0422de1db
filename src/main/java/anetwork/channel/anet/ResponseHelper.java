/*
 * Static helpers that read a SPDY response's header map, whose names are lower case and map to
 * lists of values, and gunzip a body held in memory. Each parse method takes one header's first
 * value through first and falls back to -1, 0 or false when it is missing or unreadable.
 */
package anetwork.channel.anet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import mtopsdk.common.util.TBSdkLog;

/**
 * Reads a SPDY response's headers (names in lower case) and unzips its body.
 */
public class ResponseHelper {
    private static final String TAG = "ANet.ResponseHelper";

    /**
     * The status from ":status" (e.g. "200" or "200 OK"); -1 when it is missing or not a number.
     */
    public static int parseStatusCode(Map<String, List<String>> headers) {
        String status = first(headers, ":status");
        if (status != null) {
            try {
                // Only the first space-separated token counts, so " 200 OK" gives 200, while "abc"
                // throws and ends at -1.
                return Integer.parseInt(status.trim().split(" ")[0]);
            } catch (NumberFormatException e) {
                TBSdkLog.e(TAG, "bad :status " + status);
            }
        }
        return -1;
    }

    /**
     * The body's length from content-length; 0 when unknown.
     */
    public static int parseBodyLength(Map<String, List<String>> headers) {
        String length = first(headers, "content-length");
        if (length != null) {
            try {
                return Integer.parseInt(length.trim());
            } catch (NumberFormatException e) {
                TBSdkLog.e(TAG, "bad content-length " + length);
            }
        }
        return 0;
    }

    /**
     * @return true when the body is gzip
     */
    public static boolean parseContentEncoding(Map<String, List<String>> headers) {
        // equalsIgnoreCase(null) is false, so a missing header means not gzip; "GZIP" counts, but
        // "gzip, br" does not.
        return "gzip".equalsIgnoreCase(first(headers, "content-encoding"));
    }

    public static byte[] unGZip(byte[] data) throws IOException {
        // The constructor reads the gzip header at once, so data without one throws IOException
        // here, before the try.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A name whose list is empty counts as missing; the lookup is exact, so callers pass
     * lower-case names.
     */
    private static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
