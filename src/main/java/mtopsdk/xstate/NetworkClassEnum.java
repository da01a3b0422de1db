package mtopsdk.xstate;

/**
 * The network classes that the gateway is told about (clientNetType).
 */
public enum NetworkClassEnum {
    NET_WIFI("wifi"),
    NET_2G("2g"),
    NET_3G("3g"),
    NET_4G("4g"),
    NET_UNKNOWN("unknown");

    private final String netClass;

    NetworkClassEnum(String netClass) {
        this.netClass = netClass;
    }

    public String getNetClass() {
        return netClass;
    }
}
