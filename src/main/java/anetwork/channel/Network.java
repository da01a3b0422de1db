package anetwork.channel;

/**
 * Sends requests. The context object is handed back to the listeners unchanged.
 */
public interface Network {

    /**
     * Never returns null: a failed send is a Response with a negative status code.
     */
    Response syncSend(Request request, Object context);

    /**
     * The listener may implement any of NetworkCallBack's listener interfaces.
     */
    void asyncSend(Request request, Object context, NetworkCallBack listener);
}
