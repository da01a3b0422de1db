/*
 * Tests calls through MtopProxy and Mtop's async builder against a local StubServer that echoes
 * data and records each request. startGateway, shared with MtopCacheTest, registers one app, signs
 * with its key pair, turns SPDY off, clears the stored time offset and starts the library. setUp
 * keeps that SignImpl so a test can change its secret. echo builds an echo request and asyncCall
 * waits for the finish listener. The tests cover success, a wrong signature, a skewed server clock
 * that the library corrects, and an unreachable gateway.
 */
package mtopsdk.mtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.global.SwitchConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.security.SignImpl;
import mtopsdk.xstate.XState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MtopProxyTest {

    private StubServer server;
    private SignImpl sign;

    @Before
    public void setUp() throws Exception {
        server = startGateway();
        // This is the SignImpl that startGateway installed, so setAppKeyPair on it changes how
        // later calls are signed.
        sign = (SignImpl) SDKConfig.getInstance().getGlobalSign();
    }

    /**
     * The stand-in gateway on 127.0.0.1 knowing app-1, and the library started against it over HTTP.
     */
    public static StubServer startGateway() throws Exception {
        StubServer server = StubServer.start(0, null);
        server.addApp("app-1", "secret-1");
        SignImpl sign = new SignImpl();
        sign.setAppKeyPair("app-1", "secret-1");
        SDKConfig.getInstance().setGlobalAppKey("app-1").setGlobalTtid("ttid-1").setGlobalSign(sign)
                .setGlobalDomain(server.getHost());
        SwitchConfig.getInstance().setGlobalSpdySwitchOpen(false);
        // Clearing t_offset drops any correction an earlier test left, so each test starts from
        // the device clock.
        XState.setValue("t_offset", null);
        Mtop.instance(RuntimeEnvironment.getApplication());
        return server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MtopRequest echo(String data) {
        MtopRequest request = new MtopRequest();
        request.setApiName(StubServer.ECHO_API);
        request.setVersion("1.0");
        request.setData(data);
        return request;
    }

    /** Sends the call through Mtop's builder and waits for the finish listener. */
    static MtopResponse asyncCall(MtopRequest request, Map<String, String> headers) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The listener runs on another thread; the AtomicReference hands its response to the
        // waiting caller.
        final AtomicReference<MtopResponse> result = new AtomicReference<MtopResponse>();
        Mtop.instance(null).build(request, "ttid-1").headers(headers).addListener(new DefaultMtopCallback() {
            @Override
            public void onFinished(MtopFinishEvent event, Object context) {
                result.set(event.getMtopResponse());
                done.countDown();
            }
        }).asyncRequest();
        // Fails after 10 s with "no answer" instead of hanging.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void echoCallAnswersTheDataSent() throws Exception {
        MtopResponse async = asyncCall(echo("{\"word\":\"hello\"}"), Collections.singletonMap("m-async", "11"));
        assertTrue(async.getRetCode(), async.isApiSuccess());
        assertEquals("hello", async.getDataJsonObject().getString("word"));
        assertTrue(async.getHeaderFields().containsKey("content-type"));
        // The server records each call's headers; the first is this async call, carrying m-async
        // and the ttid set in startGateway.
        Map<String, String> sent = server.getCalls().get(0);
        assertEquals("11", sent.get("m-async"));
        assertEquals("ttid-1", sent.get("ttid"));

        MtopResponse sync = new MtopProxy(echo("{\"n\":2}"), null, null, null).syncApiCall();
        assertTrue(sync.getRetCode(), sync.isApiSuccess());
        assertEquals(2, sync.getDataJsonObject().getInt("n"));
        assertEquals(200, sync.getResponseCode());
    }

    @Test
    public void errorsAndTimeCorrection() throws Exception {
        // a wrong secret
        sign.setAppKeyPair("app-1", "wrong");
        // The server rejects a signature made with the wrong secret.
        MtopResponse illegal = new MtopProxy(echo("{}"), null, null, null).syncApiCall();
        assertEquals("FAIL_SYS_ILLEGAL_ACCESS", illegal.getRetCode());
        // The right secret is restored before the next step.
        sign.setAppKeyPair("app-1", "secret-1");

        // the gateway's clock an hour ahead: refused, corrected through the timestamp API, then accepted
        server.setClockOffsetSeconds(3600);
        // The first call is refused as expired, and the library then calls the timestamp API, as
        // the last recorded call shows.
        MtopResponse expired = asyncCall(echo("{}"), null);
        assertEquals("FAIL_SYS_REQUEST_EXPIRED", expired.getRetCode());
        List<Map<String, String>> calls = server.getCalls();
        assertEquals(StubServer.TIMESTAMP_API, calls.get(calls.size() - 1).get("api"));
        // t_offset holds the difference in seconds; a 2 s margin around 3600 allows for the time
        // the calls take.
        long offset = Long.parseLong(XState.getValue("t_offset"));
        assertTrue("t_offset " + offset, Math.abs(offset - 3600) <= 2);
        // With the offset applied, the next call is accepted.
        assertTrue(new MtopProxy(echo("{}"), null, null, null).syncApiCall().isApiSuccess());

        // the gateway down
        int closedPort;
        // Binding port 0 and then closing the socket leaves a free local port that refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SDKConfig.getInstance().setGlobalDomain("127.0.0.1:" + closedPort);
        MtopResponse down = new MtopProxy(echo("{}"), null, null, null).syncApiCall();
        // Both the sync and async paths report a network error; the async one uses the code
        // ANDROID_SYS_NETWORK_ERROR.
        assertTrue(down.getRetCode(), down.isNetworkError());
        MtopResponse downAsync = asyncCall(echo("{}"), null);
        assertEquals("ANDROID_SYS_NETWORK_ERROR", downAsync.getRetCode());
    }
}
