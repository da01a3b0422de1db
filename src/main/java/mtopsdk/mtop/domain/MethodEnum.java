/*
 * HTTP methods a call can use; getMethod gives the verb's text, and MtopNetworkProp starts with
 * GET.
 */
package mtopsdk.mtop.domain;

/**
 * HTTP methods of a request.
 */
public enum MethodEnum {
    GET("GET"),
    POST("POST"),
    HEAD("HEAD");

    private final String method;

    MethodEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
