package anetwork.channel.aidl;

import android.os.RemoteException;

/**
 * Receives the messages of the persistent link for one service.
 */
public interface ParcelableMsgListener {

    void onMessage(String serviceId, byte[] data) throws RemoteException;

    abstract class Stub implements ParcelableMsgListener {
    }
}
