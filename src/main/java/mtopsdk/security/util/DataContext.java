package mtopsdk.security.util;

/**
 * An app key and its secret (Base64 as SignImpl keeps it) registered under an index.
 */
public class DataContext {

    private final int index;

    private final String appKey;

    private final String appSecret;

    public DataContext(int index, String appKey, String appSecret) {
        this.index = index;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public int getIndex() {
        return index;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Leaves the secret out, since the result is logged.
     */
    @Override
    public String toString() {
        return "DataContext [index=" + index + ", appKey=" + appKey + "]";
    }
}
