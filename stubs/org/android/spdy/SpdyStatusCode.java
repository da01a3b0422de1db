/*
 * Stand-in for the native SPDY library's org.android.spdy.SpdyStatusCode: how a stream ended.
 */
package org.android.spdy;

/**
 * How a stream ended: normally, cancelled, or broken off by an error.
 */
public enum SpdyStatusCode {
    SPDY_OK, SPDY_CANCEL, SPDY_STREAM_ERROR
}
