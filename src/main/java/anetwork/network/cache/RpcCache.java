package anetwork.network.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A cached API response as ApiCache stores it: the answer's bytes and headers. The header map and
 * its lists must be Serializable (e.g. HashMap and ArrayList) or ApiCache.put fails.
 */
public class RpcCache implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the response body */
    public byte[] body;

    /** the response headers */
    public Map<String, List<String>> header;
}
