/*
 * Holds what an upload needs: the token, the server address, the part size and the file to send,
 * plus a retry count, a timeout and a counter of offset fetches. isValid checks that the required
 * parts are present; the other members are plain accessors. retryCount and timeout are only ever
 * written here.
 */
package mtopsdk.mtop.upload.domain;

import mtopsdk.common.util.StringUtils;

/**
 * 上传凭证：token、上传服务器地址(host:port)、分片大小，以及所传文件
 */
public class UploadToken {

    private String token;

    private String serverAddress;

    private long maxBodyLength;

    private int retryCount;

    private long timeout;

    /**
     * 已取断点offset的次数
     */
    private int retryTime = 0;

    private BaseFileInfo baseFileInfo;

    /**
     * A token is usable when it has a token, a server address, a part size and the file.
     */
    public boolean isValid() {
        // isNotBlank rejects a null, empty or whitespace-only token and address. A part size of 0
        // or less fails the check, and so does a missing file info or a file info whose file is
        // null.
        return StringUtils.isNotBlank(token) && StringUtils.isNotBlank(serverAddress) && maxBodyLength > 0
                && null != baseFileInfo && null != baseFileInfo.file;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public long getMaxBodyLength() {
        return maxBodyLength;
    }

    public void setMaxBodyLength(long maxBodyLength) {
        this.maxBodyLength = maxBodyLength;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public BaseFileInfo getBaseFileInfo() {
        return baseFileInfo;
    }

    public void setBaseFileInfo(BaseFileInfo baseFileInfo) {
        this.baseFileInfo = baseFileInfo;
    }
}
