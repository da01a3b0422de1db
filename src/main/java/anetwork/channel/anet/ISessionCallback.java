package anetwork.channel.anet;

/**
 * Receives the callbacks of the SPDY session that a request's stream runs on.
 */
public interface ISessionCallback {

    void onSessionCallback(ASessionCallbackParam param);
}
