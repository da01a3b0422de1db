package anetwork.channel;

/**
 * Supplies a request body. Senders copy it with
 * {@code while (!h.isCompleted()) { n = h.read(buf); ... }}.
 */
public interface IBodyHandler {

    /**
     * Copies the next bytes into the buffer and returns how many were copied.
     */
    int read(byte[] buffer);

    /**
     * True once the whole body was read; a true result rewinds the body.
     */
    boolean isCompleted();
}
