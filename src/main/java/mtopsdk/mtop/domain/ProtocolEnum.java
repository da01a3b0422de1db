/*
 * Supplies the scheme text that MtopProxy puts directly before the gateway domain when building
 * request URLs.
 */
package mtopsdk.mtop.domain;

/**
 * URL scheme prefixes.
 */
public enum ProtocolEnum {
    HTTP("http://");

    private final String protocol;

    ProtocolEnum(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }
}
