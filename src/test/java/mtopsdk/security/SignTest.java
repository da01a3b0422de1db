/*
 * Checks two signers against signatures rebuilt inside the test: SignImpl, which holds an app key
 * and secret, and SecuritySignImpl, which gets its pair from StaticDataStore. Api4 is an
 * HMAC-SHA1, keyed by the secret, over an ampersand-joined text. Api4Ext appends the extdata, and
 * Api3 is a nested MD5. One test sends a real call through MtopProxy to a stub gateway that knows
 * the pair, then signs the recorded parameters again. Another covers the inputs for which the
 * signers return null.
 */
package mtopsdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taobao.securityjni.StaticDataStore;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.security.ISign.SignCtx;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignTest {

    private static final String KEY = "sign-app";
    private static final String SECRET = "sign-secret";

    private final Context app = RuntimeEnvironment.getApplication();

    private static String hex(byte[] b, int digits) {
        // BigInteger drops leading zero bytes, so the hex is padded back to full width: 40 digits
        // for SHA-1's 20 bytes, 32 for MD5's 16.
        return String.format("%0" + digits + "x", new BigInteger(1, b));
    }

    private static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), 40);
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)), 32);
    }

    /** The Api4 text the gateway protocol names: ecode&appKey&data&t&api&v&sid&ttid&deviceId&lat&lng. */
    private static String api4Text(Map<String, String> p) {
        // The empty ecode makes the text start with "&", and sid, lat and lng are empty. With
        // callParams this gives "&sign-app&{"q":1}&1700000000&mtop.stub.echo&1.0&&ttid-1&dev-1&&".
        return "&" + KEY + "&" + p.get("data") + "&" + p.get("t") + "&" + p.get("api") + "&" + p.get("v")
                + "&&" + p.get("ttid") + "&" + p.getOrDefault("deviceId", "") + "&&";
    }

    /** The Api3 sign: md5(secret&md5(appKey)&api&v&imei&imsi&md5(data)&t). */
    private static String api3(Map<String, String> p) throws Exception {
        // Both the app key and the data are hashed on their own before the outer MD5 is taken.
        return md5(SECRET + "&" + md5(KEY) + "&" + p.get("api") + "&" + p.get("v") + "&" + p.get("imei") + "&"
                + p.get("imsi") + "&" + md5(p.get("data")) + "&" + p.get("t"));
    }

    private static HashMap<String, String> callParams() {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("api", "mtop.stub.echo");
        p.put("v", "1.0");
        p.put("data", "{\"q\":1}");
        // A fixed time keeps the expected signatures the same on every run.
        p.put("t", "1700000000");
        p.put("appKey", KEY);
        p.put("ttid", "ttid-1");
        p.put("deviceId", "dev-1");
        p.put("imei", "imei-1");
        p.put("imsi", "imsi-1");
        p.put("extdata", "ext-1");
        return p;
    }

    @Test
    public void signImplSignsTheGatewayFields() throws Exception {
        SignImpl sign = new SignImpl();
        sign.setAppKeyPair(KEY, SECRET);
        sign.init(app, 0);
        HashMap<String, String> p = callParams();

        assertEquals(KEY, sign.getAppkey(new SignCtx()));
        assertEquals(hmac(api4Text(p)), sign.getMtopSignApi4(p, KEY));
        assertEquals(hmac(api4Text(p) + "&ext-1"), sign.getMtopSignApi4Ext(p, KEY));
        assertEquals(api3(p), sign.getMtopSignApi3(p, new SignCtx()));
        // Both Api3 overloads must agree. The argument before SignCtx is passed as null.
        assertEquals(api3(p), sign.getMtopSignApi3(p.get("api"), p.get("v"), p.get("imei"), p.get("imsi"),
                p.get("data"), p.get("t"), null, new SignCtx()));
    }

    @Test
    public void securitySignImplCallIsAcceptedByTheGateway() throws Exception {
        StubServer server = StubServer.start(0, null);
        try {
            server.addApp(KEY, SECRET);
            // Registers the pair at index 0 so SecuritySignImpl can find the secret for KEY.
            StaticDataStore.addAppKey(0, KEY, SECRET);
            SecuritySignImpl sign = new SecuritySignImpl();
            SDKConfig.getInstance().setGlobalAppKey(KEY).setGlobalTtid("ttid-1").setGlobalSign(sign)
                    .setGlobalDomain(server.getHost());
            Mtop.instance(app);
            MtopRequest request = new MtopRequest();
            request.setApiName(StubServer.ECHO_API);
            request.setVersion("1.0");
            request.setData("{\"q\":1}");
            MtopResponse response = new MtopProxy(request, null, null, null).syncApiCall();
            assertTrue(response.getRetCode(), response.isApiSuccess());

            List<Map<String, String>> calls = server.getCalls();
            // Copies the parameters the gateway recorded for the last call, then adds imei, imsi
            // and extdata. The recomputed signatures can then be compared with the signer's output
            // for the same map.
            HashMap<String, String> p = new HashMap<String, String>(calls.get(calls.size() - 1));
            p.put("imei", "imei-1");
            p.put("imsi", "imsi-1");
            p.put("extdata", "ext-1");
            SignCtx ctx = new SignCtx();
            assertEquals(KEY, sign.getAppkey(ctx));
            // A key given in the SignCtx is returned instead of the global one.
            assertEquals("own-key", sign.getAppkey(new SignCtx(0, "own-key")));
            assertEquals(hmac(api4Text(p) + "&ext-1"), sign.getMtopSignApi4Ext(p, KEY));
            assertEquals(api3(p), sign.getMtopSignApi3(p, ctx));
            String encoded = sign.encodeParam("{\"q\":1}", ctx);
            // Encoding must change the text, and decoding must restore it.
            assertNotEquals("{\"q\":1}", encoded);
            assertEquals("{\"q\":1}", sign.decodeParam(encoded, ctx));
            assertNotNull(sign.getSecBodyData(p.get("t"), KEY));
        } finally {
            server.stop();
        }
    }

    @Test
    public void nullBranches() {
        HashMap<String, String> p = callParams();
        SignImpl local = new SignImpl();
        local.setAppKeyPair(KEY, SECRET);
        local.init(app, 0);
        // A null time makes the Api3 signature null.
        assertNull(local.getMtopSignApi3(p.get("api"), p.get("v"), "imei", "imsi", p.get("data"), null, null, new SignCtx()));
        p.put("imsi", " ");
        // A blank imsi also gives null.
        assertNull(local.getMtopSignApi3(p, new SignCtx()));
        assertNull(local.getMtopSignApi4(null, KEY));

        SecuritySignImpl notInited = new SecuritySignImpl();
        SecuritySignImpl nullInited = new SecuritySignImpl();
        nullInited.init(null, 0);
        // A signer never inited and one inited with a null context behave the same: every signing
        // call returns null.
        for (SecuritySignImpl sign : new SecuritySignImpl[]{notInited, nullInited}) {
            assertNull(sign.getMtopSignApi3(p, new SignCtx()));
            assertNull(sign.getMtopSignApi4(p, KEY));
            assertNull(sign.getMtopSignApi4Ext(p, KEY));
            assertNull(sign.getSecBodyData("1", KEY));
        }
        StaticDataStore.addAppKey(0, KEY, SECRET);
        SecuritySignImpl inited = new SecuritySignImpl();
        inited.init(app, 0);
        // Even once inited, a blank time or a null app key yields no body data.
        assertNull(inited.getSecBodyData(" ", KEY));
        assertNull(inited.getSecBodyData("1", null));
    }
}
