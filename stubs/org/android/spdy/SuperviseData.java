/*
 * Stand-in for the native SPDY library's org.android.spdy.SuperviseData: a stream's transfer data.
 */
package org.android.spdy;

/**
 * Given with the stream's close callback.
 */
public class SuperviseData {
    /** bytes of the response body received, as they came on the wire */
    public long recvBodySize;
}
