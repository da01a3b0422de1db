/*
 * Stand-in for the native SPDY library's org.android.spdy.SslPermData: a SPDY-SSL session's performance data.
 */
package org.android.spdy;

/**
 * Handed to SslCertcb.getPerformance once the session's first exchange was answered.
 */
public class SslPermData {
    /** milliseconds the key exchange took, from asking for the key until the first answer */
    public long handshakeTime;
}
