package mtopsdk.mtop.common;

import anetwork.channel.Response;

import java.util.concurrent.Future;

/**
 * Stands for an asynchronous API call that was sent; it can cancel the call.
 */
public class ApiID {

    private final Future<Response> future;

    /**
     * @param future the network send's future; null when the call was not sent
     */
    public ApiID(Future<Response> future) {
        this.future = future;
    }

    /**
     * @return false when the call could not be cancelled (it has ended, or was never sent)
     */
    public boolean cancelApiCall() {
        return future != null && future.cancel(true);
    }
}
