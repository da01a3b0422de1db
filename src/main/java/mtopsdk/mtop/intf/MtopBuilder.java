package mtopsdk.mtop.intf;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopNetworkProp;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.util.MtopConvert;

/**
 * Builds one API call: its request headers and listener, then sends it.
 */
public class MtopBuilder {

    protected MtopRequest request;

    protected MtopNetworkProp mtopProp = new MtopNetworkProp();

    protected MtopListener listener;

    /**
     * @param mtopData the call's input object (see MtopConvert.inputDoToMtopRequest)
     * @param ttid     the client's ttid
     */
    public MtopBuilder(IMTOPDataObject mtopData, String ttid) {
        this(MtopConvert.inputDoToMtopRequest(mtopData), ttid);
    }

    public MtopBuilder(MtopRequest request, String ttid) {
        this.request = request;
        this.mtopProp.ttid = ttid;
    }

    /**
     * Adds request headers; a later value for a name wins.
     */
    public MtopBuilder headers(Map<String, String> headers) {
        if (headers != null) {
            if (mtopProp.requestHeaders == null) {
                mtopProp.requestHeaders = new HashMap<String, String>();
            }
            mtopProp.requestHeaders.putAll(headers);
        }
        return this;
    }

    public MtopBuilder addListener(MtopListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sends the call; its answer goes to the listener.
     */
    public ApiID asyncRequest() {
        return new MtopProxy(request, mtopProp, null, listener).asyncApiCall();
    }
}
