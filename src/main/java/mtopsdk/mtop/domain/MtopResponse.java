/*
 * Holds one API answer and sorts it by its ret code. parseJsonByte fills api, version, ret code,
 * message and data from the body bytes, so setBytedata must come first. The is* checks only
 * compare the ret code with fixed codes. MtopNetworkResultParser sets the HTTP code, headers and
 * body, then either calls parseJsonByte or sets a network-error code itself.
 */
package mtopsdk.mtop.domain;

import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.util.MtopStatistics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer of an API call: the gateway's ret code and message, the data, the HTTP code, headers
 * and body. The ret code tells success, a network error and an invalid session apart.
 */
public class MtopResponse {

    private static final String TAG = "mtopsdk.MtopResponse";

    private String api;

    private String v;

    private String retCode;

    private String retMsg;

    private byte[] bytedata;

    private JSONObject dataJsonObject;

    private int responseCode;

    private Map<String, List<String>> headerFields;

    private MtopStatistics mtopStat;

    public MtopResponse() {
    }

    public MtopResponse(String api, String v, String retCode, String retMsg) {
        this.api = api;
        this.v = v;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    /**
     * Reads ret code, message and data from the body, the gateway's JSON
     * {"api":...,"v":...,"ret":["CODE::message"],"data":{...}}. A body that is not such JSON gives
     * ANDROID_SYS_JSONDATA_PARSE_ERROR.
     */
    public void parseJsonByte() {
        try {
            // Decoding and parsing sit in one try block, so a null body, non-JSON text or a
            // missing ret array all end in the parse-error code.
            JSONObject json = new JSONObject(new String(bytedata, "UTF-8"));
            // optString keeps the current api and v when the body lacks them.
            api = json.optString("api", api);
            v = json.optString("v", v);
            JSONArray ret = json.getJSONArray("ret");
            // Only the first ret entry is read. A split limit of 2 cuts at the first "::", so
            // "FAIL_BIZ::a::b" gives the code FAIL_BIZ and the message "a::b".
            String[] parts = ret.getString(0).split("::", 2);
            retCode = parts[0];
            // An entry without "::", such as "SUCCESS", leaves the message null.
            retMsg = parts.length > 1 ? parts[1] : null;
            // A missing or non-object "data" sets this to null. After a parse failure this line is
            // never reached, so the earlier data stays.
            dataJsonObject = json.optJSONObject("data");
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[parseJsonByte] parse response body error, api=" + api + ", v=" + v + "---" + e.toString());
            retCode = "ANDROID_SYS_JSONDATA_PARSE_ERROR";
            retMsg = "解析JSONDATA错误";
        }
    }

    public boolean isApiSuccess() {
        return "SUCCESS".equals(retCode);
    }

    public boolean isNetworkError() {
        return "ANDROID_SYS_NETWORK_ERROR".equals(retCode);
    }

    /**
     * Either of two codes means the session is no longer valid.
     */
    public boolean isSessionInvalid() {
        return "ERR_SID_INVALID".equals(retCode) || "FAIL_SYS_SESSION_EXPIRED".equals(retCode);
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public byte[] getBytedata() {
        return bytedata;
    }

    public void setBytedata(byte[] bytedata) {
        this.bytedata = bytedata;
    }

    public JSONObject getDataJsonObject() {
        return dataJsonObject;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    public MtopStatistics getMtopStat() {
        return mtopStat;
    }

    public void setMtopStat(MtopStatistics mtopStat) {
        this.mtopStat = mtopStat;
    }

    @Override
    public String toString() {
        return "MtopResponse [api=" + api + ", v=" + v + ", retCode=" + retCode + ", retMsg=" + retMsg
                + ", responseCode=" + responseCode + ", data=" + dataJsonObject + "]";
    }
}
