/*
 * Immutable finish event handed to listeners' onFinished. The code and statistic data are fixed at
 * construction and returned as given, and toString prints both for logging.
 */
package anetwork.channel.aidl;

import anetwork.channel.NetworkEvent;
import anetwork.channel.statist.StatisticData;

/**
 * The end of a request: its HTTP code (negative for a failure) and statistic data.
 */
public class DefaultFinishEvent implements NetworkEvent.FinishEvent {

    private final int code;
    private final StatisticData statisticData;

    /**
     * Leaves the statistic data null, so getStatisticData returns null for events built this way.
     */
    public DefaultFinishEvent(int code) {
        this(code, null);
    }

    public DefaultFinishEvent(int code, StatisticData statisticData) {
        this.code = code;
        this.statisticData = statisticData;
    }

    @Override
    public int getHttpCode() {
        return code;
    }

    @Override
    public StatisticData getStatisticData() {
        return statisticData;
    }

    @Override
    public String toString() {
        return "DefaultFinishEvent [code=" + code + ", statisticData=" + statisticData + "]";
    }
}
