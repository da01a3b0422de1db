package mtopsdk.common.util;

import com.taobao.wswitch.business.ConfigContainer;

import mtopsdk.mtop.global.SDKConfig;

/**
 * Reads switches from the config center for the global app key.
 */
public class SwitchConfigUtil {

    /**
     * @return the value of key in group, or defaultValue when the config center has none
     */
    public static String getSwitchConfig(String group, String key, String defaultValue) {
        return (String) ConfigContainer.getInstance().getConfig(SDKConfig.getInstance().getGlobalAppKey(), group, key, defaultValue);
    }
}
