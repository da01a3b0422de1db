package mtopsdk.mtop.util;

import anetwork.channel.statist.StatisticData;

/**
 * Timings of one API call: the whole call, the network send and the parse of the answer, plus the
 * network layer's own statistic data. Times are in milliseconds.
 */
public class MtopStatistics {

    private long startTime;
    private long netSendStartTime;
    private long netSendEndTime;
    private long parseStartTime;
    private long parseEndTime;
    private long endTime;

    private StatisticData netStat;

    /** the whole call, set by onStatSum */
    private long totalTime;
    /** the network send, set by onStatSum */
    private long netTime;
    /** the parse of the answer, set by onStatSum */
    private long parseTime;

    public MtopStatistics() {
        startTime = System.currentTimeMillis();
    }

    public void onNetSendStart() {
        netSendStartTime = System.currentTimeMillis();
    }

    public void onNetSendEnd() {
        netSendEndTime = System.currentTimeMillis();
    }

    public void onNetStat(StatisticData netStat) {
        this.netStat = netStat;
    }

    public void onParseResponseDataStart() {
        parseStartTime = System.currentTimeMillis();
    }

    public void onParseResponseDataEnd() {
        parseEndTime = System.currentTimeMillis();
    }

    public void onEnd() {
        endTime = System.currentTimeMillis();
    }

    /**
     * Sums the marks up into totalTime, netTime and parseTime.
     */
    public void onStatSum() {
        totalTime = endTime - startTime;
        netTime = netSendEndTime - netSendStartTime;
        parseTime = parseEndTime - parseStartTime;
    }

    @Override
    public String toString() {
        return "MtopStatistics [totalTime=" + totalTime + ", netTime=" + netTime + ", parseTime=" + parseTime
                + ", netStat=" + netStat + "]";
    }
}
