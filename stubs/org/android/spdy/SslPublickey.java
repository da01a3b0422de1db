/*
 * Stand-in for the native SPDY library's org.android.spdy.SslPublickey: the key a SPDY-SSL session uses.
 */
package org.android.spdy;

/**
 * The server's public key as the client keeps it: RSA modulus and exponent, the certificate's
 * sequence number and an error code (0 = none).
 */
public class SslPublickey {
    public byte[] module;
    public byte[] exponent;
    public int seqnum;
    public int error;
}
