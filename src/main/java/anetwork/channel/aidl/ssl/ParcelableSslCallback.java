package anetwork.channel.aidl.ssl;

import android.os.RemoteException;

/**
 * The SSL callback of a request, in the shape of a remote interface.
 */
public interface ParcelableSslCallback {

    int getSslMode() throws RemoteException;

    void setSslMode(int sslMode) throws RemoteException;

    int putCertificate(byte[] sslCertificate, int versionNum) throws RemoteException;

    ParcelableSslPublickey getPublicKey() throws RemoteException;

    abstract class Stub implements ParcelableSslCallback {
    }
}
