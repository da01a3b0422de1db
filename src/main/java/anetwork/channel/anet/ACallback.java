/*
 * Base for one request's handler over a spdy session. It takes session and stream callbacks, feeds
 * the statistics object, and forwards results to the Repeater and to the subclass hooks, then ends
 * the request with a single finish event. start arms a 20-second check task; response headers,
 * stream close or session failure cancel it, and if it fires first the request times out. bFinish
 * makes later stream callbacks return early, and reset clears it for a retry. A session failure or
 * a timeout may instead hand the request to the Repeater's degrade path, which marks this object
 * finished without sending an event.
 */
package anetwork.channel.anet;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.http.ConnectionHelper;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.statist.Repeater;
import anetwork.channel.statist.Statistics;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SpdySession;
import org.android.spdy.SpdyStatusCode;
import org.android.spdy.Spdycb;
import org.android.spdy.SuperviseConnectInfo;
import org.android.spdy.SuperviseData;

public abstract class ACallback implements Spdycb, ISessionCallback, ICertificationValidate {
    private static final String TAG = "ANet.ACallback";
    /**
     * Set by setSession and cleared under mSessionLock when the session fails.
     */
    protected SpdySession mSession;
    protected long mStreamId = 0L;
    protected RequestConfig mConfig;
    /**
     * Stays -1 until the response headers are parsed; reset sets it to 0.
     */
    protected int mTotalLenght = -1;

    protected Statistics mStatistcs;
    protected Repeater mForward;
    private int mIndex;
    /**
     * Taken from the response headers; when true, chunks are buffered in tmpStream.
     */
    private boolean bGzip = false;
    protected Object mFinishLock = new Object();
    /**
     * Once true, the data and close callbacks return early and no further finish event is sent;
     * only reset sets it back to false.
     */
    private volatile Boolean bFinish = false;
    /**
     * Holds the HTTP status from the headers, or a negative code: -5 for cancel, -9 for a stream
     * error or a body that does not unzip, -10 for a timeout, -11 for a session failure, and -13
     * when the session error is -2035.
     */
    protected int statusCode = -1;


    /**
     * Read only by the connect log, which subtracts it from the callback time; it is 0 unless it
     * is assigned.
     */
    public long startReqTime = 0L;

    public void spdySessionConnectCB(SpdySession session, SuperviseConnectInfo data) {
        TBSdkLog.i(TAG, "[spdySessionConnectCB]");
        long startTime = System.currentTimeMillis();

        if (data != null) {
            // Connect statistics are recorded only when the connect info is present.
            this.mStatistcs.onSessionConnected(data.connectTime);
            this.mStatistcs.onConnected();
        }
        if (TBSdkLog.isPrintLog()) {
            long endtime = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder(100);
            // time is the delay from startReqTime to this callback, and doCallbackTime is how long
            // recording the statistics took.
            sb.append("[spdySessionConnectCB]").append("-time=").append(startTime - this.startReqTime).append(";")
                    .append("    doCallbackTime=").append(endtime - startTime).append(";").append("    ");
            if (data != null) {
                sb.append("connect_time=").append(data.connectTime).append(";");
            }
            sb.append("session=").append(session);

            TBSdkLog.d(TAG, sb.toString());
        }
    }

    public void spdyPingRecvCallback(SpdySession session, long unique_id, Object sessionUserData) {
        TBSdkLog.d(TAG, "[spdyPingRecvCallback]");
    }

    // Maps a spdy session error code to the category used by spdySessionFailedError.
    private int errorParsing(int error) {
        // Unlisted codes keep the default of 3, so the explicit 3 group gives the same result. For
        // example, -2002 gives 0, -2035 gives 4 and -9999 gives 3.
        int result = 3;
        switch (error) {
        case -2031:
        case -2030:
            result = 1;
            break;
        case -2004:
        case -2003:
            result = 2;
            break;
        case -2002:
            result = 0;
            break;
        case -2050:
        case -2022:
        case -2021:
        case -2020:
        case -2019:
        case -2018:
        case -2017:
        case -2016:
        case -2015:
        case -2014:
        case -2013:
        case -2012:
        case -2011:
        case -2010:
        case -2001:
            result = 3;
            break;
        case -2035:
            result = 4;
            break;
        default:
            break;
        }
        return result;
    }


    /**
     * Commits the session error to the UT adapter together with host, ip, port, a proxy flag ("1"
     * or "0") and the network type.
     */
    private void utOnSessionFailed(int error, String host, String ip, String port) {
        Map<String, String> utParams = new HashMap<String, String>();
        utParams.put("errorMsg", "spdy session failed error.");
        utParams.put("ip", ip);
        utParams.put("port", port);
        utParams.put("isIPProxy", NetworkStatusHelper.IsProxy() ? "1" : "0");
        utParams.put("nettype", NetworkStatusHelper.getNetType());
        UTAdapterUtil.commit("Page_Net_Exception", 65114, error, "", host, utParams);
    }


