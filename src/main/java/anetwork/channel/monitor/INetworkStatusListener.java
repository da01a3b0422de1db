package anetwork.channel.monitor;

import anetwork.channel.http.NetworkStatusHelper;

/**
 * Told by Monitor when the network changes.
 */
public interface INetworkStatusListener {

    void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status);

    void onNetworkQualityChanged();
}
