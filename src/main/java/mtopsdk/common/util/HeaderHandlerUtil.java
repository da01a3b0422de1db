package mtopsdk.common.util;

import java.util.List;
import java.util.Map;

/**
 * Reads response header fields.
 */
public class HeaderHandlerUtil {

    /**
     * @return the first value of the header whose name equals key without regard to case, or null
     */
    public static String getSingleHeaderFieldByKey(Map<String, List<String>> headers, String key) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
