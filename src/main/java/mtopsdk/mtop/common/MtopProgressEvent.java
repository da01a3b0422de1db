package mtopsdk.mtop.common;

/**
 * Progress of an answer's body: bytes received so far of total (0 when unknown).
 */
public class MtopProgressEvent {

    private final String desc;

    private final int size;

    private final int total;

    public MtopProgressEvent(String desc, int size, int total) {
        this.desc = desc;
        this.size = size;
        this.total = total;
    }

    public String getDesc() {
        return desc;
    }

    public int getSize() {
        return size;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "MtopProgressEvent [desc=" + desc + ", size=" + size + ", total=" + total + "]";
    }
}
