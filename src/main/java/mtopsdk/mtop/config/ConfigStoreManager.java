/*
 * Stores and reads string config items in Android SharedPreferences through one shared instance,
 * with a private preferences file per store name. Every item is stored under prefix + key, so
 * saving with the four-argument form and reading with an empty prefix reach the same entry. Each
 * method checks the Context first; when it is null it only logs, and the reads return null.
 */
package mtopsdk.mtop.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * Keeps config items in SharedPreferences, one preferences file per store name.
 */
public class ConfigStoreManager {
    private static final String TAG = "mtopsdk.ConfigStoreManager";

    private static final ConfigStoreManager instance = new ConfigStoreManager();

    private ConfigStoreManager() {
    }

    public static ConfigStoreManager getInstance() {
        return instance;
    }

    public void saveConfigItem(Context context, String storeName, String key, String value) {
        saveConfigItem(context, storeName, "", key, value);
    }

    /**
     * Stores value under prefix + key.
     */
    public void saveConfigItem(Context context, String storeName, String prefix, String key, String value) {
        if (context == null) {
            TBSdkLog.e(TAG, "[saveConfigItem] Context is null");
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later getConfigItem in the same process sees the value straight away.
        context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit().putString(prefix + key, value).apply();
    }

    public String getConfigItem(Context context, String storeName, String prefix, String key) {
        if (context == null) {
            TBSdkLog.e(TAG, "[getConfigItem] Context is null");
            return null;
        }
        return context.getSharedPreferences(storeName, Context.MODE_PRIVATE).getString(prefix + key, null);
    }

    /**
     * @return every item of the store by its stored key, or null without a context
     */
    public Map<String, String> getAllConfigItems(Context context, String storeName) {
        if (context == null) {
            TBSdkLog.e(TAG, "[getAllConfigItems] Context is null");
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        Map<String, String> items = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            // String.valueOf turns items stored with other types, such as booleans or ints, into
            // their text form.
            items.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return items;
    }
}
