// Stand-in for the config center client: holds each app's groups in memory, maps groups to
// broadcast action names, and takes the config server's push through publish().
package com.taobao.wswitch.business;

import android.content.Context;
import android.content.Intent;

import com.taobao.wswitch.model.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigContainer {

    private static final ConfigContainer instance = new ConfigContainer();

    /** "appKey/group" to the group's config. */
    private final Map<String, Config> configs = new ConcurrentHashMap<String, Config>();

    private final Map<String, String> actionNames = new ConcurrentHashMap<String, String>();

    public static ConfigContainer getInstance() {
        return instance;
    }

    /** Gives each group a broadcast action that is sent when the group's data changes. */
    public void addIntentActionNameMapping(String[] groups) {
        for (String group : groups) {
            actionNames.put(group, "wswitch.action.config." + group);
        }
    }

    /** The group's action name; null for a group that was never mapped. */
    public String getIntentActionName(String group) {
        return actionNames.get(group);
    }

    /** The key's value in the app's group, or defaultValue when it has none. */
    public Object getConfig(String appKey, String group, String key, Object defaultValue) {
        Config config = getConfigByGroupName(appKey, group);
        String value = config == null ? null : config.getData().get(key);
        return value != null ? value : defaultValue;
    }

    /** The app's group, or null when nothing was published for it. */
    public Config getConfigByGroupName(String appKey, String group) {
        return configs.get(appKey + "/" + group);
    }

    /**
     * The config server's push: replaces the app's group data and sends the group's broadcast
     * (when the group is mapped) so that the registered receivers run.
     */
    public void publish(Context context, String appKey, String group, Map<String, String> data) {
        configs.put(appKey + "/" + group, new Config(new HashMap<String, String>(data)));
        String actionName = getIntentActionName(group);
        if (actionName != null) {
            context.sendBroadcast(new Intent(actionName));
        }
    }
}
