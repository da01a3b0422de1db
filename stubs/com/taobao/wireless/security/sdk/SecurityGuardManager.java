// Stand-in for the security guard SDK's manager: signs with the secrets registered in the
// stand-in StaticDataStore. Request type 4 is HMAC-SHA1 (lower-case hex) over
// ECODE&appKey&DATA&TIME&API&V&SID&TTID&DEVICEID&LAT&LNG, type 15 the same with &EXT after it;
// the security body is that HMAC over time&appKey.
package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.taobao.securityjni.StaticDataStore;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.securitybody.ISecurityBodyComponent;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * getInstance ignores its context and returns one shared manager, so the set of initialised
 * security-body app keys is shared by the whole process. A security body is null until
 * initSecurityBody has run for that key. A field missing from the param map is joined into the
 * signed text as the word "null".
 */
public class SecurityGuardManager {

    private static final SecurityGuardManager instance = new SecurityGuardManager();

    private static final String[] API4_FIELDS = {"DATA", "TIME", "API", "V", "SID", "TTID", "DEVICEID", "LAT", "LNG"};

    /** App keys whose security body was initialised. */
    private final Set<String> bodyAppKeys = ConcurrentHashMap.newKeySet();

    public static SecurityGuardManager getInstance(Context context) {
        return instance;
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return new ISecureSignatureComponent() {
            @Override
            public String signRequest(SecurityGuardParamContext ctx) {
                if (ctx.paramMap == null) {
                    return null;
                }
                StringBuilder base = new StringBuilder(ctx.paramMap.get("ECODE"));
                base.append('&').append(ctx.appKey);
                for (String field : API4_FIELDS) {
                    base.append('&').append(ctx.paramMap.get(field));
                }
                if (ctx.requestType == 15) {
                    base.append('&').append(ctx.paramMap.get("EXT"));
                }
                return hmacSha1(base.toString(), ctx.appKey);
            }
        };
    }

    public ISecurityBodyComponent getSecurityBodyComp() {
        return new ISecurityBodyComponent() {
            @Override
            public void initSecurityBody(String appKey) {
                if (appKey != null) {
                    bodyAppKeys.add(appKey);
                }
            }

            @Override
            public String getSecurityBodyData(String time, String appKey) {
                return bodyAppKeys.contains(appKey) ? hmacSha1(time + "&" + appKey, appKey) : null;
            }
        };
    }

    /** Lower-case hex HMAC-SHA1 keyed with the app key's secret; null without a secret. */
    private static String hmacSha1(String text, String appKey) {
        String secret = StaticDataStore.getAppSecret(appKey);
        if (secret == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] d = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
