/*
 * Answers feature-switch queries for the SDK by combining remote values from the
 * "mtopsdk_android_switch" group of SwitchConfigUtil with local flags held in static fields. Each
 * query reads the remote value anew on every call. The SPDY switch needs both the remote and the
 * local value to be on; the unit and property switches are on if either is on; the cache switch
 * uses the remote value alone. SSL over SPDY is decided per call, first by a per-API ApiConfig
 * from a shared Hashtable and otherwise by a random percentage draw. Since all state is static,
 * the setters on the single instance affect every caller.
 */
package mtopsdk.mtop.global;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.SwitchConfigUtil;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.config.ApiConfig;
import mtopsdk.mtop.config.ApiConfigConstants;
import mtopsdk.mtop.domain.EnvModeEnum;

/**
 * Global Switch Configuration
 *
 */
public class SwitchConfig {

    private static final String TAG = "mtopsdk.SwitchConfig";
    private static final SwitchConfig config = new SwitchConfig();

    /**
     * private constructor
     */
    private SwitchConfig() {
    }

    public static SwitchConfig getInstance() {
        return config;
    }

    private static boolean spdySwitchOpen = true;
    /**
     * Public and set by no method here; both isSpdyUseSsl overloads check it first, so false
     * disables SSL over SPDY whatever the remote percentage or per-API setting.
     */
    public static boolean spdySslSwitchOpen = true;

    /**
     * Starts at 1024 and is overwritten whenever a parsable remote value is read, so the last good
     * remote value stays in use after the remote value turns blank or invalid.
     */
    private static int gzipThresholdSwitch = 1024; // default gzipThreshold
    private static boolean unitSwitchOpen = false;
    private static boolean mtopsdkPropertySwitchOpen = false;

    /**
     * Entries are stored lowercased and isSecurityAppKeyApi matches with contains without
     * lowercasing its argument, so only lowercase keys can match.
     */
    private static Set<String> securityApiSets = new HashSet<String>(); // set of apiKeys that need the securityAppKey
    /**
     * Filled only through setApiConfig and read by getApiConfigByApiKey and isSpdyUseSsl(String);
     * Hashtable synchronizes each get and put.
     */
    private static Hashtable<String /* apiKey */, ApiConfig> apiConfigMap = new Hashtable<String, ApiConfig>();

    static {
        securityApiSets.add("mtop.wlp.award.doAwardCustom$1.0".toLowerCase());
        securityApiSets.add("mtop.taobao.aplatform.new.securySet$1.0".toLowerCase());
        securityApiSets.add("mtop.taobao.ferrari.game.solitaire$1.0".toLowerCase());
        securityApiSets.add("mtop.taobao.ferrari.game.chest$1.0".toLowerCase());
    }


    public boolean isGlobalSpdySwitchOpen() {
        // Missing remote value defaults to "true"; the check below is case-sensitive, so only
        // exactly "true" counts as on.
        String spdySwitchConfig = SwitchConfigUtil.getSwitchConfig("mtopsdk_android_switch", "enableSpdy", "true");
        TBSdkLog.d(TAG, "remote spdySwitchConfig=" + spdySwitchConfig);
        boolean spdyOpen = false;
        if ("true".equals(spdySwitchConfig)) {
            spdyOpen = true;
        }
        // Either side can switch SPDY off: remote "false" wins over a local true, and a local
        // false wins over remote "true".
        if (spdySwitchOpen && spdyOpen) {
            return true;
        }
        return false;
    }

    public SwitchConfig setGlobalSpdySwitchOpen(boolean spdySwitchOpen) {
        SwitchConfig.spdySwitchOpen = spdySwitchOpen;
        TBSdkLog.d(TAG, "set local spdySwitchOpen=" + spdySwitchOpen);
        return this;
    }

