/*
 * Immutable key/value pair; ANetworkDelegate passes a request's list of them to
 * HttpNetworkDelegate.encodeParams with the request's charset.
 */
package anetwork.channel;

/**
 * A request parameter: key and value.
 */
public class Param {

    private final String key;
    private final String value;

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
