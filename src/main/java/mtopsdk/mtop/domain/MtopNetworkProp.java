package mtopsdk.mtop.domain;

import java.util.Map;

/**
 * How a call goes out: its ttid, HTTP method and extra request headers.
 */
public class MtopNetworkProp {

    public String ttid;

    public MethodEnum method = MethodEnum.GET;

    public Map<String, String> requestHeaders;
}
