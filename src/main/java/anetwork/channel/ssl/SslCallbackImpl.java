/*
 * Implements ISslCallback on top of CertificationValiditor and shared preferences. putCertificate
 * accepts a certificate bundle only after full validation, writes it to file and, if the write
 * succeeded, stores its sequence number under "seqnum". getPublicKey reloads the stored
 * certificate, turns its public key into a ParcelableSslPublickey by parsing the key's toString
 * text, and falls back to DefaultPublicKey when that yields nothing. The constructor must run
 * first so NetworkSdkSetting holds the context used to find the certificate file.
 */
package anetwork.channel.ssl;

import android.content.Context;
import android.text.TextUtils;

import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.ssl.constant.CheckCert;
import anetwork.channel.ssl.constant.SslMode;
import anetwork.channel.util.HexUtil;
import anetwork.channel.util.NetworkSharePerferenceMgr;

import java.security.cert.X509Certificate;
import java.util.HashMap;

import mtopsdk.common.util.TBSdkLog;

public class SslCallbackImpl implements ISslCallback{
    private static final String TAG = "ANet.SslCallbackImpl";
    /**
     * Fixed at SSL_0_RTT; nothing in this class changes it.
     */
    private int sslMode = SslMode.SSL_0_RTT.intValue();

    public SslCallbackImpl(Context context) {
        NetworkSdkSetting.init(context);
    }

    @Override
    public int sslMode() {
        return sslMode;
    }

    @Override
    public int putCertificate(byte[] cert, int seqnum) {
        // The certificate bytes are logged as text decoded with the platform charset.
        TBSdkLog.i(TAG, "[putCertificate]证书下发 " + "seqnum:" + seqnum + " cert:" + (cert == null ? "" : new String(cert)));
        // Null or empty input is rejected without running validation.
        if (cert == null || cert.length == 0) {
            return CheckCert.NOT_USEABLE.intValue();
        }
        if (CertificationValiditor.validate(cert)) {
            TBSdkLog.i(TAG, "证书链检验成功，写入seqnum,cert");
            // USEABLE depends only on validation, but the sequence number is stored only when the
            // file write reports success.
            if (CertificationValiditor.putCertificateions(cert, seqnum)) {
                NetworkSharePerferenceMgr.put(SEQNUM, seqnum);
            }
            return CheckCert.USEABLE.intValue();
        } else {
            TBSdkLog.i(TAG, "证书链检验失败");
            return CheckCert.NOT_USEABLE.intValue();
        }
    }

    @Override
    public ParcelableSslPublickey getPublicKey() {
        // A null certificate makes certToPublicKey return null, which triggers the default key.
        X509Certificate certificate = CertificationValiditor.getCertification();
        ParcelableSslPublickey pubkey = certToPublicKey(certificate);
        if (pubkey == null) {
            TBSdkLog.i(TAG, "certToPublicKey pubkey:" + pubkey + " try to getDefault pubKey");
            pubkey = DefaultPublicKey.instance().getPubkey();
        }
        TBSdkLog.i(TAG, "[getPublicKey]证书提取" + " pubkey:" + pubkey);
        return pubkey;
    }

    /**
     * X509Certificate to PublicKey
     * 
     * @param certificate
     * @return
     */
    public ParcelableSslPublickey certToPublicKey(X509Certificate certificate) {
        // Relies on the key's toString text. For "K{modulus=ab12,publicExponent=10001}" the text
        // between the first "{" and the first "}" is split on commas into modulus "ab12" and
        // publicExponent "10001". Text without "{", or without both fields, yields null.
        ParcelableSslPublickey pubkey = null;
        if (certificate != null) {
            // Locks this instance around the parse and the preference read.
            synchronized(this){
                String pk = certificate.getPublicKey() + "";// pubkey content
                try {
                    int index = pk.indexOf("{");// pubkey start symbol:{
                    int lastIndex = pk.indexOf("}");// pubkey end symbol:}
                    // With no "}", the content runs to the end of the string.
                    if (lastIndex == -1) {
                        lastIndex = pk.length();
                    }
                    if (index != -1) {
                        String content = pk.substring(index + 1, lastIndex);// modulus and
                                                                            // exponent content
                        String[] modulusAndExponent = content.split(",");
                        HashMap<String, String> map = new HashMap<String, String>();
                        if (modulusAndExponent != null) {
                            for (int i = 0; i < modulusAndExponent.length; i++) {
                                String[] kv = modulusAndExponent[i].split("=");
                                // Pieces without exactly one "=" are logged and skipped.
                                if (kv != null && kv.length == 2) {
                                    map.put(kv[0], kv[1]);
                                } else {
                                    TBSdkLog.i(TAG, "kv:" + kv);
                                }
                            }
                        }
                        String modulus = map.get("modulus");// pubkey modulus
                        String publicExponent = map.get("publicExponent");// pubkey exponent
                        // Starts at 1. If the stored value cannot be cast to int, for example when
                        // it is absent, the exception is caught and 1 is kept.
                        int seqnum = 1;// pubkey seqnum
                        try {
                            seqnum = (int) NetworkSharePerferenceMgr.get(SEQNUM);
                        } catch (Throwable e) {
                            TBSdkLog.d(TAG, SEQNUM+":" + NetworkSharePerferenceMgr.get(SEQNUM));
                        }
                        // -1 is also mapped to 1.
                        if (seqnum == -1) {
                            seqnum = 1;
                        }
                        TBSdkLog.d(TAG, "modulus:" + modulus + " publicExponet:" + publicExponent
                                + " seqnum" + seqnum);
                        if (!TextUtils.isEmpty(modulus) && !TextUtils.isEmpty(publicExponent)) {
                            // Hex-to-byte conversion needs an even length, so "10001" becomes
                            // "010001". The modulus is not padded.
                            if (publicExponent.length() % 2 == 1) {
                                publicExponent = "0" + publicExponent;
                            }
                            pubkey = new ParcelableSslPublickey(
                                    HexUtil.hexStringToBytes(modulus), HexUtil.hexStringToBytes(publicExponent),
                                    seqnum, 0);// error status

                        }
                    } else {
                        TBSdkLog.d(TAG, "pk content error:" + pk);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            TBSdkLog.d(TAG, "certificate=" + certificate);
        }
        return pubkey;
    }

    private static final String SEQNUM = "seqnum";
}
