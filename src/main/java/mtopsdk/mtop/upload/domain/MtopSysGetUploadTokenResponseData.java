/*
 * Has no setters and no constructor arguments, so its values come from the token answer's data
 * JSON being mapped onto the object; callers only read them through the getters.
 */
package mtopsdk.mtop.upload.domain;

/**
 * mtop.sys.getUploadToken 响应的data：token、上传服务器地址(host:port)、分片大小、重试次数、超时
 */
public class MtopSysGetUploadTokenResponseData {

    private String token;

    private String serverAddress;

    private long maxBodyLength;

    private int retryCount;

    private long timeout;

    public String getToken() {
        return token;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public long getMaxBodyLength() {
        return maxBodyLength;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getTimeout() {
        return timeout;
    }
}
