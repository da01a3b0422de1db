/*
 * Exposes an ISslCallback through the ParcelableSslCallback binder stub and forwards mode,
 * certificate and public-key calls to it. A null callback gets fixed fallbacks: the no-encryption
 * mode, NOT_USEABLE for certificates, and a null key. Once setSslMode has been called, the stored
 * mode overrides the callback on every later getSslMode.
 */
package anetwork.channel.aidl.ssl.adapter;

import android.os.RemoteException;

import anetwork.channel.aidl.ssl.ParcelableSslCallback;
import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.ssl.ISslCallback;
import anetwork.channel.ssl.constant.CheckCert;
import anetwork.channel.ssl.constant.SslMode;

import mtopsdk.common.util.TBSdkLog;

/**
 * 此类为 ISslCallback的代理类.
 */
public class ParcelableSslCallbackWrapper extends ParcelableSslCallback.Stub {

    private static final String TAG = "ANet.ParcelableSslCallbackWrapper";
    private int sslMode;
    private ISslCallback sslCallback;
    /**
     * Set to true by setSslMode and never cleared afterwards.
     */
    private boolean isResetMode;



    public ParcelableSslCallbackWrapper(ISslCallback sslCallback) {
        this.sslMode = SslMode.SSL_NOT_ENCRYPT.intValue();
        this.isResetMode = false;
        this.sslCallback = sslCallback;
    }

    @Override
    public int getSslMode() {
        if (isResetMode)
            return sslMode;
        if (sslCallback != null) {
            // Without an override the callback is asked on every call, and its answer is cached in
            // sslMode.
            this.sslMode = sslCallback.sslMode();
        } else {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
            sslMode = SslMode.SSL_NOT_ENCRYPT.intValue();
        }
        return sslMode;
    }

    @Override
    public void setSslMode(int sslMode) {
        this.sslMode = sslMode;
        this.isResetMode = true;
    }

    @Override
    public int putCertificate(byte[] sslCertificate, int versionNum) throws RemoteException {
        if (sslCallback != null) {
            return sslCallback.putCertificate(sslCertificate, versionNum);
        } else {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
        }
        // Reached only when there is no callback.
        return CheckCert.NOT_USEABLE.intValue();
    }

    @Override
    public ParcelableSslPublickey getPublicKey() throws RemoteException {

        if (sslCallback != null) {
            return sslCallback.getPublicKey();
        } else {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
            return null;
        }
    }

}
