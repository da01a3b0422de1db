/*
 * Carries an answer's HTTP status code and header map to MtopHeaderListener.onHeader; both are set
 * once in the constructor, and toString prints them for logging, as DefaultMtopCallback does.
 */
package mtopsdk.mtop.common;

import java.util.List;
import java.util.Map;

/**
 * An answer's HTTP code and headers.
 */
public class MtopHeaderEvent {

    private final int code;

    private final Map<String, List<String>> header;

    public MtopHeaderEvent(int code, Map<String, List<String>> header) {
        this.code = code;
        this.header = header;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return "MtopHeaderEvent [code=" + code + ", header=" + header + "]";
    }
}
