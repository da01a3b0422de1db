package anetwork.channel.aidl;

import anetwork.channel.IBodyHandler;
import anetwork.channel.Param;
import anetwork.channel.Request;
import anetwork.channel.aidl.ssl.ParcelableSslCallback;
import anetwork.channel.aidl.ssl.adapter.ParcelableSslCallbackWrapper;

import java.net.URL;
import java.util.List;

import org.apache.http.Header;

/**
 * A Request as the senders read it, with the caller's context object and the request's SSL
 * callback wrapped for the senders.
 */
public class ParcelableRequest {

    private final Request request;
    private final ParcelableObject context;
    private ParcelableSslCallback sslCallback;

    public ParcelableRequest(Request request, Object context) {
        this.request = request;
        this.context = new ParcelableObject(context);
        if (request.getSslCallback() != null) {
            sslCallback = new ParcelableSslCallbackWrapper(request.getSslCallback());
        }
    }

    public URL getURL() {
        return request.getURL();
    }

    /**
     * Null when the request has no SSL callback or it was cleared.
     */
    public ParcelableSslCallback getParcelableSslCallback() {
        return sslCallback;
    }

    /**
     * Drops the SSL callback, so the request is sent without SSL.
     */
    public void clearSslCallback() {
        sslCallback = null;
    }

    public String getMethod() {
        return request.getMethod();
    }

    public List<Header> getHeaders() {
        return request.getHeaders();
    }

    public List<Param> getParams() {
        return request.getParams();
    }

    public IBodyHandler getBodyHandler() {
        return request.getBodyHandler();
    }

    public String getCharset() {
        return request.getCharset();
    }

    public boolean getFollowRedirects() {
        return request.getFollowRedirects();
    }

    public int getRetryTime() {
        return request.getRetryTime();
    }

    /**
     * The persistent link's heartbeat interval in ms; 0 for none.
     */
    public long getHeartInterval() {
        return request.getHeartInterval();
    }

    /**
     * The caller's context object, handed back to the listener.
     */
    public ParcelableObject getContext() {
        return context;
    }
}
