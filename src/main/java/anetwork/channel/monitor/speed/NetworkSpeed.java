package anetwork.channel.monitor.speed;

/**
 * The network's speed as SpeedModel rates it; the code is what it saves and reports.
 */
public enum NetworkSpeed {
    Slow(1), Fast(5);

    private final int code;

    NetworkSpeed(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The speed with that code; Fast for a code it does not know.
     */
    public static NetworkSpeed valueOfCode(int code) {
        return code == Slow.code ? Slow : Fast;
    }
}
