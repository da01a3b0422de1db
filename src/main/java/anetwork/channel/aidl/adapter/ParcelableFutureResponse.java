/*
 * Completed future around a fixed response: it cannot be cancelled and reports done at once. get
 * ignores its timeout and returns the stored response without blocking, which is null when the
 * future was constructed with null.
 */
package anetwork.channel.aidl.adapter;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;

/**
 * A ParcelableFuture that is already done: get returns the response it was made with.
 */
public class ParcelableFutureResponse extends ParcelableFuture.Stub {

    private final NetworkResponse response;

    public ParcelableFutureResponse(NetworkResponse response) {
        this.response = response;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public NetworkResponse get(long timeoutMs) {
        return response;
    }
}
