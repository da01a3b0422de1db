package mtopsdk.mtop.offline;

import java.io.Serializable;

import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.domain.MtopRequest;

/**
 * A kept API call, serialised into the offline cache: its request, from which the MtopProxy is
 * built again when it is sent.
 */
public class OfflineRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private MtopRequest mtopRequest;

    public OfflineRequest(MtopProxy proxy) {
        this.mtopRequest = proxy.getMtopRequest();
    }

    public MtopProxy getMtopProxy() {
        return new MtopProxy(mtopRequest, null, null, null);
    }
}