    public int getGlobalGzipThresholdSwitch() {
        String gzipThresholdSwitchConfig = SwitchConfigUtil.getSwitchConfig("mtopsdk_android_switch", "gzipThresHold", null);
        if (StringUtils.isNotBlank(gzipThresholdSwitchConfig)) {
            try {
                // For example "2048" sets the threshold to 2048; "abc" is logged and the previous
                // value is returned unchanged.
                gzipThresholdSwitch = Integer.parseInt(gzipThresholdSwitchConfig);
            } catch (Exception e) {
                TBSdkLog.e(TAG, "parse gzipThresholdSwitchConfig error," + "gzipThresholdSwitchConfig=" + gzipThresholdSwitchConfig);
            }
        }
        TBSdkLog.d(TAG, "gzipThresholdSwitch=" + gzipThresholdSwitch);
        return gzipThresholdSwitch;
    }

    /**
     * Get percentage for using SSL based on SPDY
     */
    public int getPercentSpdySsl() {
        // percent variable indicates the probability of using https. 5 indicates 5% probability
        String percentSpdySsl = SwitchConfigUtil.getSwitchConfig("mtopsdk_android_switch", "percentSpdySsl", "5");
        TBSdkLog.d(TAG, "percentSpdySsl=" + percentSpdySsl);
        int percent = 5;
        // A blank remote value keeps the default of 5.
        if (StringUtils.isNotBlank(percentSpdySsl)) {
            percent = StringUtils.parserInt(percentSpdySsl);
        }
        return percent;
    }

    /**
     * Whether to use SPDY to perform SSL based on percentage
     */
    public boolean isSpdyUseSsl() {
        int percent = getPercentSpdySsl();
        // random lies in [0, 100), so percent 5 gives true on roughly 5 of every 100 calls, 0
        // never does, and 100 always does.
        double random = Math.random() * 100;
        TBSdkLog.d(TAG, "percent=" + percent + ";random=" + random);
        if (spdySslSwitchOpen && random < percent) {
            return true;
        }
        return false;
    }


