package mtopsdk.mtop.common;

/**
 * Stands for an asynchronous API call that was sent.
 */
public class ApiID {
}
