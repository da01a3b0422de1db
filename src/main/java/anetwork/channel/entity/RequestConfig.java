package anetwork.channel.entity;

import anetwork.channel.aidl.ParcelableRequest;

import java.net.URL;

/**
 * Where one SPDY request goes and how often it may still be sent again. There is no DNS service:
 * the host IP is the URL's host, the port the URL's or the scheme's default.
 */
public class RequestConfig {
    private final URL url;
    /** sends left for a degrade, from the request's retry time */
    private int retryTimes;
    /** one more SPDY send on a new session after a session error, when no retry time is left */
    private boolean needRetry = true;

    public RequestConfig(ParcelableRequest request) {
        this.url = request.getURL();
        this.retryTimes = request.getRetryTime();
    }

    public String getHost() {
        return url.getHost();
    }

    public String getHostIp() {
        return url.getHost();
    }

    public int getIntPort() {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    public String getPort() {
        return String.valueOf(getIntPort());
    }

    public URL getOrigUrl() {
        return url;
    }

    public int getCurrentRetryTimes() {
        return retryTimes;
    }

    public void countDownRetryTime() {
        retryTimes--;
    }

    public boolean isNeedRetry() {
        return needRetry;
    }

    public void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }
}