    /**
     * Whether the SPDY-based SSL should be used. The parameters of the apiKey are taken into account.
     */
    public boolean isSpdyUseSsl(String apiKey) {
        // A blank apiKey or a closed global flag returns false without consulting the config or
        // drawing.
        if (spdySslSwitchOpen && !StringUtils.isBlank(apiKey)) {
            ApiConfig apiConfig = getInstance().getApiConfigByApiKey(apiKey);
            // The per-API setting is used only when the config has a non-blank configVersion;
            // "true" or "false" in any case decides outright, and any other value falls through to
            // the percentage draw.
            if (null != apiConfig && StringUtils.isNotBlank(apiConfig.configVersion)) {
                String sslSwitch = apiConfig.getConfigItem(ApiConfigConstants.SSL);
                if ("true".equalsIgnoreCase(sslSwitch)) {
                    if (TBSdkLog.isPrintLog()) {
                        TBSdkLog.d(TAG, "[isSpdyUseSsl]apiKey=" + apiKey + "," + "sslSwitch=ture");
                    }
                    return true;
                } else if ("false".equalsIgnoreCase(sslSwitch)) { // the API is set to disable TLS access
                    if (TBSdkLog.isPrintLog()) {
                        TBSdkLog.d(TAG, "[isSpdyUseSsl]apiKey=" + apiKey + "," + "sslSwitch=false");
                    }
                    return false;
                }
            }
            // Same draw as the no-argument overload, so an API without a decisive SSL item gets
            // the global percentage, e.g. 5%.
            int percent = getPercentSpdySsl();
            double random = Math.random() * 100;
            if (random < percent) {
                if (TBSdkLog.isPrintLog()) {
                    TBSdkLog.d(TAG, "[isSpdyUseSsl]apiKey=" + apiKey + ";percent=" + percent + ";random=" + random);
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Is the unit switch turned on
     */
    public boolean isGlobalUnitSwitchOpen() {
        String unitSwitchConfig = SwitchConfigUtil.getSwitchConfig("mtopsdk_android_switch", "enableUnit", "false");
        TBSdkLog.d(TAG, "remote unitSwitchConfig=" + unitSwitchConfig);
        // A remote "true" (any case) wins; otherwise the local flag decides, so locally the switch
        // can only be turned on, not forced off.
        if ("true".equalsIgnoreCase(unitSwitchConfig)) {
            return true;
        }
        return unitSwitchOpen;
    }

    /**
     * Is the cache switch turned on
     */
    public boolean isGlobalCacheSwitchOpen() {
        String cacheSwitchConfig = SwitchConfigUtil.getSwitchConfig("mtopsdk_android_switch", "enableCache", "true");
        TBSdkLog.d(TAG, "remote cacheSwitchConfig=" + cacheSwitchConfig);
        // There is no local flag for caching; only a remote value other than "true" (ignoring
        // case) turns it off, and the default is on.
        if ("true".equalsIgnoreCase(cacheSwitchConfig)) {
            return true;
        }
        return false;
    }


    public SwitchConfig setGlobalUnitSwitchOpen(boolean unitSwitchOpen) {
        SwitchConfig.unitSwitchOpen = unitSwitchOpen;
        TBSdkLog.d(TAG, "set local unitSwitchOpen=" + unitSwitchOpen);
        return this;
    }

    /**
     * Whether the Mtopsdk property switch is turned on, either remotely or locally
     */
    public boolean isMtopsdkPropertySwitchOpen() {
        String mtopsdkPropertySwitchConfig = SwitchConfigUtil.getSwitchConfig("mtopsdk_android_switch", "enableProperty", "false");
        TBSdkLog.d(TAG, "remote mtopsdkPropertySwitchConfig=" + mtopsdkPropertySwitchConfig);
        // A remote "true" turns the switch on; otherwise the local flag set by
        // setMtopsdkPropertySwitchOpen decides.
        if ("true".equalsIgnoreCase(mtopsdkPropertySwitchConfig)) {
            return true;
        }
        return mtopsdkPropertySwitchOpen;
    }

    /**
     * Set property switch
     */
    public SwitchConfig setMtopsdkPropertySwitchOpen(boolean mtopsdkPropertySwitchOpen) {
        SwitchConfig.mtopsdkPropertySwitchOpen = mtopsdkPropertySwitchOpen;
        TBSdkLog.d(TAG, "set local mtopsdkPropertySwitchOpen=" + mtopsdkPropertySwitchOpen);
        return this;
    }

    /**
     * Returns the shared static set itself, so changes made by a caller alter what
     * isSecurityAppKeyApi accepts.
     */
    public Set<String> getSecurityApiSets() {
        return securityApiSets;
    }

    /**
     * Is it using security appKey environment
     * This mode only applies in ONLINE and PREPARE environments.
     */
    public boolean isSecurityAppKeyApi(String apiKey) {
        // Needs both a non-blank apiKey and a non-blank global security appKey from SDKConfig
        // before the environment is checked.
        if (StringUtils.isNotBlank(apiKey) && StringUtils.isNotBlank(SDKConfig.getInstance().getGlobalSecurityAppKey())) {
            int env = SDKConfig.getInstance().getGlobalEnvMode().getEnvMode();
            // Any environment other than ONLINE and PREPARE returns false even for listed keys.
            if (EnvModeEnum.ONLINE.getEnvMode() == env || EnvModeEnum.PREPARE.getEnvMode() == env) {
                if (securityApiSets.contains(apiKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Obtaining the apiKey configuration information
     */
    public ApiConfig getApiConfigByApiKey(String apiKey) {
        // Blank keys return null, the same result as a key with no stored config.
        if (StringUtils.isBlank(apiKey)) {
            return null;
        }
        return apiConfigMap.get(apiKey);
    }

    /**
     * set the specified apiKey api configuration
     */
    public void setApiConfig(String apiKey, ApiConfig apiConfig) {
        // Blank keys and null configs are ignored silently; a repeated key replaces the earlier
        // config.
        if (StringUtils.isBlank(apiKey) || null == apiConfig) {
            return;
        }
        apiConfigMap.put(apiKey, apiConfig);
    }

}
