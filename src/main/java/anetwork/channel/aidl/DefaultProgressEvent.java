package anetwork.channel.aidl;

import anetwork.channel.NetworkEvent;

/**
 * One received part of a response body.
 */
public class DefaultProgressEvent implements NetworkEvent.ProgressEvent {

    private final int index;
    private final int size;
    private final int total;
    private final byte[] bytedata;

    /**
     * @param index from 1
     * @param total the body's length from content-length, 0 or less when unknown
     */
    public DefaultProgressEvent(int index, int size, int total, byte[] bytedata) {
        this.index = index;
        this.size = size;
        this.total = total;
        this.bytedata = bytedata;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getTotal() {
        return total;
    }

    @Override
    public byte[] getBytedata() {
        return bytedata;
    }

    /**
     * Tells which part this is and how large, e.g. "part 2: 2048 of 10000 bytes".
     */
    @Override
    public String getDesc() {
        return "part " + index + ": " + size + " of " + (total > 0 ? String.valueOf(total) : "?") + " bytes";
    }

    @Override
    public String toString() {
        return "DefaultProgressEvent [" + getDesc() + "]";
    }
}
