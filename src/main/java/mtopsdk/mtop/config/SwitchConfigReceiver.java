/*
 * Broadcast receiver that acts only on the intent action ConfigContainer maps to the switch
 * namespace, ignoring null intents and blank actions. It passes the security API list refresh to
 * the SDK thread pool, so onReceive returns without parsing the config itself.
 */
package mtopsdk.mtop.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taobao.wswitch.business.ConfigContainer;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.util.MtopSDKThreadPoolExecutorFactory;

/**
 * Switch配置监听器
 */
public class SwitchConfigReceiver extends BroadcastReceiver {
    private static final String TAG = "mtopsdk.SwitchConfigReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (StringUtils.isBlank(action)) {
            return;
        }
        // The expected action is looked up on every broadcast and compared case-insensitively; if
        // the lookup returns null, equalsIgnoreCase gives false and the broadcast is ignored.
        if (action.equalsIgnoreCase(ConfigContainer.getInstance().getIntentActionName("mtopsdk_android_switch"))) {
            TBSdkLog.i(TAG, "[onReceive]  received  broadcast. actionName=" + action);
            parseSecurityAppkeyApiConfigBroadcast();
        }
    }

    /**
     * 采用异步方式，更新SecurityAppKey的API列表。
     */
    private void parseSecurityAppkeyApiConfigBroadcast() {
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                SwitchConfigManager.getInstance().updataSecurityAppKeyApiList();
            }
        };
        try {
            // If submission fails, the error is logged and the security API set keeps its previous
            // contents.
            MtopSDKThreadPoolExecutorFactory.getDefaulThreadPoolExecutor().submit(updateTask);
            TBSdkLog.d(TAG, "submit parseApiConfigBroadcast task to ThreadPool");
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[parseApiConfigBroadcast]submit parseApiConfigBroadcast task to ThreadPool error ---" + e.toString());
        }
    }

}
