package anetwork.channel.ssl;

import anetwork.channel.aidl.ssl.ParcelableSslPublickey;

/**
 * Callback for the SSL layer: the mode, certificate updates, and the public key with its seqnum
 * and error code.
 */
public interface ISslCallback {
    /**
     * 获取SSL 模式
     * 
     * @return
     */
    int sslMode();

    /**
     * 更新证书
     * 
     * @param cert
     * @param seqnum
     * @return
     */
    int putCertificate(byte[] cert, int seqnum);

    /**
     * 提取公钥： 公钥: module 公钥序列号: seqnum 状态码:error
     * 
     * @return 公钥、序列号、状态码
     */
    ParcelableSslPublickey getPublicKey();
}
