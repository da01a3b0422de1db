package anetwork.channel.ssl.constant;

/**
 * The result of checking a certificate that the server sent.
 */
public enum CheckCert {
    USEABLE(0), NOT_USEABLE(-1);

    private final int value;

    CheckCert(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
