package mtopsdk.mtop.common;

import anetwork.channel.Response;

import java.util.concurrent.Future;

import mtopsdk.mtop.MtopProxy;

/**
 * Stands for an asynchronous API call that was sent; it can cancel the call.
 */
public class ApiID {

    private final Future<Response> future;

    private final MtopProxy mtopProxy;

    public ApiID(Future<Response> future, MtopProxy mtopProxy) {
        this.future = future;
        this.mtopProxy = mtopProxy;
    }

    /**
     * @return false when the call could not be cancelled (it has ended, or was never sent)
     */
    public boolean cancelApiCall() {
        return future != null && future.cancel(true);
    }

    public MtopProxy getMtopProxy() {
        return mtopProxy;
    }
}
