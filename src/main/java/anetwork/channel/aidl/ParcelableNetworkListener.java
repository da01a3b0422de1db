package anetwork.channel.aidl;

import android.os.RemoteException;

/**
 * A sender's listener. Bit 8 (DEGRADE) of getListenerState() says that it takes a degrade:
 * only then is onDegrade asked. The other callbacks go to every listener.
 */
public interface ParcelableNetworkListener {

    /** the state bit of a listener that takes a degrade */
    byte DEGRADE = 1 << 3;

    void onDataReceived(DefaultProgressEvent event, ParcelableObject context) throws RemoteException;

    void onFinished(DefaultFinishEvent event, ParcelableObject context) throws RemoteException;

    boolean onResponseCode(int code, ParcelableHeader header, ParcelableObject context) throws RemoteException;

    /**
     * Asks the listener to send the request another way; true when it does.
     */
    boolean onDegrade(int errorCode, String domain, String ip, int port) throws RemoteException;

    byte getListenerState() throws RemoteException;

    abstract class Stub implements ParcelableNetworkListener {
    }
}
