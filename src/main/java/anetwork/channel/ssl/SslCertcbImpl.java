/*
 * Adapts the spdy library's SslCertcb callbacks to a ParcelableSslCallback, whose calls can throw
 * RemoteException. putCertificate forwards the pushed certificate and sequence number and returns
 * the callback's result code. getPublicKey fetches the key and copies its four fields into a spdy
 * SslPublickey. A missing callback or a remote failure becomes NOT_USEABLE for putCertificate and
 * null for getPublicKey; the session argument is never read.
 */
package anetwork.channel.ssl;

import android.os.RemoteException;

import anetwork.channel.aidl.ssl.ParcelableSslCallback;
import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.anet.ICertificationValidate;
import anetwork.channel.ssl.constant.CheckCert;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.SslCertcb;
import org.android.spdy.SslPermData;
import org.android.spdy.SslPublickey;

/**
 * ssl 证书校验实现类
 */
public class SslCertcbImpl implements SslCertcb{
    private static final String TAG = "ANet.SslCertcbImpl";

    private static final int NOT_USEABLE = -1;
    /**
     * 客户端 ParcelableSslCallback接口：支持证书更新 getPublicKey()公钥、模:modulus / 公钥指数: exponent / 证书Seq号:
     * seqnum / 状态码: error putCertificate(byte[],int)更新证书、序列号
     */
    private ParcelableSslCallback sslCallback = null;
    private ICertificationValidate certificationValidate = null;

    public SslCertcbImpl(ParcelableSslCallback sslCallback, ICertificationValidate certificationValidate) {
        this.sslCallback = sslCallback;
        this.certificationValidate = certificationValidate;
    }

    /**
     * 服务端证书更新回调
     */
    @Override
    public int putCertificate(SpdySession session, byte[] cert, int seqnum) {
        // Without a callback the certificate is rejected.
        if (sslCallback == null) {
            TBSdkLog.d(TAG, "[The ParcelableSslCallback is null.]");
            return CheckCert.NOT_USEABLE.intValue();
        }

        try {
            // The callback's code is passed straight through, for example USEABLE or NOT_USEABLE
            // from SslCallbackImpl.
            return sslCallback.putCertificate(cert, seqnum);
        } catch (RemoteException e) {
            TBSdkLog.e(TAG, "[call remote interface ParcelableSslCallback error.]", e);
            return CheckCert.NOT_USEABLE.intValue();
        }
    }

    /**
     * 服务端公钥更新回调
     */
    @Override
    public SslPublickey getPublicKey(SpdySession session) {
        if (sslCallback == null) {
            TBSdkLog.d(TAG, "[The ISslCallback is null.]");
            return null;
        }

        SslPublickey sslKey = null;
        ParcelableSslPublickey pubKey = null;
        try {
            // A RemoteException is logged and leaves pubKey null, so null is returned.
            pubKey = sslCallback.getPublicKey();
        } catch (RemoteException e) {
            TBSdkLog.e(TAG, "[call remote interface ParcelableSslCallback.getPublicKey() error.]", e);
        }
        if (null != pubKey) {
            // Fields map one to one, with versionSeqNum going to seqnum and errorCode going to
            // error.
            sslKey = new SslPublickey();
            sslKey.module = pubKey.module;
            sslKey.exponent = pubKey.exponent;
            sslKey.seqnum = pubKey.versionSeqNum;
            sslKey.error = pubKey.errorCode;
        } else {
            TBSdkLog.e(TAG, "[The ParcelableSslPublickey is null.]");
        }
        return sslKey;
    }

    /**
     * Left empty, so performance data from the session is ignored.
     */
    @Override
    public void getPerformance(SpdySession session, SslPermData perm) {
        // performance monitor data
    }

    @Override
    public String toString() {
        // Calls getPublicKey(null), so formatting this object makes a real key request through
        // sslCallback, with the same work and logging as a handshake lookup.
        return "SslCertcbImpl [sslCallback=" + sslCallback + ", getPublicKey()=" + getPublicKey(null)
                + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + ", toString()="
                + super.toString() + "]";
    }
}
