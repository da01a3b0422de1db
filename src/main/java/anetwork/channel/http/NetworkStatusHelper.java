/*
 * Keeps the network status, a type name and a proxy flag in static volatile fields that any thread
 * reads through the getters. startListener, called from NetworkSdkSetting.init, registers for
 * connectivity broadcasts and checks once right away; each check recomputes all three and tells
 * Monitor only when the status changed.
 */
package anetwork.channel.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import anetwork.channel.monitor.Monitor;

import mtopsdk.common.util.TBSdkLog;

/**
 * Follows the connectivity broadcasts and tells Monitor's listeners when the status changes.
 */
public class NetworkStatusHelper {

    private static final String TAG = "ANet.NetworkStatusHelper";

    /**
     * NONE: not known yet; NO: no network; then the mobile kinds from slow to fast, and WIFI.
     */
    public enum NetworkStatus {
        NONE, NO, CDMA, GPRS, EDGE, G3, G4, WIFI
    }

    /**
     * Starts as NONE, which a check never yields, so the first check always notifies, even when it
     * finds no network.
     */
    private static volatile NetworkStatus status = NetworkStatus.NONE;
    private static volatile String netType = NetworkStatus.NONE.name();
    private static volatile boolean isProxy = false;

    static void startListener(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                checkNetworkStatus(ctx);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reads the state now rather than waiting for the first broadcast.
        checkNetworkStatus(context);
    }

    static void checkNetworkStatus(Context context) {
        NetworkStatus newStatus = NetworkStatus.NO;
        String newType = NetworkStatus.NO.name();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // Any connected type other than TYPE_MOBILE, such as Ethernet, counts as WIFI; a
                // failing lookup leaves NO.
                newStatus = info.getType() == ConnectivityManager.TYPE_MOBILE ? mobileStatus(info.getSubtype())
                        : NetworkStatus.WIFI;
                // E.g. a mobile LTE network gives MOBILE-LTE; one without a subtype name gives
                // only its type name, such as WIFI.
                newType = TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName()
                        : info.getTypeName() + "-" + info.getSubtypeName();
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[checkNetworkStatus]", e);
        }
        isProxy = !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
        netType = newType;
        // netType and isProxy change on every check, but listeners hear only of a new status, so a
        // move between two LTE networks is silent.
        if (newStatus != status) {
            TBSdkLog.i(TAG, "[checkNetworkStatus] " + status + " -> " + newStatus);
            status = newStatus;
            Monitor.notifyNetworkStatusChanged(newStatus);
        }
    }

    private static NetworkStatus mobileStatus(int subtype) {
        switch (subtype) {
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return NetworkStatus.CDMA;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return NetworkStatus.GPRS;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return NetworkStatus.EDGE;
        case TelephonyManager.NETWORK_TYPE_LTE:
        case TelephonyManager.NETWORK_TYPE_NR:
            return NetworkStatus.G4;
        default:
            // Any subtype not listed above, including unknown ones, counts as G3.
            return NetworkStatus.G3;
        }
    }

    public static NetworkStatus getStatus() {
        return status;
    }

    /**
     * True when the system has an HTTP proxy set.
     */
    public static boolean IsProxy() {
        return isProxy;
    }

    /**
     * The network's type and subtype names, e.g. "MOBILE-LTE" or "WIFI"; "NO" without a network.
     */
    public static String getNetType() {
        return netType;
    }
}
