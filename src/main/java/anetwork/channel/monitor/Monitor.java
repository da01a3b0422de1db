/*
 * Holds a static list of INetworkStatusListener and calls each one's onNetworkStatusChanged on the
 * thread that reports the change.
 */
package anetwork.channel.monitor;

import anetwork.channel.http.NetworkStatusHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of network changes; NetworkStatusHelper tells them of each new status.
 */
public class Monitor {

    /**
     * Copy-on-write, so adding or removing during a notification is allowed; that notification
     * goes to the list as it was when it began.
     */
    private static final List<INetworkStatusListener> listeners = new CopyOnWriteArrayList<INetworkStatusListener>();

    public static void addListener(INetworkStatusListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(INetworkStatusListener listener) {
        listeners.remove(listener);
    }

    public static void notifyNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
        for (INetworkStatusListener listener : listeners) {
            listener.onNetworkStatusChanged(status);
        }
    }
}
