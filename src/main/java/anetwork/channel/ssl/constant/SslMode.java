package anetwork.channel.ssl.constant;

/**
 * How a request is encrypted: not at all, or SSL with 0-RTT.
 */
public enum SslMode {
    SSL_NOT_ENCRYPT(0), SSL_0_RTT(1);

    private final int value;

    SslMode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