    /**
     * Runs synchronized. It clears the session, stops the timer, sets -11 and reports the failure
     * before it checks bFinish, so a failure that arrives after the finish is still reported.
     */
    public synchronized void spdySessionFailedError(SpdySession session, int error, Object sessionUserData) {
        TBSdkLog.d(TAG, "[spdySessionFailedError] ERROR:" + error);

        this.clearSession();
        mCheckTask.cancel();
        statusCode = -11;

        utOnSessionFailed(error, this.mConfig.getHost(), this.mConfig.getHostIp(), this.mConfig.getPort());


        if (bFinish) {
            return;
        }

        // With no network there is no degrade and no retry; the request finishes at once.
        if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
            this.onSessionFailed(error);
            this.sendOnFinishCallback(statusCode);
            return;
        }

        int parseCode = errorParsing(error);
        // Categories 1 and 2 always degrade; 3 and 4 degrade only while retries remain. For
        // example, -2004 (category 2) degrades even with 0 retries left, while -2001 (category 3)
        // with 0 left goes on to the retry branch.
        if (parseCode == 1 || parseCode == 2 || ((parseCode == 3 || parseCode == 4) && this.mConfig.getCurrentRetryTimes() > 0)) {
            this.mStatistcs.onDegrade(error);
            // Each degrade uses up one retry.
            this.mConfig.countDownRetryTime();

            // A true result means the Repeater took over the request, so no finish event is sent
            // from here.
            boolean degrade = this.mForward.onDegrade(error, this.mConfig.getHost(), this.mConfig.getHostIp(), this.mConfig.getIntPort());

            if (!degrade) {
                this.onSessionFailed(error);
                if (error == -2035) {
                    statusCode = -13;
                }
                this.sendOnFinishCallback(statusCode);
            }

            // Set in both outcomes, so this object's later stream callbacks are ignored.
            bFinish = true;
        } else if ((parseCode == 3 || parseCode == 4) && this.mConfig.isNeedRetry() && this.mConfig.getCurrentRetryTimes() == 0) {
            TBSdkLog.d(TAG, "SPDY retry");
            // retry only resets the per-stream state and sends no finish event; statusCode keeps
            // -11.
            this.retry();
        } else {
            this.onSessionFailed(error);
            // -2035 is reported as -13 rather than -11.
            if (error == -2035) {
                statusCode = -13;
            }
            this.sendOnFinishCallback(statusCode);
        }
    }

    @Override
    public void onSessionCallback(ASessionCallbackParam param) {
        TBSdkLog.d(TAG, "[onSessionCallback]");
        if (param != null) {
            if (param.methodId == ASessionCallbackParam.MethodID.SPDYPINGRECVCALLBACK) {
                spdyPingRecvCallback(param.session, param.unique_id, param.sessionUserData);
            } else if (param.methodId == ASessionCallbackParam.MethodID.SPDYSESSIONCONNECTCB) {
                spdySessionConnectCB(param.session, param.data);
            } else if (param.methodId == ASessionCallbackParam.MethodID.SPDYSESSIONFAILEDERROR) {
                spdySessionFailedError(param.session, param.error, param.sessionUserData);
            }
        }
    }

    public void spdyDataSendCallback(SpdySession session, boolean success, long stream_id, int len, Object user_Data) {
        if (bFinish) {
            return;
        }
        // Counts the send unless the request is finished; the success flag is not read.
        this.mStatistcs.onPosted();
    }

    public void spdyOnStreamResponse(SpdySession session, long streamId, Map<String, List<String>> headers, Object user_data) {
        TBSdkLog.i(TAG, "spdyOnStreamResponse headers：" + headers);
        // The timer is cancelled before the bFinish check, so headers stop it even for a finished
        // request.
        mCheckTask.cancel();
        if (bFinish) {
            return;
        }
        this.statusCode = ResponseHelper.parseStatusCode(headers);
        mTotalLenght = ResponseHelper.parseBodyLength(headers);
        bGzip = ResponseHelper.parseContentEncoding(headers);
        this.mStreamId = streamId;

        // The cookies from these headers are stored under the original URL, converted to a String.
        ConnectionHelper.storeCookies(this.mConfig.getOrigUrl() + "", headers);
        this.mStatistcs.onResponseCode(statusCode, headers);
        this.mForward.onResponseCode(statusCode, headers);
        // The statistics, the Repeater and the subclass are notified in that order, all with the
        // same status and headers.
        this.onResponseCode(statusCode, headers);
    }

    public void spdyDataChunkRecvCB(SpdySession session, boolean isEnd, long streamId, byte[] data, int len, Object user_Data) {
        if (TBSdkLog.isPrintLog()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[spdyDataChunkRecvCB]").append(" : ");
            sb.append("streamId=").append(streamId).append(";");
            sb.append("len=").append(len).append(";");
            sb.append("fin=").append(isEnd).append(";");
            sb.append("bGzip=").append(bGzip).append(";");
            sb.append("index=").append(mIndex).append(";");
            sb.append(System.getProperty("line.separator"));
            if (data != null) {
                sb.append("data=").append(new String(data));
            } else {
                sb.append("data=").append("null");
            }
            TBSdkLog.i(TAG, sb.toString());
        }
        if (bFinish) {
            return;
        }

        // A gzip body's buffer is made on its first chunk, before mIndex moves.
        if (mIndex == 0 && tmpStream == null) {
            // Marks the first data for the statistics.
            this.mStatistcs.onDataFirstReceiveed();
        }
        byte[] ret = data;
        // The length comes from the callback's len, not from the array.
        int length = len;

        // Gzip bodies are buffered and delivered only once, on the final chunk, as index 1 with
        // the decompressed bytes, or not at all if they do not unzip. Plain bodies are forwarded
        // chunk by chunk.
        if (bGzip) {
            if (tmpStream == null) {
                // Created on the first gzip chunk and released by closeStream after the final
                // chunk.
                tmpStream = new ByteArrayOutputStream();
            }
            try {
                // A chunk that fails to write is logged and dropped, and buffering goes on.
                tmpStream.write(data);
            } catch (IOException ex) {
                TBSdkLog.e(TAG, "tmpStream.write(data) error.", ex);
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "tmpStream.write(data) error.", e);
            }

            if (isEnd) {
                byte[] t = null;
                ret = null;
                try {
                    tmpStream.flush();
                    t = tmpStream.toByteArray();
                    // If unzipping throws, ret stays null and the body is treated as not unzipped.
                    ret = ResponseHelper.unGZip(t);
                    if (TBSdkLog.isPrintLog()) {
                        TBSdkLog.d(TAG, "before:gzip:" + (t == null ? "" : new String(t)));
                        TBSdkLog.d(TAG, "after:gzip:" + (ret == null ? "" : new String(ret)));
                    }
                } catch (IOException ex) {
                    TBSdkLog.e(TAG, "tmpStream.flush() error.", ex);
                } catch (Throwable e) {
                    TBSdkLog.e(TAG, "tmpStream.flush() error.", e);
                } finally {
                    // Releases the buffer so that a later body starts with an empty one.
                    closeStream();
                }
                if (ret != null) {
                    length = ret.length;
                    this.mIndex++;
                    this.mForward.onDataReceiveSize(this.mIndex, length, this.mTotalLenght, ret);

                    this.onDataReceiveSize(this.mIndex, length, this.mTotalLenght, ret);
                } else {
                    // A body that does not unzip is not handed on: the stream's close ends it as failed.
                    this.statusCode = -9;
                }
            }
        } else {
            // Plain chunks are numbered 1, 2, 3 and so on, and the Repeater sees each one before
            // the subclass does.
            this.mIndex++;

            this.mForward.onDataReceiveSize(this.mIndex, length, this.mTotalLenght, ret);

            this.onDataReceiveSize(this.mIndex, length, this.mTotalLenght, ret);


        }
    }

    /**
     * Does nothing when there is no buffer, and clears the field after closing, so repeated calls
     * have no effect.
     */
    private void closeStream() {
        if (tmpStream != null) {
            try {
                tmpStream.close();
            } catch (Throwable e) {
                TBSdkLog.e(TAG, "tmpStream.close() error.", e);
            }
            tmpStream = null;
        }
    }

    /**
     * Non-null only while a gzip body is being gathered.
     */
    private ByteArrayOutputStream tmpStream;

    public void spdyDataRecvCallback(SpdySession session, boolean isEnd, long streamId, int len, Object user_Data) {
        if (bFinish) {
            return;
        }
        TBSdkLog.i(TAG, "[spdyDataRecvCallback]" + " fin:" + isEnd);
        // Only the end flag triggers the finished statistics, with the total length taken from the
        // headers.
        if (isEnd) {
            this.mStatistcs.onDataFinished(this.mTotalLenght);
            this.onDataFinished();
        }
    }

    /**
     * Runs synchronized. It records the supervise data and stops the timer even when the request
     * is already finished.
     */
    public synchronized void spdyStreamCloseCallback(SpdySession session, long streamId, SpdyStatusCode code, Object user_Data, SuperviseData data) {
        TBSdkLog.d(TAG, "[spdyStreamCloseCallback] - cancel: streamId=" + streamId + ";session=" + session + " bFinish:" + bFinish);
        this.mStatistcs.onStaticsDataReceived(data);
        mCheckTask.cancel();
        
        if (bFinish) {
            return;
        }
        
        if (code != null) {
            switch (code) {
            case SPDY_OK:
                // SPDY_OK keeps the current statusCode: the HTTP status, or -9 if the gzip body
                // did not unzip.
                break;
            case SPDY_CANCEL:
                this.statusCode = -5;
                break;
            default:
                this.statusCode = -9;
                break;
            }
        } else {
            // A null code also keeps the current statusCode.
            TBSdkLog.i(TAG, "code:" + code);
        }
        this.onStreamCloseCallback(code);
        // The subclass hook runs before the finish event.
        this.sendOnFinishCallback(this.statusCode);
    }

    /**
     * Taken only by clearSession.
     */
    public Object mSessionLock = new Object();
    /**
     * Armed by start with a 20000 ms delay and cancelled by response headers, stream close or
     * session failure; if it runs, the request times out.
     */
    public Task mCheckTask = new Task(new Runnable() {

        @Override
        public void run() {
            onTimeOutException();
        }
    });

    public void setSession(SpdySession session) {
        this.mSession = session;
    }

    private void clearSession() {
        synchronized (this.mSessionLock) {
            this.mSession = null;
        }
    }

    public SpdySession getSession() {
        return this.mSession;
    }


    /**
     * Clears only the per-stream state, so callbacks are accepted again; statusCode, the session
     * and the timer are left as they are.
     */
    public void retry() {
        this.reset();
    }

    /**
     * Finishes with whatever statusCode holds at the moment.
     */
    public void doFinish() {
        TBSdkLog.d(TAG, "[doFinish]");
        this.sendOnFinishCallback(statusCode);
    }

    protected void doCancel() {
        // Uses -5, the same code as SPDY_CANCEL.
        this.sendOnFinishCallback(-5);
    }

    public void spdyRequestRecvCallback(SpdySession session, long stream_id, Object user_Data) {

    }


    /**
     * Called before the finish event when the session fails or a failure is not degraded.
     */
    public abstract void onSessionFailed(int error);


    /**
     * Called after the statistics and the Repeater have seen the headers.
     */
    public abstract void onResponseCode(int code, Map<String, List<String>> headers);

    /**
     * Receives the same index, length and bytes that the Repeater just got.
     */
    public abstract void onDataReceiveSize(int index, int length, int totalLength, byte[] datas);

    /**
     * Called when a data callback carries the end flag.
     */
    public abstract void onDataFinished();


    /**
     * Called on every close of an unfinished stream, before the finish event.
     */
    public abstract void onStreamCloseCallback(SpdyStatusCode code);

    public void start() {
        this.mStatistcs.onStarted();
        // 20000 ms is 20 seconds.
        DelayTaskMgr.sendTaskDelayed(mCheckTask, 20000L);
    }
    /**
     * Always releases the gzip buffer. Under mFinishLock it sends the event to the statistics and
     * then to the Repeater only if bFinish is false, then sets bFinish, so a second call sends
     * nothing.
     */
    private void sendOnFinishCallback(int errorCode) {
        TBSdkLog.d(TAG, "[sendOnFinishCallback]" + " bFinish:" + bFinish);
        this.closeStream();
        synchronized (this.mFinishLock) {
            if (!bFinish) {
                DefaultFinishEvent finish = new DefaultFinishEvent(errorCode, this.mStatistcs.getStatisticData());
                this.mStatistcs.onFinish(finish);
                this.mForward.onFinish(finish);
                TBSdkLog.d(TAG, "[sendOnFinishCallback] " + finish);

            }
            bFinish = true;
        }
    }

    private void reset() {
        this.mStreamId = 0L;
        // Set to 0 here, not to the initial -1.
        this.mTotalLenght = 0;
        this.mIndex = 0;
        this.bFinish = false;
        this.bGzip = false;
        this.tmpStream = null;
    }


    /**
     * Runs when the check task fires. Without a network it finishes with -10. Otherwise it asks
     * the Repeater to degrade with -10: if the Repeater accepts, this object is only marked
     * finished, and if not, it finishes with -10; the degrade is recorded in the statistics either
     * way.
     */
    private void onTimeOutException() {
        TBSdkLog.d(TAG, "[onTimeOutException]");
        this.closeStream();
        if (!bFinish) {

            if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
                this.statusCode = -10; // connection timeout
                this.doFinish();
            } else {
                boolean degrage = this.mForward.onDegrade(-10, this.mConfig.getHost(), this.mConfig.getHostIp(), this.mConfig.getIntPort());
                if (!degrage) {
                    this.statusCode = -10; // connection timeout
                    this.doFinish();
                } else {
                    bFinish = true;
                }
                this.mStatistcs.onDegrade(-10); // connection timeout
            }
        } else {
            // Logs that the request has already completed.
            TBSdkLog.i(TAG, "请求已经完成");
        }
    }

}
