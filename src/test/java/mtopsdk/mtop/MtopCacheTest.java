/*
 * Checks that an API marked for offline use answers from its cache once the gateway is gone. The
 * test starts the library over HTTP against a local StubServer and registers a cache setting for
 * the echo API whose key ignores the ts field. It fills the cache with one sync call and stops the
 * server. Later calls then show which requests the cache serves and which end in a network error.
 */
package mtopsdk.mtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.cache.domain.ApiCacheDo;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.global.SwitchConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.security.SignImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MtopCacheTest {

    @Test
    public void offlineOpApiFallsBackOnItsCachedAnswer() throws Exception {
        StubServer server = StubServer.start(0, null);
        server.addApp("app-c", "secret-c");
        SignImpl sign = new SignImpl();
        sign.setAppKeyPair("app-c", "secret-c");
        SDKConfig.getInstance().setGlobalAppKey("app-c").setGlobalSign(sign).setGlobalDomain(server.getHost());
        // SPDY off keeps calls on plain HTTP to the local server.
        SwitchConfig.getInstance().setGlobalSpdySwitchOpen(false);
        Mtop.instance(RuntimeEnvironment.getApplication());

        ApiCacheDo apiCacheDo = new ApiCacheDo();
        apiCacheDo.api = StubServer.ECHO_API;
        apiCacheDo.v = "1.0";
        apiCacheDo.blockName = "b-echo";
        apiCacheDo.cache = true;
        apiCacheDo.offlineOp = true;
        // Leaving ts out of the cache key makes data that differs only in ts map to the same
        // entry.
        apiCacheDo.excludeQueryList = Arrays.asList("ts");
        CacheConfigManager.getInstance().addApiCacheDoToGroup(apiCacheDo.getKey(), apiCacheDo);

        String data = "{\"item\":\"kept\",\"ts\":1}";
        // a sync call has written the cache when it returns (an async one writes after its listener)
        assertTrue(new MtopProxy(MtopProxyTest.echo(data), null, null, null).syncApiCall().isApiSuccess());
        // From here on, every answer must come from the cache or fail.
        server.stop();

        // a field the setting excludes is not part of the cache key
        MtopResponse fromCache = MtopProxyTest.asyncCall(MtopProxyTest.echo("{\"item\":\"kept\",\"ts\":2}"), null);
        assertTrue(fromCache.getRetCode(), fromCache.isApiSuccess());
        // The cached body still holds the item from the first call.
        assertEquals("kept", fromCache.getDataJsonObject().getString("item"));

        // other data is another cache key; without offlineOp the cache is not read
        assertTrue(new MtopProxy(MtopProxyTest.echo("{\"item\":\"new\"}"), null, null, null).syncApiCall().isNetworkError());
        // Once offlineOp is false, even the cached data gives a network error.
        apiCacheDo.offlineOp = false;
        assertTrue(new MtopProxy(MtopProxyTest.echo(data), null, null, null).syncApiCall().isNetworkError());
    }
}
