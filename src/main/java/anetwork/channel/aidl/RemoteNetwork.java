package anetwork.channel.aidl;

import android.os.RemoteException;

/**
 * A sender of requests, in the shape of a remote interface; used in the same process only.
 */
public interface RemoteNetwork {

    NetworkResponse syncSend(ParcelableRequest request) throws RemoteException;

    /**
     * The listener may be null.
     */
    ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) throws RemoteException;

    /**
     * Opens the persistent link to the request's URL.
     */
    void initPersistentRequest(ParcelableRequest request) throws RemoteException;

    void registerPersistentLinkListener(ParcelableMsgListener listener, String serviceId) throws RemoteException;

    void unRegisterPersistentLinkListener(ParcelableMsgListener listener) throws RemoteException;

    abstract class Stub implements RemoteNetwork {
    }
}
