package anetwork.channel.anet;

import org.android.spdy.SpdySession;
import org.android.spdy.SuperviseConnectInfo;

/**
 * One session callback, handed on to each request on that session: which callback it was and its
 * arguments.
 */
public class ASessionCallbackParam {

    public enum MethodID {
        SPDYPINGRECVCALLBACK, SPDYSESSIONCONNECTCB, SPDYSESSIONFAILEDERROR
    }

    public MethodID methodId;
    public SpdySession session;
    /** the ping's id (SPDYPINGRECVCALLBACK) */
    public long unique_id;
    public Object sessionUserData;
    /** the connect data (SPDYSESSIONCONNECTCB) */
    public SuperviseConnectInfo data;
    /** the session's error code (SPDYSESSIONFAILEDERROR) */
    public int error;

    public ASessionCallbackParam(MethodID methodId, SpdySession session, Object sessionUserData) {
        this.methodId = methodId;
        this.session = session;
        this.sessionUserData = sessionUserData;
    }
}
