package mtopsdk.mtop.common;

/**
 * A listener of an API call; it implements one or more of MtopCallback's listeners.
 */
public interface MtopListener {
}
