package anetwork.channel;

import anetwork.channel.persistent.IRetryCallback;
import anetwork.channel.ssl.ISslCallback;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;

/**
 * A request for the network layer: URL, method, headers, params or body, and how to send it.
 */
public interface Request {

    @Deprecated
    URI getURI();

    @Deprecated
    void setUri(URI uri);

    URL getURL();

    boolean getFollowRedirects();

    void setFollowRedirects(boolean follow);

    List<Header> getHeaders();

    void setHeaders(List<Header> headers);

    void addHeader(String name, String value);

    void removeHeader(Header header);

    void setHeader(Header header);

    Header[] getHeaders(String name);

    String getMethod();

    void setMethod(String method);

    int getRetryTime();

    void setRetryTime(int retryTime);

    String getCharset();

    void setCharset(String charset);

    ProtocolVersion getProtocolVersion();

    void setProtocolVersion(ProtocolVersion version);

    /**
     * Sent as the query string, or as the form body of a POST without a body handler.
     */
    List<Param> getParams();

    void setParams(List<Param> params);

    void setBodyHandler(IBodyHandler bodyHandler);

    IBodyHandler getBodyHandler();

    void setSslCallback(ISslCallback cb);

    ISslCallback getSslCallback();

    long getHeartInterval();

    IRetryCallback getRetryCallback();
}
