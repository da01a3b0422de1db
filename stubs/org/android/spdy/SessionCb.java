/*
 * Stand-in for the native SPDY library's org.android.spdy.SessionCb: the callbacks of a session.
 */
package org.android.spdy;

/**
 * Session callbacks: connected, failed (with one of the SpdySession error codes) and a ping's answer.
 */
public interface SessionCb {

    void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data);

    void spdySessionFailedError(SpdySession session, int error, Object sessionUserData);

    void spdyPingRecvCallback(SpdySession session, long unique_id, Object sessionUserData);
}
