/*
 * onStarted sets the base time, and each later on* call stores how many milliseconds have passed
 * since then, either in private fields or in the shared StatisticData. onFinish writes totalTime
 * and logs every value in one line. onStarted must come first: otherwise startTime is 0 and every
 * elapsed value is the epoch time in milliseconds.
 */
package anetwork.channel.statist;

import anetwork.channel.aidl.DefaultFinishEvent;

import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

import org.android.spdy.SuperviseData;

/**
 * Times one SPDY request (milliseconds from its start) into the StatisticData of its finish event,
 * and logs them when it finishes.
 */
public class Statistics {
    private static final String TAG = "ANet.Statistics";
    private final StatisticData data = new StatisticData();
    private long startTime;
    /**
     * The -1 values mark a step that was never reached, and they appear as -1 in the finish log.
     */
    private long connectedTime = -1;
    private long postedTime = -1;
    private long responseTime = -1;
    private int responseCode;
    private long dataFinishedTime = -1;
    private int totalLength;
    private int degradeError;

    public void onStarted() {
        startTime = System.currentTimeMillis();
        // Every request timed by this class is marked as SPDY as soon as it starts.
        data.isSpdy = true;
    }

    /**
     * @param connectTime how long the session took to connect
     */
    public void onSessionConnected(long connectTime) {
        // This is a duration reported by the session, not a time measured from startTime, so it is
        // stored as given.
        data.connectionTime = connectTime;
    }

    public void onConnected() {
        connectedTime = elapsed();
    }

    public void onPosted() {
        postedTime = elapsed();
    }

    public void onResponseCode(int code, Map<String, List<String>> headers) {
        responseCode = code;
        responseTime = elapsed();
    }

    public void onDataFirstReceiveed() {
        data.firstDataTime = elapsed();
    }

    /**
     * @param totalLength the body's length from its headers, 0 when unknown
     */
    public void onDataFinished(int totalLength) {
        dataFinishedTime = elapsed();
        this.totalLength = totalLength;
    }

    public void onStaticsDataReceived(SuperviseData superviseData) {
        if (superviseData != null) {
            // If superviseData is null, totalSize keeps its earlier value, which is 0 when nothing
            // was set.
            data.totalSize = superviseData.recvBodySize;
        }
    }

    public void onDegrade(int error) {
        degradeError = error;
    }

    public void onFinish(DefaultFinishEvent event) {
        // For example, a start at 1000 and a finish at 1450 give a totalTime of 450.
        data.totalTime = elapsed();
        // The event must not be null, because its HTTP code is read for the log line.
        new TBSdkLog(TAG).append("[onFinish] code=").append(event.getHttpCode()).append(" status=")
                .append(responseCode).append(" connected=").append(connectedTime).append(" posted=")
                .append(postedTime).append(" response=").append(responseTime).append(" dataFinished=")
                .append(dataFinishedTime).append(" contentLength=").append(totalLength).append(" degradeError=")
                .append(degradeError).append(" ").append(data).i();
    }

    public StatisticData getStatisticData() {
        // This returns the live object, so values written after the read still show through it.
        return data;
    }

    private long elapsed() {
        return System.currentTimeMillis() - startTime;
    }
}
