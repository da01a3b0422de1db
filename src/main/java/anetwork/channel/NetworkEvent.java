package anetwork.channel;

import anetwork.channel.statist.StatisticData;

/**
 * Events given to NetworkCallBack listeners.
 */
public interface NetworkEvent {

    /**
     * One received part of the body; the index counts from 1.
     */
    interface ProgressEvent {
        int getIndex();

        int getSize();

        /**
         * The body's whole length from the content-length header, or 0 when unknown.
         */
        int getTotal();

        byte[] getBytedata();

        String getDesc();
    }

    /**
     * The end of a request: the HTTP code, or a negative code for a failure.
     */
    interface FinishEvent {
        int getHttpCode();

        StatisticData getStatisticData();
    }
}
