/*
 * Immutable pair of a status code and a header map, passed to a listener's onResponseCode;
 * NetworkProxy's adapter forwards only the map, along with the separate code argument.
 */
package anetwork.channel.aidl;

import java.util.List;
import java.util.Map;

/**
 * A response's status code and headers (names in lower case).
 */
public class ParcelableHeader {

    private final int responseCode;
    private final Map<String, List<String>> header;

    public ParcelableHeader(int responseCode, Map<String, List<String>> header) {
        this.responseCode = responseCode;
        this.header = header;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }
}
