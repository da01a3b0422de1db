package anetwork.channel.http;

import android.content.Context;

import anetwork.channel.cookie.CookieMgr;
import anetwork.channel.util.NetworkSharePerferenceMgr;

/**
 * Starts the network layer: its preferences, the cookie store and the network status.
 */
public class NetworkSdkSetting {

    /**
     * The application context given to init; null before.
     */
    public static Context context;

    /**
     * Starts once per application; later calls with the same application do nothing.
     */
    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app == context) {
            return;
        }
        context = app;
        NetworkSharePerferenceMgr.init(app);
        CookieMgr.onCreate(app);
        NetworkStatusHelper.startListener(app);
    }
}
