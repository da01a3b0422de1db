// Stand-in for the security SDK's secret util: the Api3 sign, an MD5 over the request's fields
// and the app key's registered secret.
package com.taobao.securityjni;

import android.content.ContextWrapper;

import com.taobao.securityjni.tools.DataContext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

public class SecretUtil {

    private final StaticDataStore store;

    public SecretUtil(ContextWrapper context) {
        store = new StaticDataStore(context);
    }

    /**
     * md5(ECODE&secret&md5(appKey)&API&V&IMEI&IMSI&md5(DATA)&TIME), ECODE and its "&" only when
     * given; null for a missing field or an app key without a secret.
     */
    public String getSign(HashMap<String, String> params, DataContext ctx) {
        String appKey = store.getAppKey(ctx);
        String secret = StaticDataStore.getAppSecret(appKey);
        if (params == null || secret == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        String ecode = params.get("ECODE");
        if (ecode != null && ecode.length() > 0) {
            text.append(ecode).append('&');
        }
        text.append(secret).append('&').append(md5(appKey));
        String[] keys = {"API", "V", "IMEI", "IMSI", "DATA", "TIME"};
        for (String key : keys) {
            String value = params.get(key);
            if (value == null || value.length() == 0) {
                return null;
            }
            text.append('&').append("DATA".equals(key) ? md5(value) : value);
        }
        return md5(text.toString());
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
