package mtopsdk.mtop.domain;

import java.io.Serializable;
import java.util.Map;

/**
 * How a call goes out: its ttid, HTTP method and extra request headers.
 */
public class MtopNetworkProp implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ttid;

    public MethodEnum method = MethodEnum.GET;

    public Map<String, String> requestHeaders;
}
