/*
 * asyncSend builds one SpdyCallback per request, starts and sends it, then returns its SpdyFuture;
 * syncSend is that same call followed by a bounded wait on the future. Sessions live in a map
 * guarded by locking on the map itself. Each SessionHolder fans session events out to the
 * callbacks registered on it until their stream closes or the session fails. The Repeater built
 * for each request also completes the future with the collected headers and body. Only one
 * persistent link is current at a time, and a replaced link's messages are dropped.
 */
package anetwork.channel.anet;

import android.content.Context;
import android.os.RemoteException;

import anetwork.channel.IBodyHandler;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.aidl.ssl.ParcelableSslCallback;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.HttpNetworkDelegate;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.ssl.SslCertcbImpl;
import anetwork.channel.ssl.constant.SslMode;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SessionCb;
import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStatusCode;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;
import org.android.spdy.SuperviseData;
import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The SPDY sender. Requests to one host share a session (one for SPDY, one for SPDY-SSL when the
 * request's SSL callback asks for SSL_0_RTT); each request is driven by its own ACallback, which
 * gets the session's callbacks as ASessionCallbackParam. Also holds the persistent link: a stream
 * that stays open and carries pushed messages, one line of JSON {"serviceId","data"} each.
 */
public class ANetworkDelegate extends RemoteNetwork.Stub {
    private static final String TAG = "ANet.ANetworkDelegate";
    /** how long syncSend waits: past the request's own 20 s timeout */
    private static final long SYNC_WAIT_MS = 25000;

    /** host:port(:ssl) → its open session */
    private final Map<String, SessionHolder> sessions = new HashMap<String, SessionHolder>();
    /** serviceId → its persistent link listener */
    private final Map<String, ParcelableMsgListener> msgListeners = new HashMap<String, ParcelableMsgListener>();
    /**
     * Replaced by initPersistentRequest; an older link compares itself with this field before
     * delivering any message.
     */
    private volatile PersistentLink persistentLink;

    public ANetworkDelegate(Context context) {
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) throws RemoteException {
        // No caller listener is passed, so the result reaches the caller only through the future,
        // and get returns after at most SYNC_WAIT_MS.
        return asyncSend(request, null).get(SYNC_WAIT_MS);
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) {
        // The constructor builds the config, statistics and forwarding Repeater but does not touch
        // the network.
        SpdyCallback callback = new SpdyCallback(request, listener);
        // start runs before every send; retry repeats the same pair.
        callback.start();
        // send catches its own exceptions and ends the request through doFinish with status -11,
        // so the future is returned either way.
        callback.send();
        return callback.future;
    }

    /**
     * Opens the persistent link to the request's URL (replacing one opened before) and, with a heart
     * interval, pings its session at that interval.
     */
    @Override
    public void initPersistentRequest(ParcelableRequest request) {
        // The heartbeat Task is created here but only scheduled below, after the stream has been
        // submitted.
        PersistentLink link = new PersistentLink(request.getHeartInterval());
        synchronized (this) {
            // The old link's heartbeat stops, but its stream is not closed here; its messages are
            // dropped once persistentLink no longer points to it.
            if (persistentLink != null) {
                persistentLink.heartbeat.cancel();
            }
            persistentLink = link;
        }
        RequestConfig config = new RequestConfig(request);
        // The null SSL callback means the link always uses a plain session keyed by host:port,
        // shared with ordinary plain requests to the same host.
        link.session = openSession(config.getHostIp(), config.getIntPort(), null, link);
        // link is the stream callback, so its chunks reach spdyDataChunkRecvCB. The GET carries
        // only the request headers, with no body and no params.
        link.session.submitRequest("GET", request.getURL(), headers(request), null, link);
        // A non-positive interval skips the heartbeat entirely.
        if (request.getHeartInterval() > 0) {
            DelayTaskMgr.sendTaskDelayed(link.heartbeat, request.getHeartInterval());
        }
    }

    @Override
    public void registerPersistentLinkListener(ParcelableMsgListener listener, String serviceId) {
        synchronized (msgListeners) {
            // One listener per serviceId: registering a second one for the same id replaces the
            // first.
            msgListeners.put(serviceId, listener);
        }
    }

    @Override
    public void unRegisterPersistentLinkListener(ParcelableMsgListener listener) {
        synchronized (msgListeners) {
            // Removes every entry whose value is this exact object, matched by identity, so a
            // listener registered under several serviceIds leaves all of them.
            Iterator<ParcelableMsgListener> it = msgListeners.values().iterator();
            while (it.hasNext()) {
                if (it.next() == listener) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The open session for host:port (a new one if there is none) with the callback registered for
     * its session callbacks. A SPDY-SSL session gets the request's SSL callback.
     */
    private SpdySession openSession(String ip, int port, ParcelableSslCallback sslCallback, ISessionCallback callback) {
        // For example, host h and port 443 with an SSL callback give the key "h:443:ssl", so SSL
        // and plain sessions to one host are kept apart.
        String key = ip + ":" + port + (sslCallback != null ? ":ssl" : "");
        synchronized (sessions) {
            SessionHolder holder = sessions.get(key);
            // Only the first caller for a key creates the session and its certificate callback;
            // later callers reuse it even if they bring a different SSL callback object.
            if (holder == null) {
                holder = new SessionHolder(key);
                holder.session = new SpdySession(ip, port, holder,
                        sslCallback != null ? new SslCertcbImpl(sslCallback, (ICertificationValidate) callback) : null);
                sessions.put(key, holder);
            }
            // The list allows duplicates: a callback registered twice, for example by a retried
            // send, gets each event twice until it is removed twice.
            holder.callbacks.add(callback);
            return holder.session;
        }
    }

    /**
     * Scans every holder because only the session object is known. remove drops one registration,
     * and nothing happens if a failure already removed the holder from the map.
     */
    private void leaveSession(SpdySession session, ISessionCallback callback) {
        synchronized (sessions) {
            for (SessionHolder holder : sessions.values()) {
                if (holder.session == session) {
                    holder.callbacks.remove(callback);
                }
            }
        }
    }

    /**
     * For repeated header names the last value wins; a null header list gives an empty map.
     */
    private static Map<String, String> headers(ParcelableRequest request) {
        Map<String, String> headers = new HashMap<String, String>();
        if (request.getHeaders() != null) {
            for (Header header : request.getHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
        }
        return headers;
    }

    /**
     * A session's callbacks, handed to every request registered on it. A failed session is
     * forgotten, so that the next request opens a new one.
     */
    private class SessionHolder implements SessionCb {
        /**
         * Lets a failing holder remove only itself, and not a newer session stored under the same
         * key.
         */
        final String key;
        /**
         * Guarded by the sessions lock, not by this holder.
         */
        final List<ISessionCallback> callbacks = new ArrayList<ISessionCallback>();
        SpdySession session;

        SessionHolder(String key) {
            this.key = key;
        }

        @Override
        public void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data) {
            // Connect and ping events keep the registrations; only a failure, sent with last set
            // to true, clears them.
            ASessionCallbackParam param = new ASessionCallbackParam(ASessionCallbackParam.MethodID.SPDYSESSIONCONNECTCB, session, null);
            param.data = data;
            dispatch(param, false);
        }

        @Override
        public void spdySessionFailedError(SpdySession session, int error, Object sessionUserData) {
            TBSdkLog.e(TAG, "[spdySessionFailedError] " + key + " error=" + error);
            synchronized (sessions) {
                // The identity check keeps a late failure of an old session from evicting a newer
                // session already stored under this key.
                if (sessions.get(key) == this) {
                    sessions.remove(key);
                }
            }
            ASessionCallbackParam param = new ASessionCallbackParam(ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR, session, sessionUserData);
            param.error = error;
            // The holder is removed before dispatch, so any send started from within these
            // callbacks opens a fresh session instead of the failed one.
            dispatch(param, true);
        }

        @Override
        public void spdyPingRecvCallback(SpdySession session, long unique_id, Object sessionUserData) {
            ASessionCallbackParam param = new ASessionCallbackParam(ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK, session, sessionUserData);
            param.unique_id = unique_id;
            dispatch(param, false);
        }

        private void dispatch(ASessionCallbackParam param, boolean last) {
            List<ISessionCallback> targets;
            synchronized (sessions) {
                // Callbacks run on a copy taken under the lock and after the lock is released, so
                // they can register or leave without ConcurrentModificationException.
                targets = new ArrayList<ISessionCallback>(callbacks);
                if (last) {
                    // The snapshot and the clear happen in one locked block, so no callback can
                    // register in between and be dropped without being notified.
                    callbacks.clear();
                }
            }
            for (ISessionCallback callback : targets) {
                callback.onSessionCallback(param);
            }
        }
    }

    /**
     * Drives one request: sends it on a session, collects the response for the future, and sends
     * it again on a new session when ACallback asks for a retry.
     */
    private class SpdyCallback extends ACallback {
        final ParcelableRequest request;
        final SpdyFuture future = new SpdyFuture(this);
        /**
         * Stays null if the stream ends before any headers arrive, so the response's header map
         * can be null.
         */
        private Map<String, List<String>> responseHeaders;
        /**
         * Collects every chunk of the current attempt; retry resets it so a retried send does not
         * append to a partial body.
         */
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        SpdyCallback(ParcelableRequest request, ParcelableNetworkListener listener) {
            this.request = request;
            this.mConfig = new RequestConfig(request);
            this.mStatistcs = new Statistics();
            this.mForward = new Repeater(listener, request.getContext()) {
                @Override
                public void onFinish(DefaultFinishEvent event) {
                    // Everything Repeater.onFinish does happens before future.set, so a syncSend
                    // waiter wakes only afterwards.
                    super.onFinish(event);
                    NetworkResponse response = new NetworkResponse(event.getHttpCode());
                    response.setConnHeadFields(responseHeaders);
                    // toByteArray returns a copy, so a later reset of body does not change this
                    // response.
                    response.setBytedata(body.toByteArray());
                    response.setStatisticData(event.getStatisticData());
                    future.set(response);
                }

                @Override
                public boolean onDegrade(int errorCode, String domain, String ip, int port) {
                    // The future is completed with null only when the degrade is reported as
                    // taken.
                    boolean taken = super.onDegrade(errorCode, domain, ip, port);
                    if (taken) {
                        // the degraded send owns the result: the waiters on this future go on to it
                        future.set(null);
                    }
                    return taken;
                }
            };
        }

        void send() {
            // Reset on every attempt, retries included.
            startReqTime = System.currentTimeMillis();
            ParcelableSslCallback sslCallback = request.getParcelableSslCallback();
            try {
                // Only SSL_0_RTT keeps the SSL callback; any other mode goes on a plain session. A
                // RemoteException from getSslMode ends in the catch with -11.
                if (sslCallback != null && sslCallback.getSslMode() != SslMode.SSL_0_RTT.intValue()) {
                    sslCallback = null;
                }
                String method = request.getMethod();
                // A null query skips both branches below.
                String query = HttpNetworkDelegate.encodeParams(request.getParams(), request.getCharset());
                IBodyHandler bodyHandler = request.getBodyHandler();
                URL url = request.getURL();
                byte[] content = null;
                Map<String, String> headers = headers(request);
                // A POST without a body handler sends the encoded params as a form body; any other
                // method, or a POST with a handler, appends them to the URL.
                if (query != null && "POST".equalsIgnoreCase(method) && bodyHandler == null) {
                    content = query.getBytes(request.getCharset());
                    // The key check is case-sensitive, so a caller's "content-type" header does
                    // not stop this default from being added beside it.
                    if (!headers.containsKey("Content-Type")) {
                        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=" + request.getCharset());
                    }
                } else if (query != null) {
                    // A URL that already has a query gets "&" plus the params; otherwise "?" is
                    // used.
                    url = new URL(url + (url.getQuery() == null ? "?" : "&") + query);
                }
                // The handler's bytes replace any content, so with a body handler the params only
                // go into the URL.
                if (bodyHandler != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    while (!bodyHandler.isCompleted()) {
                        // Assumes read returns a non-negative count. For example, a 5000-byte body
                        // takes reads of 2048, 2048 and 904. Because isCompleted rewinds the body
                        // when it returns true, a retry reads it again from the start.
                        out.write(buffer, 0, bodyHandler.read(buffer));
                    }
                    content = out.toByteArray();
                }
                // mSession and mStreamId are set together under mSessionLock, so code holding that
                // lock sees a session and its stream id as a pair.
                synchronized (mSessionLock) {
                    // This callback is registered on the session before the stream is submitted,
                    // so session events for it are not missed.
                    setSession(openSession(mConfig.getHostIp(), mConfig.getIntPort(), sslCallback, this));
                    mStreamId = mSession.submitRequest(method, url, headers, content, this);
                }
            } catch (Exception e) {
                TBSdkLog.e(TAG, "[send] failed, url=" + request.getURL(), e);
                // Marks a send that failed before or during submission, for example a malformed
                // URL, an unsupported charset or a negative read count.
                statusCode = -11;
                doFinish();
            }
        }

        @Override
        public void retry() {
            super.retry();
            mConfig.setNeedRetry(false);
            // Drops the failed attempt's headers and body, so the final response holds only the
            // retried attempt's data.
            responseHeaders = null;
            body.reset();
            start();
            // If the old session failed, it is gone from the map, so this send opens a new one.
            send();
        }

        @Override
        public void onSessionFailed(int error) {
            // Only logs; the future is completed through mForward's onFinish, not from here.
            TBSdkLog.e(TAG, "[onSessionFailed] error=" + error + " url=" + request.getURL());
        }

        @Override
        public void onResponseCode(int code, Map<String, List<String>> headers) {
            // Keeps only the latest headers, which the response built in onFinish picks up.
            responseHeaders = headers;
        }

        @Override
        public void onDataReceiveSize(int index, int length, int totalLength, byte[] datas) {
            // Appends exactly length bytes and ignores index and totalLength, so chunks are
            // assumed to arrive in order.
            body.write(datas, 0, length);
        }

        @Override
        public void onDataFinished() {
            TBSdkLog.d(TAG, "[onDataFinished] " + body.size() + " bytes, url=" + request.getURL());
        }

        @Override
        public void onStreamCloseCallback(SpdyStatusCode code) {
            // Unregisters once the stream closes, so the holder stops passing session events to a
            // finished request.
            leaveSession(getSession(), this);
        }
    }

    /**
     * A one-count latch marks completion. set may run more than once, for example null on a
     * degrade and later a response, and get returns whichever was stored last.
     */
    private static class SpdyFuture extends ParcelableFuture.Stub {
        private final SpdyCallback callback;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile NetworkResponse response;
        private volatile boolean cancelled;

        SpdyFuture(SpdyCallback callback) {
            this.callback = callback;
        }

        void set(NetworkResponse response) {
            // The response is written before countDown, so a waiter released by the latch sees it.
            this.response = response;
            done.countDown();
        }

        /**
         * Ends the request with -5, unless it is done.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // A degraded request whose future holds null also counts as done, so it cannot be
            // cancelled.
            if (isDone()) {
                return false;
            }
            // Set before doCancel runs, so isCancelled is already true while it runs.
            cancelled = true;
            callback.doCancel();
            return true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            // True only after set has run; cancel alone does not make the future done.
            return done.getCount() == 0;
        }

        /**
         * The response; null when none came in time or the request was degraded.
         */
        @Override
        public NetworkResponse get(long timeoutMs) throws RemoteException {
            try {
                // The await result is ignored: a timeout and a completion both fall through to
                // return the current response, null if it is unset.
                done.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns whatever is set, possibly null, instead
                // of throwing.
                Thread.currentThread().interrupt();
            }
            return response;
        }
    }

    /**
     * The persistent link's stream: splits what comes into lines and hands each message to the
     * listener registered for its serviceId. As a Runnable it is the heartbeat.
     */
    private class PersistentLink implements Spdycb, ISessionCallback, Runnable {
        final Task heartbeat;
        SpdySession session;
        /**
         * Bytes of the current unfinished line, kept across chunks so a message split over two
         * chunks is put back together.
         */
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        /**
         * Incremented before each ping, so ping ids start at 1.
         */
        private long pingId;

        PersistentLink(long heartInterval) {
            heartbeat = new Task(this, true, (int) heartInterval);
        }

        @Override
        public void run() {
            // session is assigned in initPersistentRequest before the heartbeat is scheduled.
            session.submitPing(++pingId);
        }

        @Override
        public void onSessionCallback(ASessionCallbackParam param) {
            if (param.methodId == ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR) {
                TBSdkLog.e(TAG, "[PersistentLink] session failed, error=" + param.error);
                // A failed session stops the heartbeat; nothing here reopens the link.
                heartbeat.cancel();
            } else if (param.methodId == ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK) {
                // Ping answers are only logged, and nothing here tracks answers that are missing.
                TBSdkLog.d(TAG, "[PersistentLink] ping " + param.unique_id + " answered");
            }
        }

        @Override
        public void spdyDataSendCallback(SpdySession session, boolean success, long stream_id, int len, Object user_Data) {
        }

        @Override
        public void spdyOnStreamResponse(SpdySession session, long streamId, Map<String, List<String>> headers, Object user_data) {
            TBSdkLog.i(TAG, "[PersistentLink] open, headers=" + headers);
        }

        @Override
        public void spdyDataChunkRecvCB(SpdySession session, boolean isEnd, long streamId, byte[] data, int len, Object user_Data) {
            // Each '\n' ends one message: chunks "{..." and "...}\n{..." give one complete
            // message, and the start of the next stays in line.
            for (int i = 0; i < len; i++) {
                if (data[i] != '\n') {
                    line.write(data[i]);
                    continue;
                }
                try {
                    // The bytes are decoded only once the line is complete, so a multibyte UTF-8
                    // character split across chunks still decodes correctly.
                    JSONObject message = new JSONObject(line.toString("UTF-8"));
                    String serviceId = message.getString("serviceId");
                    ParcelableMsgListener listener;
                    synchronized (msgListeners) {
                        listener = msgListeners.get(serviceId);
                    }
                    // Messages for a serviceId without a listener, or from a link that
                    // initPersistentRequest has replaced, are dropped.
                    if (listener != null && persistentLink == this) {
                        // getString throws when serviceId or data is missing, which lands in the
                        // catch; the data string is passed on as its UTF-8 bytes.
                        listener.onMessage(serviceId, message.getString("data").getBytes("UTF-8"));
                    }
                } catch (Exception e) {
                    // A malformed line, a missing field or a listener failure is logged and
                    // skipped, and the loop goes on to the next line.
                    TBSdkLog.e(TAG, "[PersistentLink] bad message " + line, e);
                }
                // Reset after both success and failure, so one bad message does not corrupt the
                // next.
                line.reset();
            }
        }

        @Override
        public void spdyDataRecvCallback(SpdySession session, boolean isEnd, long streamId, int len, Object user_Data) {
        }

        @Override
        public void spdyStreamCloseCallback(SpdySession session, long streamId, SpdyStatusCode code, Object user_Data, SuperviseData data) {
            TBSdkLog.i(TAG, "[PersistentLink] closed: " + code);
            // Closing stops the pings and leaves the session but does not reopen the link;
            // messages stop until initPersistentRequest is called again.
            heartbeat.cancel();
            leaveSession(session, this);
        }
    }
}
