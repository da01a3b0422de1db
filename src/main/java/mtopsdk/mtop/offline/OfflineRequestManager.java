package mtopsdk.mtop.offline;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.Monitor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.MtopSDKThreadPoolExecutorFactory;

/**
 * Offline request manager.
 * <p>
 * We monitor the status of network and app user to retrieve offline requests to be sent.
 */
public class OfflineRequestManager implements INetworkStatusListener {

    private static final String TAG = "mtopsdk.OfflineRequestManager";

    /**
     * interval of the timer that wakes up to send offline requests.
     */
    private static final long WAKE_UP_TIMER_INTERVAL = 5 * 60 * 1000L; // 5 minutes
    /**
     * delay of the wake-up after a change of user status.
     */
    private static final long WAKE_UP_USER_SWITCH_INTERVAL = 2 * 60 * 1000L; // 2 minutes
    /**
     * msg to wake up by timer
     */
    private static final int WAKE_UP_BY_TIMER = 2;
    /**
     * msg to wake up by change of network status
     */
    private static final int WAKE_UP_BY_NETWORK_STATUS = 1;

    private volatile static OfflineRequestManager instance = null;

    private OfflineHandler handler;

    private OfflineRequestQueue offlineRequestQueue = null;

    private NetworkStatusHelper.NetworkStatus networkStatus = NetworkStatusHelper.getStatus();

    private ExecutorService singleThreadExecutor = null;

    public static OfflineRequestManager getInstance() {
        if (null == instance) {
            synchronized (OfflineRequestManager.class) {
                if (null == instance) {
                    instance = new OfflineRequestManager();
                }
            }
        }
        return instance;
    }

    private OfflineRequestManager() {
        TBSdkLog.d(TAG, "OfflineRequestManager constructor");
        offlineRequestQueue = new OfflineRequestQueue();
        Monitor.addListener(this);

        // A single worker sends one request at a time at minimum priority, while the looper thread
        // waits for each result.
        singleThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // set priority to minimum level
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });

        // The handler is assigned on this looper thread after the constructor returns, so it can
        // still be null for a short time afterwards. userStatusChange and onNetworkStatusChanged
        // check for that case.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                handler = new OfflineHandler();
                handler.postDelayed(wakeUpTask, WAKE_UP_TIMER_INTERVAL);

                Looper.loop();
            }
        }).start();
    }


    /**
     * Handler to send offline requests in offline request queue.
     */
    private class OfflineHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == WAKE_UP_BY_NETWORK_STATUS || msg.what == WAKE_UP_BY_TIMER) {

                if (OfflineHelper.isNetworkOffline()) { // network is unavailable
                    return;
                }

                // The loop drains the queue one request at a time. It stops at an empty queue, an
                // unsuccessful response, an exception or a timeout. Each request is already taken
                // off the queue before it is sent; a failed one is added again, at the end.
                while (true) {
                    final MtopProxy proxy = retrieveOfflineRequest();
                    if (proxy == null) { // no offline request in proxy queue, return
                        return;
                    }

                    Future<Boolean> future = singleThreadExecutor.submit(new Callable<Boolean>() {

                        @Override
                        public Boolean call() {
                            Boolean findNextRequest = false;
                            MtopResponse mtopResponse = proxy.syncApiCall();
                            // Only a response with no network error and a valid session moves on
                            // to the next request.
                            if (!mtopResponse.isNetworkError() && !mtopResponse.isSessionInvalid()) {
                                // request succeed without session invalid, continue
                                // get next offline request
                                TBSdkLog.d(TAG, "Offline request succeed");
                                findNextRequest = true;
                            } else {
                                TBSdkLog.e(TAG, "Offline request failed" + mtopResponse.toString());
                                addOfflineRequest(proxy);
                            }

                            return findNextRequest;
                        }
                    });

                    try {
                        // The wait is capped at 20 seconds. A timeout does not cancel the running
                        // call, so the next submitted request waits behind it on the single
                        // worker.
                        Boolean findNextRequest = future.get(20L, TimeUnit.SECONDS);
                        if (!findNextRequest) {
                            return;
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        TBSdkLog.e(TAG, "Exception happened in Offline request", e);
                        return;
                    }

                }
            }
        }
    }

    public void userStatusChange() {
        Runnable userStatusChangeTask = new Runnable() {
            public void run() {
                offlineRequestQueue.userStatusChanged();
                if (handler != null) {
                    // The timer message is reused and handled the same as a network wake-up,
                    // 120000 ms (2 minutes) after the queue is reloaded.
                    handler.sendEmptyMessageDelayed(WAKE_UP_BY_TIMER, WAKE_UP_USER_SWITCH_INTERVAL);
                }
            }
        };

        try {
            // The reload runs off the caller's thread. If submitting fails, the error is logged
            // and not thrown.
            MtopSDKThreadPoolExecutorFactory.getDefaulThreadPoolExecutor().submit(userStatusChangeTask);
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[init]submit userStatusChange to ThreadPool error" + " ---" + e.toString());
        }
    }

    /**
     * Returns false for a null proxy, a full queue, a failed cache write or any exception.
     */
    public boolean addOfflineRequest(MtopProxy proxy) {
        boolean result = false;
        try {
            result = offlineRequestQueue.addRequest(proxy);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "Exception happened in add offline request", e);
        }
        return result;
    }

    private MtopProxy retrieveOfflineRequest() {
        MtopProxy proxy = null;
        try {
            proxy = offlineRequestQueue.getRequest();
        } catch (Exception e) {
            TBSdkLog.e(TAG, "Exception happened in retrieve offline request", e);
        }
        return proxy;
    }

    private boolean isQueueEmpty() {
        return offlineRequestQueue.isEmpty();
    }

    /**
     * Send request when network changed from offline status to online status.
     */
    @Override
    public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
        // Repeated notifications for the same status are ignored.
        if (networkStatus == status) {
            return;
        }

        if (OfflineHelper.isNetworkRecover(networkStatus, status)) {
            if (!isQueueEmpty() && handler != null) {
                // A wake-up is sent only if requests are waiting, 3000 ms after recovery.
                handler.sendEmptyMessageDelayed(WAKE_UP_BY_NETWORK_STATUS, 3000L);
            }
        }
        // The status is recorded on every change, so the next recovery check compares against the
        // latest state.
        networkStatus = status;
    }

    @Override
    public void onNetworkQualityChanged() {

    }

    /**
     * Wake up thread every five minutes to retrieve offline request.
     */
    private Runnable wakeUpTask = new Runnable() {
        public void run() {
            // The task schedules its next run before sending the message, so the 300000 ms (5
            // minute) cycle keeps running.
            handler.postDelayed(this, WAKE_UP_TIMER_INTERVAL);// next wake up time
            handler.sendEmptyMessage(WAKE_UP_BY_TIMER);
        }
    };

}
