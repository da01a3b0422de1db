package anetwork.channel.persistent;

/**
 * Callback of a persistent request's retries.
 */
public interface IRetryCallback {
}
