/*
 * Signs mtop requests locally with an appkey and appSecret pair through SecretUtilImpl. init
 * creates the signer, stores a DataContext at index 0 from the current pair and publishes the
 * appkey to XState. Api3 signing picks its DataContext from appKeyMap by SignCtx.index, while Api4
 * and Api4Ext build a fresh DataContext from the current fields. Encoding and decoding return
 * their input unchanged, and no body data is produced. A pair set by setAppKeyPair reaches the map
 * entry only if init runs afterwards.
 */
package mtopsdk.security;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.security.util.DataContext;
import mtopsdk.security.util.ISecretUtil;
import mtopsdk.security.util.SecretUtilImpl;
import mtopsdk.xstate.XState;

/**
 * ISign that signs locally with an appkey/appSecret pair.
 */
public class SignImpl implements ISign {

    /**
     * Created in init; the sign methods call it, so init must come first.
     */
    private ISecretUtil secretUtil;

    /**
     * Current pair read by init and by the Api4 methods.
     */
    private String appKey = "YOUR_APP_KEY";

    private String appSecret = "YOUR_APP_SECRET";

    /**
     * Index to DataContext; getAppkey and Api3 signing look entries up by SignCtx.index.
     */
    private HashMap<Integer, DataContext> appKeyMap = new HashMap<Integer, DataContext>();

    private static final String TAG = "mtopsdk.SignImp";

    public SignImpl() {
    }

    @Override
    public void init(Context context, int index) {
        // The context and index arguments are unused. Each call replaces the signer and overwrites
        // the index-0 entry with the current pair.
        secretUtil = new SecretUtilImpl();
        DataContext dataContext = new DataContext(0, appKey, appSecret);
        appKeyMap.put(dataContext.getIndex(), dataContext);
        TBSdkLog.i(TAG, "put " + dataContext.toString() + " in appKeyMap");

        // Publishes the appkey to XState under "appKey".
        XState.setValue("appKey", appKey);
        TBSdkLog.d(TAG, "[SignImpl] ISign init succeed.");
    }

    @Override
    public String getAppkey(SignCtx ctx) {
        if (ctx == null){
            return null;
        }else if (ctx.appkey != null){
            return ctx.appkey;
        }else if (appKeyMap.get(ctx.index) != null){
            return appKeyMap.get(ctx.index).getAppKey();
        }else{
            return null;
        }
    }

    @Override
    public String getMtopSignApi3(HashMap<String, String> params, SignCtx ctx) {
        if (params != null && ctx != null) {
            // Only ctx.index picks the DataContext here; ctx.appkey is not consulted, and params
            // keys pass through as given.
            DataContext dataCtx = appKeyMap.get(ctx.index);
            return secretUtil.getMtopSign(params, dataCtx);
        }
        TBSdkLog.e(TAG, "Params involved in sign is invalid");
        return null;
    }

    public String getMtopSignApi3(String api, String v, String imei, String imsi, String data, String time, String ecode, SignCtx ctx) {
        if (ctx == null || api == null || v == null ||
            imei == null || imsi == null || data == null || time == null){
            TBSdkLog.e(TAG, "Params involved in sign is invalid");
            return null;
        }
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // Uses lowercase keys, with time under "t", in the same form as a params map passed to the
        // other overload.
        paramsMap.put("api", api);
        paramsMap.put("v", v);
        paramsMap.put("imei", imei);
        paramsMap.put("imsi", imsi);
        paramsMap.put("data", data);
        if (ecode != null){
            paramsMap.put("ecode", ecode);
        }
        paramsMap.put("t", time);
        DataContext dataCtx = appKeyMap.get(ctx.index);
        return secretUtil.getMtopSign(paramsMap, dataCtx);
    }

    @Override
    public String getMtopSignApi4(HashMap<String, String> params, String appKey) {
        if (params != null && appKey != null){
            // Signs with this instance's appKey and appSecret fields; the appKey argument is only
            // checked for null.
            DataContext dataCtx = new DataContext(0, this.appKey, appSecret);
            return secretUtil.getMtopSignApi4(params, dataCtx);
        } else {
            TBSdkLog.e(TAG, "[getMtopSignApi4]Params involved in sign is invalid");
            return null;
        }
    }

    @Override
    public String getMtopSignApi4Ext(HashMap<String, String> params, String appKey) {
        if (params != null && appKey != null){
            DataContext dataCtx = new DataContext(0, this.appKey, appSecret);
            // Same DataContext construction as getMtopSignApi4, but via getMtopSignApi4Ext.
            return secretUtil.getMtopSignApi4Ext(params, dataCtx);
        } else {
            TBSdkLog.e(TAG, "[getMtopSignApi4Ext]Params involved in sign is invalid");
            return null;
        }
    }

    @Override
    public String encodeParam(String origindata, SignCtx ctx) {
        // Returns the input unchanged, including null.
        return origindata;
    }

    @Override
    public String decodeParam(String cipherdata, SignCtx ctx) {
        return cipherdata;
    }

    @Override
    public String getSecBodyData(String time, String appKey) {
        // Returns null for every input.
        return null;
    }

    public void setAppKeyPair(String appKey, String appSecret) {
        // Blank values are logged but still stored.
        if (StringUtils.isBlank(appKey) || StringUtils.isBlank(appSecret)){
            TBSdkLog.e(TAG, "appkey or appSecret is blank");
        }
        this.appKey = appKey;
        // The secret is stored Base64-encoded. The index-0 entry created by an earlier init keeps
        // the old pair.
        this.appSecret = new String(Base64.encode(appSecret.getBytes(), Base64.DEFAULT));
    }

    public HashMap<Integer, DataContext> getAppKeyMap() {
        return appKeyMap;
    }

    /**
     * Replaces the map reference; getAppKeyMap returns the live map, so callers can change entries
     * directly.
     */
    public void setAppKeyMap(HashMap<Integer, DataContext> appKeyMap) {
        this.appKeyMap = appKeyMap;
    }
}
