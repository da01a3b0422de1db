/*
 * Serializable holder for one API's configuration: the API name and version, a config version
 * string and a map of string config items. SwitchConfigManager stores these in memory keyed by
 * name plus version and persists them as JSON.
 */
package mtopsdk.mtop.config;

import java.io.Serializable;
import java.util.Map;

import mtopsdk.common.util.StringUtils;

public class ApiConfig implements Serializable {
    private static final long serialVersionUID = -1470374845723085222L;

    public String configVersion;
    public String apiName;
    public String apiVersion;
    public Map<String, String> configItems;

    public ApiConfig(String apiName, String apiVersion){
        this.apiName    = apiName;
        this.apiVersion = apiVersion;
    }

    public ApiConfig(){

    }

    /**
     * Returns null when no item map has been set or the key is blank, so callers need not check
     * configItems themselves; otherwise it returns whatever the map holds for the key.
     */
    public String getConfigItem(String configItemKey){
        if(null == configItems || StringUtils.isBlank(configItemKey)){
            return null;
        }
        return  configItems.get(configItemKey);
    }

    @Override
    public String toString() {
        return "ApiConfig [configVersion=" + configVersion + ", apiName="
                + apiName + ", apiVersion=" + apiVersion + ", configItems="
                + configItems + "]";
    }


}
