/*
 * Each call forwards one stage of a request to a ParcelableNetworkListener through a remote
 * interface, along with the stored context. A remote failure is caught and logged, so it never
 * propagates into the sender's flow. With a null listener, every method does nothing, and
 * onDegrade returns false.
 */
package anetwork.channel.statist;

import android.os.RemoteException;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;

import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

/**
 * Hands a SPDY request's events on to the caller's listener (which may be null) with the caller's
 * context object. A degrade is offered only to a listener whose state has the DEGRADE bit.
 */
public class Repeater {
    private static final String TAG = "ANet.Repeater";
    private final ParcelableNetworkListener listener;
    private final ParcelableObject context;

    public Repeater(ParcelableNetworkListener listener, ParcelableObject context) {
        this.listener = listener;
        this.context = context;
    }

    public void onResponseCode(int code, Map<String, List<String>> headers) {
        if (listener != null) {
            try {
                // ParcelableHeader packs the status code together with the header map, so the
                // listener gets both in one parcelable object.
                listener.onResponseCode(code, new ParcelableHeader(code, headers), context);
            } catch (RemoteException e) {
                // The RemoteException is only logged, so the request goes on even if the
                // listener's process cannot be reached.
                TBSdkLog.e(TAG, "[onResponseCode]", e);
            }
        }
    }

    public void onDataReceiveSize(int index, int size, int total, byte[] data) {
        if (listener != null) {
            try {
                // Each chunk becomes one DefaultProgressEvent carrying its index, its size, the
                // total and the bytes themselves.
                listener.onDataReceived(new DefaultProgressEvent(index, size, total, data), context);
            } catch (RemoteException e) {
                TBSdkLog.e(TAG, "[onDataReceiveSize]", e);
            }
        }
    }

    public void onFinish(DefaultFinishEvent event) {
        if (listener != null) {
            try {
                listener.onFinished(event, context);
            } catch (RemoteException e) {
                TBSdkLog.e(TAG, "[onFinish]", e);
            }
        }
    }

    /**
     * @return true when the listener took the request over
     */
    public boolean onDegrade(int errorCode, String domain, String ip, int port) {
        try {
            // The state is treated as a bit set: only the DEGRADE bit is tested, and the other
            // bits do not matter.
            if (listener != null && (listener.getListenerState() & ParcelableNetworkListener.DEGRADE) != 0) {
                return listener.onDegrade(errorCode, domain, ip, port);
            }
        } catch (RemoteException e) {
            TBSdkLog.e(TAG, "[onDegrade]", e);
        }
        // False when there is no listener, when the DEGRADE bit is clear, or when the remote call
        // threw; the caller then handles the error itself.
        return false;
    }
}
