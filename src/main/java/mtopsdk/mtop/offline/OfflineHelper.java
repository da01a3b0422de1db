package mtopsdk.mtop.offline;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.http.NetworkStatusHelper.NetworkStatus;

/**
 * Network status checks of the offline queue.
 */
class OfflineHelper {

    /**
     * NONE (not known yet) and NO (no connection) count as offline.
     */
    private static boolean isOffline(NetworkStatus status) {
        return status == NetworkStatus.NONE || status == NetworkStatus.NO;
    }

    public static boolean isNetworkOffline() {
        return isOffline(NetworkStatusHelper.getStatus());
    }

    /**
     * True when the status goes from offline to connected.
     */
    public static boolean isNetworkRecover(NetworkStatus oldStatus, NetworkStatus newStatus) {
        return isOffline(oldStatus) && !isOffline(newStatus);
    }
}
