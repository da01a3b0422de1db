package mtopsdk.mtop.domain;

/**
 * The gateway environment the SDK talks to.
 */
public enum EnvModeEnum {
    ONLINE(0),
    PREPARE(1),
    TEST(2);

    private final int envMode;

    EnvModeEnum(int envMode) {
        this.envMode = envMode;
    }

    public int getEnvMode() {
        return envMode;
    }
}
