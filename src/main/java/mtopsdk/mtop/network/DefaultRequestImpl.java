/*
 * Holds the settings of a network request for the anetwork channel, with the method defaulting to
 * GET and the charset to utf-8. Almost everything is a plain stored field behind a getter and
 * setter, with the URL and the deprecated URI kept separately and each filled only by its own
 * constructor or setter. The header methods create the list lazily and match names without regard
 * to case. The heartbeat interval is fixed at 0 and the retry callback at null.
 */
package mtopsdk.mtop.network;

import anetwork.channel.IBodyHandler;
import anetwork.channel.Param;
import anetwork.channel.Request;
import anetwork.channel.persistent.IRetryCallback;
import anetwork.channel.ssl.ISslCallback;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;

/**
 * Description:默认请求实现类，该类的设计和Request类的属性和方法一致
 */

public class DefaultRequestImpl implements Request {

    @Deprecated
    private URI uri;
    private URL url;
    private boolean isRedirect;
    private List<Header> headers;
    private String method = "GET";
    private int retryTime;
    private String charset = "utf-8";
    private ProtocolVersion version;
    private List<Param> params;

    private IBodyHandler bodyHandler = null;

    private ISslCallback sslCallback = null;

    private boolean trySpdy;

    @Deprecated
    public DefaultRequestImpl(URI uri) {
        this.uri = uri;
    }

    @Override
    @Deprecated
    public URI getURI() {
        return uri;
    }

    @Override
    @Deprecated
    public void setUri(URI uri) {
        this.uri = uri;
    }

    public DefaultRequestImpl() {

    }

    public DefaultRequestImpl(URL url) {
        this.url = url;
    }

    @Override
    public boolean getFollowRedirects() {
        return isRedirect;
    }

    @Override
    public void setFollowRedirects(boolean follow) {
        this.isRedirect = follow;
    }

    @Override
    public List<Header> getHeaders() {
        return this.headers;
    }

    @Override
    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    /**
     * A null name or value is dropped silently; duplicates are allowed, so the same name can
     * appear several times.
     */
    @Override
    public void addHeader(String name, String value) {
        if (name == null || value == null) {
            return;
        }

        if (this.headers == null) {
            this.headers = new ArrayList<Header>();
        }

        Header header = new BasicHeader(name, value);
        this.headers.add(header);
    }

    @Override
    public void removeHeader(Header header) {
        // Uses List.remove, which matches by equals, so only the first matching header object is
        // removed.
        if (this.headers != null) {
            this.headers.remove(header);
        }
    }

    @Override
    public void setHeader(Header header) {
        if (header == null) {
            return;
        }
        if (this.headers == null) {
            this.headers = new ArrayList<Header>();
        }

        // Replaces the first header whose name matches ignoring case and leaves later duplicates
        // in place; for example, setting Content-Type over [content-type, Accept] gives
        // [Content-Type, Accept].
        int i = 0;
        for (i = 0; i < this.headers.size(); i++) {
            String name = this.headers.get(i).getName();
            if (header.getName().equalsIgnoreCase(name)) {
                this.headers.set(i, header);
                break;
            }
        }

        // no header with that name was replaced, so append it
        if (i == this.headers.size()) {
            headers.add(header);
        }
    }

    @Override
    public Header[] getHeaders(String name) {
        // Returns null rather than an empty array for a null name, no headers or no match, so
        // callers must check for null.
        if (name == null) {
            return null;
        }
        Header[] headerArray = null;
        ArrayList<Header> hs = new ArrayList<Header>();
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                // Collects every header with that name, ignoring case, in insertion order.
                if (headers.get(i).getName().equalsIgnoreCase(name)) {
                    hs.add(headers.get(i));
                }
            }
            // if the size is zero it will return null.
            if (hs.size() > 0) {
                headerArray = new Header[hs.size()];
                hs.toArray(headerArray);
            }
        }
        return headerArray;
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public int getRetryTime() {
        return this.retryTime;
    }

    @Override
    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return version;
    }

    @Override
    public void setProtocolVersion(ProtocolVersion version) {
        this.version = version;
    }

    @Override
    public List<Param> getParams() {
        return this.params;
    }

    @Override
    public void setParams(List<Param> params) {
        this.params = params;
    }

    @Override
    public void setBodyHandler(IBodyHandler bodyHandler) {
        this.bodyHandler = bodyHandler;
    }

    @Override
    public IBodyHandler getBodyHandler() {
        return this.bodyHandler;
    }

    public void setTrySpdy(boolean s) {
        trySpdy = s;
    }

    public boolean isTrySpdy() {
        return trySpdy;
    }

    @Override
    public void setSslCallback(ISslCallback cb) {
        sslCallback = cb;
    }

    @Override
    public ISslCallback getSslCallback() {
        return sslCallback;
    }

    /**
     * These fixed values are returned whatever else was set on the request.
     */
    @Override
    public long getHeartInterval() {
        return 0;
    }

    @Override
    public IRetryCallback getRetryCallback() {
        return null;
    }

    @Override
    public URL getURL() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

}
