package mtopsdk.mtop.common;

import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * Fills an MtopResponse from what the network gave: HTTP code, headers and body. Subclasses say
 * where those come from and how the time is corrected.
 */
public abstract class MtopNetworkResultParser {

    private static final String TAG = "mtopsdk.MtopNetworkResultParser";

    /**
     * The response being filled; correctTimeStamp may replace it.
     */
    protected MtopResponse response;

    protected abstract int getResponseCode();

    protected abstract Map<String, List<String>> getHeader();

    protected abstract byte[] getBytes();

    protected abstract void correctTimeStamp();

    /**
     * Fills response: a negative HTTP code or no body is ANDROID_SYS_NETWORK_ERROR, otherwise ret
     * code, message and data come from the body. When the call failed at the network or the server
     * (HTTP code 500 or more, a body that does not parse) and cacheResponse is given, the cached
     * answer is put into response instead.
     *
     * @param cacheResponse the cached answer of this API, or null
     */
    public void parseNetworkRlt(MtopResponse mtopResponse, MtopResponse cacheResponse, MtopProxy proxy) {
        this.response = mtopResponse;
        int code = getResponseCode();
        byte[] bytes = getBytes();
        response.setResponseCode(code);
        response.setHeaderFields(getHeader());
        response.setBytedata(bytes);
        if (code < 0 || bytes == null || bytes.length == 0) {
            response.setRetCode("ANDROID_SYS_NETWORK_ERROR");
            response.setRetMsg("网络错误");
        } else {
            response.parseJsonByte();
        }
        correctTimeStamp();

        if (cacheResponse != null && response != null && (response.isNetworkError() || code >= 500
                || "ANDROID_SYS_JSONDATA_PARSE_ERROR".equals(response.getRetCode()))) {
            TBSdkLog.i(TAG, "[parseNetworkRlt] call failed (" + response.getRetCode() + "), answer from cache: "
                    + proxy.getMtopRequest().getKey());
            response.setResponseCode(cacheResponse.getResponseCode());
            response.setHeaderFields(cacheResponse.getHeaderFields());
            response.setBytedata(cacheResponse.getBytedata());
            response.parseJsonByte();
        }
    }
}
