package anetwork.channel.aidl;

import android.os.RemoteException;

/**
 * The pending result of an asynchronous send.
 */
public interface ParcelableFuture {

    boolean cancel(boolean mayInterruptIfRunning) throws RemoteException;

    boolean isCancelled() throws RemoteException;

    boolean isDone() throws RemoteException;

    /**
     * Waits at most timeoutMs for the response; null when none came in time.
     */
    NetworkResponse get(long timeoutMs) throws RemoteException;

    abstract class Stub implements ParcelableFuture {
    }
}
