/*
 * Adapts the Network interface onto a RemoteNetwork sender chosen once at construction. Each send
 * wraps the Request and the caller's context object into a ParcelableRequest. Async sends also
 * wrap the caller's NetworkCallBack in a ListenerAdapter, which routes each sender callback to
 * whichever listener interfaces that object implements. Exceptions thrown by the sender are caught
 * and logged, and syncSend turns a missing response into a NetworkResponse with status -10.
 */
package anetwork.channel.aidl.adapter;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.NetworkCallBack;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.degrade.DegradableNetworkDegate;
import anetwork.channel.http.HttpNetworkDelegate;
import anetwork.channel.http.NetworkSdkSetting;

import mtopsdk.common.util.TBSdkLog;

/**
 * A Network over a sender: type 2 sends through DegradableNetworkDegate (SPDY, falling back to
 * HTTP), any other type through HttpNetworkDelegate.
 */
public class NetworkProxy implements Network {

    private static final String TAG = "ANet.NetworkProxy";

    /**
     * The status of a sync send that gave no response: none came in time.
     */
    private static final int NO_RESPONSE = -10;

    private final RemoteNetwork delegate;

    public NetworkProxy(Context context, int type) {
        NetworkSdkSetting.init(context);
        // Any type other than 2, for example 0 or 1, gets the HTTP sender.
        delegate = type == 2 ? new DegradableNetworkDegate(context) : new HttpNetworkDelegate(context);
    }

    @Override
    public Response syncSend(Request request, Object context) {
        // Stays null when the sender throws; the return below then substitutes NO_RESPONSE.
        NetworkResponse response = null;
        try {
            response = delegate.syncSend(new ParcelableRequest(request, context));
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[syncSend] url=" + request.getURL(), e);
        }
        // A null from the sender, such as a timed-out future, and a caught exception both end here
        // as status -10, which keeps the non-null promise of Network.syncSend.
        return response != null ? response : new NetworkResponse(NO_RESPONSE);
    }

    @Override
    public void asyncSend(Request request, Object context, NetworkCallBack listener) {
        try {
            // A null listener is wrapped too; every instanceof check then fails, so events are
            // dropped and onResponseCode answers false.
            delegate.asyncSend(new ParcelableRequest(request, context), new ListenerAdapter(listener));
        } catch (Throwable e) {
            // Only logged: nothing here notifies the caller's listener that the send failed.
            TBSdkLog.e(TAG, "[asyncSend] url=" + request.getURL(), e);
        }
    }

    /**
     * Hands a sender's callbacks to the NetworkCallBack listeners the caller's object implements.
     * It takes no degrade (state 0).
     */
    private static class ListenerAdapter extends ParcelableNetworkListener.Stub {

        private final NetworkCallBack listener;

        ListenerAdapter(NetworkCallBack listener) {
            this.listener = listener;
        }

        /**
         * The sender may pass a null wrapper; the listener then receives a null context instead of
         * hitting a NullPointerException.
         */
        private static Object unwrap(ParcelableObject context) {
            return context == null ? null : context.getObj();
        }

        @Override
        public void onDataReceived(DefaultProgressEvent event, ParcelableObject context) {
            // Each callback is forwarded only when the caller's object implements the matching
            // listener interface; otherwise it is silently ignored.
            if (listener instanceof NetworkCallBack.ProgressListener) {
                ((NetworkCallBack.ProgressListener) listener).onDataReceived(event, unwrap(context));
            }
        }

        @Override
        public void onFinished(DefaultFinishEvent event, ParcelableObject context) {
            if (listener instanceof NetworkCallBack.FinishListener) {
                ((NetworkCallBack.FinishListener) listener).onFinished(event, unwrap(context));
            }
        }

        @Override
        public boolean onResponseCode(int code, ParcelableHeader header, ParcelableObject context) {
            // header is dereferenced without a null check, so a sender must pass a non-null
            // ParcelableHeader here.
            if (listener instanceof NetworkCallBack.ResponseCodeListener) {
                return ((NetworkCallBack.ResponseCodeListener) listener).onResponseCode(code,
                        header.getHeader(), unwrap(context));
            }
            // The answer when the caller's object is not a ResponseCodeListener.
            return false;
        }

        @Override
        public boolean onDegrade(int errorCode, String domain, String ip, int port) {
            // Always declines; since getListenerState returns 0, without the DEGRADE bit, a sender
            // is not meant to ask.
            return false;
        }

        @Override
        public byte getListenerState() {
            return 0;
        }
    }
}
