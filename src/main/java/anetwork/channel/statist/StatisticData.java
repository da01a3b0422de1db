package anetwork.channel.statist;

/**
 * Timings and sizes of one request, filled by the sender and read by the gateway client's
 * statistics. Times are in milliseconds, counted from the start of the send.
 */
public class StatisticData {

    /** true when the request went over SPDY, false over HTTP */
    public boolean isSpdy;
    /** until the connection was made */
    public long connectionTime;
    /** until the first byte of the answer */
    public long firstDataTime;
    /** the whole request */
    public long totalTime;
    /** bytes of the answer's body */
    public long totalSize;

    @Override
    public String toString() {
        return "StatisticData [isSpdy=" + isSpdy + ", connectionTime=" + connectionTime + ", firstDataTime="
                + firstDataTime + ", totalTime=" + totalTime + ", totalSize=" + totalSize + "]";
    }
}
