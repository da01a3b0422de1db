/*
 * Wraps the security guard SDK to sign, encode and decode mtop request parameters. init must run
 * first: it resolves an appkey for the index, sets it as the global key, starts the native
 * library's asynchronous initialization and then fills the fields that the other methods rely on.
 * While their helper fields are still null, most methods return null instead of signing. Api3
 * signing goes through SecretUtil with upper-case keys. Api4 and Api4Ext go through the secure
 * signature component with a mapped key set. Encode and decode use UtilWX, and body data comes
 * from the security body component.
 */
package mtopsdk.security;

import android.content.Context;
import android.content.ContextWrapper;

import com.taobao.securityjni.GlobalInit;
import com.taobao.securityjni.SecretUtil;
import com.taobao.securityjni.StaticDataStore;
import com.taobao.securityjni.UtilWX;
import com.taobao.securityjni.tools.DataContext;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.securitybody.ISecurityBodyComponent;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

/**
 * ISign backed by the security guard SDK.
 */
public class SecuritySignImpl implements ISign {


    /**
     * Set by init; both getMtopSignApi3 variants return null while it is null.
     */
    private SecretUtil secretUtil = null;
    /**
     * Used by encodeParam and decodeParam through Put and Get.
     */
    private UtilWX wxUtil = null;

    /**
     * Resolves an appkey from an index; getAppkey falls back to it when the SignCtx carries no
     * appkey.
     */
    private StaticDataStore dataStore = null;


    /**
     * getMtopSignApi4 and getMtopSignApi4Ext log and return null while this is null.
     */
    private SecurityGuardManager sgMgr = null;

    /**
     * getSecBodyData returns null while this is null.
     */
    private ISecurityBodyComponent sbComp = null;


    private static final String TAG = "mtopsdk.SecuritySignImpl";

    /**
     * A null context returns at once and leaves every field null.
     */
    public void init(Context context, int index) {
        if (context == null) {
            TBSdkLog.e(TAG, "[init]SecuritySignImpl init.context is null");
            return;
        }

        // Any Throwable is caught and logged. Fields assigned before the failing step stay set and
        // later ones stay null, so some methods may work while others return null.
        try {
            // load security-guard library and init lib util
            long initStart = System.currentTimeMillis();
            ContextWrapper contextWrapper = new ContextWrapper(context);
            dataStore = new StaticDataStore(contextWrapper);
            // The appkey is looked up by index alone, and the same value goes to the global
            // setting and to the security body component.
            String appkey = dataStore.getAppKey(new DataContext(index, null));
            TBSdkLog.d(TAG, "[init]SecuritySignImpl ISign init.set GlobalAppKey=" + appkey);

            // The global appkey is set before the asynchronous native initialization starts on the
            // same wrapper.
            GlobalInit.SetGlobalAppKey(appkey);
            GlobalInit.GlobalSecurityInitAsyncSo(contextWrapper);

            secretUtil = new SecretUtil(contextWrapper);
            wxUtil = new UtilWX(contextWrapper);

            sgMgr = SecurityGuardManager.getInstance(context);
            sbComp = sgMgr.getSecurityBodyComp();

            sbComp.initSecurityBody(appkey);

            TBSdkLog.d(TAG, "[init]SecuritySignImpl ISign init succeed.init time=" + (System.currentTimeMillis() - initStart));
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[init]SecuritySignImpl init securityguard error." + "---" + e.toString());
        }
    }

    /**
     * An explicit ctx.appkey wins; otherwise the data store resolves it by index. For example,
     * SignCtx(2, null) returns dataStore.getAppKey for index 2.
     */
    public String getAppkey(SignCtx ctx) {
        if (ctx == null){
            return null;
        }else if (ctx.appkey != null){
            return ctx.appkey;
        }else{
            DataContext dataCtx = new DataContext(ctx.index, null);
            return dataStore.getAppKey(dataCtx);
        }
    }

    public String getMtopSignApi3(HashMap<String, String> params, SignCtx ctx) {
        if (params == null || ctx == null || secretUtil == null) {
            return null;
        }
        // The appkey, when present, travels as bytes in extData in the platform default charset;
        // otherwise only the index selects the key.
        DataContext dataCtx = new DataContext(ctx.index, null);
        if (ctx.appkey != null){
            dataCtx.extData = ctx.appkey.getBytes();
        }
        // Keys are renamed to upper case first; an empty params map becomes a null map here.
        return secretUtil.getSign(convertMapKey2UpperCase(params),dataCtx);
    }

    /**
     * Every argument except ecode must be non-null; ECODE is left out of the map when ecode is
     * null.
     */
    public String getMtopSignApi3(String api, String v, String imei, String imsi, String data, String time, String ecode, SignCtx ctx) {
        if (secretUtil == null || ctx == null || api == null || v == null ||
            imei == null || imsi == null || data == null || time == null){
            return null;
        }
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("API", api);
        paramsMap.put("V", v);
        paramsMap.put("IMEI", imei);
        paramsMap.put("IMSI", imsi);
        paramsMap.put("DATA", data);
        paramsMap.put("TIME", time);
        if (ecode != null){
            paramsMap.put("ECODE", ecode);
        }
        DataContext dataCtx = new DataContext(ctx.index, null);
        if (ctx.appkey != null){
            dataCtx.extData = ctx.appkey.getBytes();
        }
        return secretUtil.getSign(paramsMap, dataCtx);
    }

