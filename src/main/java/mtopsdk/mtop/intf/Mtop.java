package mtopsdk.mtop.intf;

import android.content.Context;

import anetwork.channel.http.NetworkSdkSetting;
import anetwork.network.cache.CacheStoreInitializer;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.config.SwitchConfigManager;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.xstate.XState;

/**
 * The library's start and the entry to API calls. The host app sets SDKConfig (app key, ttid, env,
 * the ISign, the gateway's domain) and then calls instance(context).
 */
public class Mtop {

    private static final String TAG = "mtopsdk.Mtop";

    private static final Mtop instance = new Mtop();

    /**
     * The application the SDK was started with; null before the start.
     */
    private volatile Context startedApp;

    private Mtop() {
    }

    /**
     * The first call with a context of an application starts the SDK for it: it fills SDKConfig's
     * context (and the save-file root dir, when not set, with the app's files dir), copies the
     * settings into XState, inits the ISign, the network layer, the API cache store, and the switch and cache
     * settings. Later calls for the same application, or with a null context, only give the instance.
     */
    public static Mtop instance(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            synchronized (instance) {
                if (instance.startedApp != app) {
                    instance.init(app);
                    instance.startedApp = app;
                }
            }
        }
        return instance;
    }

    private void init(Context app) {
        SDKConfig config = SDKConfig.getInstance();
        config.setGlobalContext(app);
        if (config.getGlobalSaveFileRootDir() == null) {
            config.setGlobalSaveFileRootDir(app.getFilesDir().getAbsolutePath());
        }
        XState.setValue("appKey", config.getGlobalAppKey());
        XState.setValue("ttid", config.getGlobalTtid());
        XState.setValue("deviceId", config.getGlobalDeviceId());
        if (config.getGlobalSign() != null) {
            config.getGlobalSign().init(app, 0);
        } else {
            TBSdkLog.e(TAG, "[init] no ISign set in SDKConfig: calls go out unsigned");
        }
        NetworkSdkSetting.init(app);
        CacheStoreInitializer.checkInit(app, config.getGlobalSaveFileRootDir());
        SwitchConfigManager.getInstance().initConfigReceiverAndLoadLocalConfig();
        TBSdkLog.i(TAG, "[init] mtopsdk started, appKey=" + config.getGlobalAppKey() + ", env="
                + config.getGlobalEnvMode() + ", domain=" + config.getGlobalDomain());
    }

    public MtopBuilder build(MtopRequest request, String ttid) {
        return new MtopBuilder(request, ttid);
    }
}
