/*
 * Stand-in for the native SPDY library's org.android.spdy.SuperviseConnectInfo: a session's connect data.
 */
package org.android.spdy;

/**
 * Given with the session's connect callback.
 */
public class SuperviseConnectInfo {
    /** milliseconds from the session's start until its first exchange was answered */
    public int connectTime;
}
