package mtopsdk.security;

import android.content.Context;

import java.util.HashMap;

/**
 * Signing and parameter encoding used by mtop requests.
 */
public interface ISign{

    /**
     * Must run before the other methods; SecuritySignImpl returns null from its signing methods
     * while the objects built here are still null.
     */
    public void init(Context context, int index);

    /**
     * @return the appkey carried by ctx, or the one stored for ctx.index
     */
    public String getAppkey(SignCtx ctx);

    public String getMtopSignApi3(HashMap<String, String> params, SignCtx ctx);

    public String getMtopSignApi3(String api, String v, String imei, String imsi, String data, String time, String ecode, SignCtx ctx);

    /**
     * The Api4 variants take the appkey directly instead of a SignCtx.
     */
    public String getMtopSignApi4(HashMap<String, String> params, String appKey);

    public String getMtopSignApi4Ext(HashMap<String, String> params, String appKey);

    public String encodeParam(String origindata, SignCtx ctx);

    public String decodeParam(String cipherdata, SignCtx ctx);

    /**
     * @return wua
     */
    public String getSecBodyData(String time, String appKey);

    /**
     * Selects the appkey used for signing, either directly or by index.
     */
    public static class SignCtx{
        /**
         * When non-null this appkey takes precedence over index.
         */
        public String appkey = null;

        public int index;

        public SignCtx(int index, String appkey){
            this.index = index;
            this.appkey = appkey;
        }

        public SignCtx(){}
    }

}
