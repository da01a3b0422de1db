/*
 * Stand-in for the native SPDY library's org.android.spdy.SslCertcb: the certificate callback of a SPDY-SSL session.
 */
package org.android.spdy;

/**
 * A SPDY-SSL session asks it for the server's public key before its first exchange and hands it
 * the certificate chain that the server sends.
 */
public interface SslCertcb {

    /**
     * @return 0 or more when the certificate may be used, less than 0 when not
     */
    int putCertificate(SpdySession session, byte[] cert, int seqnum);

    /**
     * @return the key to use, or null when there is none (the session then fails)
     */
    SslPublickey getPublicKey(SpdySession session);

    void getPerformance(SpdySession session, SslPermData perm);
}
