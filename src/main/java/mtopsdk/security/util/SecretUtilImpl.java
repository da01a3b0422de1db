/*
 * Computes request signatures from query parameters and the appKey and appSecret held in a
 * DataContext. Each method first rejects a null map or context and a blank key or secret, logging
 * and returning null. getMtopSignApi4 and getMtopSignApi4Ext pass named map entries to the
 * matching HmacSha1Utils.getSign overload, while getMtopSign builds its own '&'-joined text and
 * digests it with DigestUtils.md5ToHex. In all three the stored secret is Base64-decoded before
 * use, and any exception is logged and gives null.
 */
package mtopsdk.security.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

public class SecretUtilImpl implements ISecretUtil {

    @Override
    public String getMtopSignApi4(HashMap<String, String> queryParm, DataContext context) {
        if(queryParm == null || context == null){
            TBSdkLog.e(TAG, "ctx or map is null");
            return null;
        }
        String appKey = context.getAppKey();
        String appSecret = context.getAppSecret();
        if(StringUtils.isBlank(appKey) || StringUtils.isBlank(appSecret)){
            TBSdkLog.e(TAG, "appKey or appSecret is blank");
            return null;
        }
        String signStr = null;
        try {
            // An absent key gives null, which becomes an empty segment for the optional fields.
            // The decoded secret is rebuilt as a String with the default charset, then re-encoded
            // as UTF-8 inside generateSign.
            signStr = HmacSha1Utils.getSign(queryParm.get("ecode"), appKey, queryParm.get("data"),
				                          queryParm.get("t"), queryParm.get("api"),
				                          queryParm.get("v"), queryParm.get("sid"),
				                          queryParm.get("ttid"), queryParm.get("deviceId"), 
				                          queryParm.get("lat"), queryParm.get("lng"),
				                          new String(Base64.decode(appSecret.getBytes(), Base64.DEFAULT)));
        } catch (Exception e) {
            TBSdkLog.e(TAG, "execute getMtopSignApi4 error --" + e.toString());
        }
        // Null if decoding threw or if HmacSha1Utils itself returned null.
        return signStr;
    }

    @Override
    public String getMtopSignApi4Ext(HashMap<String, String> queryParm, DataContext context) {
        if(queryParm == null || context == null){
            TBSdkLog.e(TAG, "ctx or map is null");
            return null;
        }
        String appKey = context.getAppKey();
        String appSecret = context.getAppSecret();
        if(StringUtils.isBlank(appKey) || StringUtils.isBlank(appSecret)){
            TBSdkLog.e(TAG, "appKey or appSecret is blank");
            return null;
        }
        String signStr = null;
        try {
            // Same fields as getMtopSignApi4 plus the "extdata" entry as the last signed field.
            signStr = HmacSha1Utils.getSign(queryParm.get("ecode"), appKey, queryParm.get("data"),
				                          queryParm.get("t"), queryParm.get("api"),
				                          queryParm.get("v"), queryParm.get("sid"),
				                          queryParm.get("ttid"), queryParm.get("deviceId"),
				                          queryParm.get("lat"), queryParm.get("lng"),
				                          queryParm.get("extdata"),
				                          new String(Base64.decode(appSecret.getBytes(), Base64.DEFAULT)));
        } catch (Exception e) {
            TBSdkLog.e(TAG, "execute getMtopSignApi4 error --" + e.toString());
        }
        return signStr;
    }

    private static final String TAG = "mtopsdk.SecretUtilImpl";
    private static final String SPLIT_STR = "&";

	@Override
	public String getMtopSign(HashMap<String, String> queryParm, DataContext context) {
		if(queryParm == null || context == null){
			TBSdkLog.e(TAG, "ctx or map is null");
			return null;
		}
		String appKey = context.getAppKey();
		String appSecret = context.getAppSecret();
		if(StringUtils.isBlank(appKey) || StringUtils.isBlank(appSecret)){
			TBSdkLog.e(TAG, "appKey or appSecret is blank");
			return null;
		}
		String strApi = queryParm.get("api");
		String strV = queryParm.get("v");
		String strImei = queryParm.get("imei");
		String strImsi = queryParm.get("imsi");
		String strData = queryParm.get("data");
		String strTimestamp = queryParm.get("t");
		String ecode = queryParm.get("ecode");
		// Unlike the HMAC paths, this one requires api, v, imei, imsi, data and t to be non-blank;
		// only ecode is optional.
		if (StringUtils.isBlank(strApi) || StringUtils.isBlank(strV)
				|| StringUtils.isBlank(strImei) || StringUtils.isBlank(strImsi)
				|| StringUtils.isBlank(strData) || StringUtils.isBlank(strTimestamp)) {
			TBSdkLog.e(TAG, "protocol param is blank");
			return null;
		}
		String signStr = null;
		try {
			String appKeyMd5 = DigestUtils.md5ToHex(new ByteArrayInputStream(appKey.getBytes("utf-8")));
			String dataMd5 = DigestUtils.md5ToHex(new ByteArrayInputStream(strData.getBytes("utf-8")));
			StringBuffer text = new StringBuffer();
			// A blank ecode drops both the field and its separator instead of leaving an empty
			// segment; with ecode "E" the text starts "E&" followed by the decoded secret.
			if(StringUtils.isNotBlank(ecode)){
			    text.append(ecode).append(SPLIT_STR);
			}
			
			// The decoded secret goes in as text, while appKey and data go in as their md5ToHex
			// forms; the order is secret, appKey digest, api, v, imei, imsi, data digest, t.
			text.append(new String(Base64.decode(appSecret.getBytes(), Base64.DEFAULT)))
					.append(SPLIT_STR).append(appKeyMd5)
					.append(SPLIT_STR).append(strApi)
					.append(SPLIT_STR).append(strV)
					.append(SPLIT_STR).append(strImei)
					.append(SPLIT_STR).append(strImsi)
					.append(SPLIT_STR).append(dataMd5)
					.append(SPLIT_STR).append(strTimestamp);
			// The signature is the md5ToHex of the UTF-8 bytes of the whole joined text.
			signStr = DigestUtils.md5ToHex(new ByteArrayInputStream(text.toString().getBytes("utf-8")));
		} catch (Exception e) {
			TBSdkLog.e(TAG, "execute getMtopSign() error --" + e.toString());
		}
		return signStr;
	}
}
