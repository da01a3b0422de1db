/*
 * Holds a process-wide fallback RSA public key, used when no stored certificate yields one. The
 * holder class builds the single instance on the first instance() call, and its constructor fills
 * the static pubkey with the built-in modulus, exponent, sequence number 1 and error code 0.
 * setPubkey replaces the key for all callers and ignores null.
 */
package anetwork.channel.ssl;

import android.content.Context;

import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.util.HexUtil;

import mtopsdk.common.util.TBSdkLog;

/**
 * 默认证书公钥
 */
public class DefaultPublicKey{
    static public final String KEY_MODULE = "module";
    private final static byte[] DEFAULT_PUBKEY_MODULE = HexUtil.hexStringToBytes(
            "b5367979ed47a013d3166eec69be7f8ce8e9a960f5c82aefd6f378d58ab3e70d202e5b393ab70172140ae0159a4db7618a932d01b41e48db55cc89b97e184e089951e77c72a0d26903eb4b6f0ef2f39de6ef8ae9b2cf375853589ca756554c800710d9e390d9430311fc26dec37771ec23178e0a7063746aa8ccce41f5ed09ff");
    private final static byte[] DEFAULT_PUBKEY_EXPONENT = new byte[]{0x01, 0x00, 0x01};
    private final static int DEFAULT_VERSION_SEQNUM = 1;
    private final static int DEFAULT_ERROR_CODE = 0;
    private static final String TAG = "ANet.DefaultPublicKey";

    private DefaultPublicKey() {
        initPubkey();
    }

    /**
     * The JVM initializes this holder class once, on first access, which makes creation lazy and
     * happens only once without extra locking.
     */
    private static class SingletonHelper {
        private static DefaultPublicKey instance = new DefaultPublicKey();
    }

    public synchronized static DefaultPublicKey instance() {
        return SingletonHelper.instance;
    }

    /**
     * A missing context is only logged; the built-in key is set either way.
     */
    private static void initPubkey() {
        Context context = NetworkSdkSetting.context;
        if (context == null) {
            TBSdkLog.i(TAG, "context:" + context);
        }
        pubkey = new ParcelableSslPublickey(DEFAULT_PUBKEY_MODULE, DEFAULT_PUBKEY_EXPONENT,
                                            DEFAULT_VERSION_SEQNUM, DEFAULT_ERROR_CODE);
    }

    /**
     * This initializer runs during DefaultPublicKey's own class initialization, which finishes
     * before SingletonHelper is first touched, so it cannot overwrite the key set by the
     * constructor.
     */
    private static ParcelableSslPublickey pubkey = null;

    public synchronized ParcelableSslPublickey getPubkey() {
        return pubkey;
    }

    /**
     * Locks on the single instance while writing a static field; the getter uses the same lock.
     */
    public synchronized void setPubkey(ParcelableSslPublickey pubkey) {
        if (pubkey == null) {
            return;
        }
        DefaultPublicKey.pubkey = pubkey;
    }
}