    /**
     * Copies only seven fixed keys, for example "t" to "TIME". Keys missing from the source are
     * stored with null values, other keys are dropped, and a null or empty map yields null.
     */
    public static HashMap<String, String> convertMapKey2UpperCase(Map<String, String> originMap) {
        if (originMap == null || originMap.size() < 1) {
            return null;
        }

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("API", originMap.get("api"));
        paramsMap.put("V", originMap.get("v"));
        paramsMap.put("IMEI", originMap.get("imei"));
        paramsMap.put("IMSI", originMap.get("imsi"));
        paramsMap.put("DATA", originMap.get("data"));
        paramsMap.put("TIME", originMap.get("t"));
        paramsMap.put("ECODE", originMap.get("ecode"));
        return paramsMap;
    }

    /**
     * Maps request parameter names to the keys expected by the security guard signer,
     * replacing missing values with "".
     */
    private HashMap<String, String> convertMapKey2SGKey(Map<String, String> originMap) {
        // A null or empty source yields null; otherwise every one of the eleven keys is present.
        // Lookups are case-sensitive, so "deviceId" must match exactly, and "extdata" maps to EXT.
        if (originMap == null || originMap.size() < 1) {
            return null;
        }

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("ECODE", convertNull2Default(originMap.get("ecode")));
        paramsMap.put("DATA", convertNull2Default(originMap.get("data")));
        paramsMap.put("TIME", convertNull2Default(originMap.get("t")));
        paramsMap.put("API", convertNull2Default(originMap.get("api")));
        paramsMap.put("V", convertNull2Default(originMap.get("v")));
        paramsMap.put("SID", convertNull2Default(originMap.get("sid")));
        paramsMap.put("TTID", convertNull2Default(originMap.get("ttid")));
        paramsMap.put("DEVICEID", convertNull2Default(originMap.get("deviceId")));
        paramsMap.put("LAT", convertNull2Default(originMap.get("lat")));
        paramsMap.put("LNG", convertNull2Default(originMap.get("lng")));
        paramsMap.put("EXT", convertNull2Default(originMap.get("extdata")));
        return paramsMap;
    }

    /**
     * appKey is passed to the signer as given. Any Throwable from signing is logged, and null is
     * returned.
     */
    public String getMtopSignApi4(HashMap<String, String> params, String appKey) {
        if (params == null || appKey == null){
            return null;
        }else {
            if (sgMgr == null) {
                TBSdkLog.e(TAG, "[getMtopSignApi4]SecurityGuardManager is null,please call ISign init()");
                return null;
            }

            String sign = null;
            try{
                SecurityGuardParamContext sgContext = new SecurityGuardParamContext();
                sgContext.appKey = appKey;
                // Request type 4 is the only difference from getMtopSignApi4Ext, which uses 15.
                sgContext.requestType = 4;
                sgContext.paramMap = convertMapKey2SGKey(params);

                ISecureSignatureComponent ssComponent = sgMgr.getSecureSignatureComp();
                sign = ssComponent.signRequest(sgContext);
            }catch(Throwable e){
                TBSdkLog.e(TAG, "[getMtopSignApi4] ISecureSignatureComponent signRequest error", e);
            }

            return sign;
        }
    }

    /**
     * Same flow as getMtopSignApi4 but signs with request type 15.
     */
    public String getMtopSignApi4Ext(HashMap<String, String> params, String appKey) {
        if (params == null || appKey == null){
            return null;
        }else{
            if (sgMgr == null) {
                TBSdkLog.e(TAG, "[getMtopSignApi4Ext]SecurityGuardManager is null,please call ISign init()");
                return null;
            }

            String sign = null;
            try{
                SecurityGuardParamContext sgContext = new SecurityGuardParamContext();
                sgContext.appKey = appKey;
                sgContext.requestType = 15;
                sgContext.paramMap = convertMapKey2SGKey(params);

                ISecureSignatureComponent ssComponent = sgMgr.getSecureSignatureComp();
                sign = ssComponent.signRequest(sgContext);
            }catch(Throwable e){
                TBSdkLog.e(TAG, "[getMtopSignApi4Ext] ISecureSignatureComponent signRequest error", e);
            }
            return sign;
        }
    }

    /**
     * Builds the same DataContext as Api3 signing (index plus optional appkey bytes) and hands the
     * data to UtilWX.Put; a null ctx yields null.
     */
    public String encodeParam(String origindata, SignCtx ctx) {
        if (ctx == null){
            return null;
        }
        DataContext dataCtx = new DataContext(ctx.index, null);
        if (ctx.appkey != null){
            dataCtx.extData = ctx.appkey.getBytes();
        }
        return wxUtil.Put(origindata, dataCtx);
    }

    /**
     * Mirror of encodeParam through UtilWX.Get, with the same DataContext rules.
     */
    public String decodeParam(String cipherdata, SignCtx ctx) {
        if (ctx == null){
            return null;
        }
        DataContext dataCtx = new DataContext(ctx.index, null);
        if (ctx.appkey != null){
            dataCtx.extData = ctx.appkey.getBytes();
        }
        return wxUtil.Get(cipherdata,dataCtx);
    }


    /**
     * A blank time or appKey returns null without calling the SDK. The result is also null when
     * the body component is unset or the call throws.
     */
    public String getSecBodyData(String time, String appKey) {
        if (StringUtils.isBlank(appKey) || StringUtils.isBlank(time)) {
            return null;
        }
        String wua = null;
        try {
            if (this.sbComp != null) {
                wua = sbComp.getSecurityBodyData(time, appKey);
            }
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[getSecBodyData] ISecurityBodyComponent getSecurityBodyData(String,String) error", e);
        }

        return wua;
    }

    /**
     * Keeps every value in the security guard key map non-null.
     */
    private String convertNull2Default(String param) {
        return (null == param) ? "" : param;
    }


}
