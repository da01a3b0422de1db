/*
 * Tests HttpNetwork against a JDK HttpServer on loopback under Robolectric. The /echo handler
 * answers with the method, raw query and body it received, so each test checks the client's
 * encoding by reading the body back; /moved answers with a 302 to /echo. Other tests cover the
 * async callback order, a Content-Length set by the caller, redirects, a refused connection, and a
 * connectivity broadcast reaching Monitor listeners.
 */
package anetwork.channel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;

import anetwork.channel.Network;
import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.Param;
import anetwork.channel.Response;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.Monitor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.network.DefaultBodyHandlerImpl;
import mtopsdk.mtop.network.DefaultRequestImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpNetworkTest {

    private HttpServer server;
    private String base;
    private Context context;

    /** Echoes "METHOD query body" and sets a cookie and a mixed-case header. */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick the port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(in);
            // The raw query is concatenated as a string, so a request without one echoes the word
            // null, as in "POST null a=1+2&b=x".
            byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + in)
                    .getBytes("utf-8");
            // String.valueOf turns a missing Content-Type into "null" instead of failing; the
            // echoed value shows which content type the client sent.
            exchange.getResponseHeaders().add("X-Echo-Type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            // The cookie lets the test check that the client stores Set-Cookie values in
            // CookieManager.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            // A response length of -1 sends no body, and the Location value is relative.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void sendsOverHttpSyncAndAsync() throws Exception {
        Network network = new HttpNetwork(context);

        DefaultRequestImpl post = new DefaultRequestImpl(new URL(base + "/echo"));
        post.setMethod("POST");
        // A POST sends the params as a form body with the space encoded as +, so the query stays
        // null.
        post.setParams(Arrays.asList(new Param("a", "1 2"), new Param("b", "x")));
        Response response = network.syncSend(post, null);
        assertEquals(200, response.getStatusCode());
        assertEquals("POST null a=1+2&b=x", new String(response.getBytedata(), "utf-8"));
        // The header name is looked up lower-cased, and its value list holds the form content type
        // with its charset.
        assertEquals("[application/x-www-form-urlencoded; charset=utf-8]", response.getConnHeadFields().get("x-echo-type").toString());
        assertTrue(CookieManager.getInstance().getCookie(base + "/echo").contains("sid=abc"));

        DefaultRequestImpl get = new DefaultRequestImpl(new URL(base + "/echo"));
        // With no method set this is a GET, so the params go into the query. The body is empty, so
        // the echo is "GET q=v ", 8 bytes including the trailing space.
        get.setParams(Arrays.asList(new Param("q", "v")));
        // A distinct object, so each callback can check that it got the same context back.
        final Object token = new Object();
        final List<Object> calls = new ArrayList<Object>();
        final CountDownLatch done = new CountDownLatch(1);
        network.asyncSend(get, token, new Listener() {
            public boolean onResponseCode(int code, Map<String, List<String>> headers, Object ctx) {
                calls.add(code + " " + headers.containsKey("content-length") + " " + (ctx == token));
                return true;
            }

            public void onDataReceived(NetworkEvent.ProgressEvent event, Object ctx) {
                calls.add(event.getIndex() + " " + event.getSize() + "/" + event.getTotal() + " " + new String(event.getBytedata()));
            }

            public void onFinished(NetworkEvent.FinishEvent event, Object ctx) {
                calls.add(event.getHttpCode() + " " + (event.getStatisticData() != null) + " " + (ctx == token));
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The expected order is the response code with a content-length header, then one progress
        // event with index 1 and all 8 of 8 bytes, then finish with statistic data.
        assertEquals("[200 true true, 1 8/8 GET q=v , 200 true true]", calls.toString());
    }

    @Test
    public void bodyHandlerSendsTheCallersContentLength() throws Exception {
        DefaultRequestImpl request = new DefaultRequestImpl(new URL(base + "/echo"));
        request.setMethod("POST");
        // The caller's Content-Length of 4 is kept even though the handler holds 8 bytes, so the
        // server reads only abcd.
        request.addHeader("Content-Length", "4");
        request.setBodyHandler(new DefaultBodyHandlerImpl("abcdefgh".getBytes("utf-8")));
        Response response = new HttpNetwork(context).syncSend(request, null);
        assertEquals("POST null abcd", new String(response.getBytedata(), "utf-8"));
    }

    @Test
    public void followsRedirectsOnlyWhenAsked() throws Exception {
        DefaultRequestImpl request = new DefaultRequestImpl(new URL(base + "/moved"));
        // Without setFollowRedirects, the 302 itself comes back.
        assertEquals(302, new HttpNetwork(context).syncSend(request, null).getStatusCode());
        request.setFollowRedirects(true);
        // The same request now follows Location to /echo as a GET with no query or body, so the
        // echo is "GET null ".
        assertEquals("GET null ", new String(new HttpNetwork(context).syncSend(request, null).getBytedata(), "utf-8"));
    }

    @Test
    public void failedSendHasNegativeStatus() throws Exception {
        // Binding a port and then closing it gives a port that nothing listens on.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        DefaultRequestImpl request = new DefaultRequestImpl(new URL("http://127.0.0.1:" + port + "/echo"));
        request.setRetryTime(1);
        Response response = new HttpNetwork(context).syncSend(request, null);
        assertNotNull(response);
        // The test requires only a non-null response whose status is below zero.
        assertTrue(response.getStatusCode() < 0);
    }

    @Test
    public void connectivityBroadcastTellsMonitorListeners() {
        NetworkSdkSetting.init(context);
        final List<NetworkStatusHelper.NetworkStatus> seen = new ArrayList<NetworkStatusHelper.NetworkStatus>();
        INetworkStatusListener listener = new INetworkStatusListener() {
            public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
                seen.add(status);
            }

            public void onNetworkQualityChanged() {
            }
        };
        Monitor.addListener(listener);
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the broadcast is expected to read as status NO.
            shadowOf(cm).setActiveNetworkInfo(null);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs the queued broadcast receiver on the main looper before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(NetworkStatusHelper.NetworkStatus.NO, NetworkStatusHelper.getStatus());
            // Exactly one NO must have reached the listener.
            assertEquals(Arrays.asList(NetworkStatusHelper.NetworkStatus.NO), seen);
        } finally {
            // Removed in finally, so the listener is unregistered even when an assert fails.
            Monitor.removeListener(listener);
        }
    }

    /**
     * Joins the three callback interfaces, so one anonymous class can receive the code, progress
     * and finish calls.
     */
    private interface Listener extends NetworkCallBack.ProgressListener, NetworkCallBack.FinishListener,
            NetworkCallBack.ResponseCodeListener {
    }
}
