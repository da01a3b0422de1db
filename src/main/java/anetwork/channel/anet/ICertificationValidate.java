package anetwork.channel.anet;

/**
 * Marks the request callback that a SPDY-SSL session's certificate callback (SslCertcbImpl) works for.
 */
public interface ICertificationValidate {
}
