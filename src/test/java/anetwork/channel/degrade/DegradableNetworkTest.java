/*
 * Exercises DegradableNetwork and DegradableNetworkDegate against a scripted loopback socket
 * server under Robolectric. Each test queues script words before the send they shape, then checks
 * status codes, whether the answer came over SPDY, and how many request heads reached the server.
 * A degrade that should last across calls is checked by advancing the main looper's clock six
 * minutes, after which SPDY is expected again. The persistent-link test uses a separate StubServer
 * for pushes and the scripted server for the heartbeat.
 */
package anetwork.channel.degrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.aidl.ssl.ParcelableSslPublickey;
import anetwork.channel.ssl.ISslCallback;
import anetwork.channel.ssl.constant.SslMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import mtopsdk.mtop.network.DefaultRequestImpl;
import mtopsdk.mtop.network.ssl.SslConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DegradableNetworkTest {

    private Context context;
    /**
     * sessionFailureBranches replaces this field mid-test, so tearDown closes whichever server is
     * current at the end.
     */
    private Server server;

    /**
     * Answers each connection by the next word of its script ("ok" when none is left): "ok" a gzip
     * body, "badzip" a gzip-marked body that is no gzip, "drop" closes it unread, "garbage" a broken status line, "badcert" "ok" with a
     * certificate that is no certificate, "open" a chunked answer left open. Keeps every request head.
     */
    private static class Server extends Thread {
        /**
         * Bound to loopback on a port the system picks, so tests never clash on a fixed port; the
         * backlog is 50.
         */
        final ServerSocket socket;
        /**
         * One word is taken per accepted connection. An empty queue gives null, which falls
         * through to the plain gzip answer.
         */
        final BlockingQueue<String> script = new LinkedBlockingQueue<String>();
        /**
         * The server thread writes this list while the test thread reads it, which is why it is a
         * copy-on-write list.
         */
        final List<String> heads = new CopyOnWriteArrayList<String>();

        Server() throws Exception {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            // Daemon, so a thread blocked in accept cannot keep the JVM alive. It starts at once
            // so the socket is accepting before the test's first call.
            setDaemon(true);
            start();
        }

        /**
         * An https URL points at the same plain socket; this server never speaks TLS.
         */
        String url(String scheme) {
            return scheme + "://127.0.0.1:" + socket.getLocalPort() + "/x";
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket s = socket.accept();
                    // The word is taken at accept time, before anything is read, so a dropped
                    // connection still uses up its word.
                    String action = script.poll();
                    if ("drop".equals(action)) {
                        s.close();
                        continue;
                    }
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // Reads byte by byte until the blank line that ends the head; any request body
                    // is left unread.
                    while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
                        head.write(in.read());
                    }
                    // Only the head is kept. That lets tests count the connections that got as far
                    // as a full request and check the request's lines.
                    heads.add(head.toString("UTF-8"));
                    OutputStream out = s.getOutputStream();
                    if ("garbage".equals(action)) {
                        // A status line with no numeric code, which the client cannot parse.
                        out.write("HTTP/1.1 abc\r\n\r\n".getBytes("UTF-8"));
                    } else if ("open".equals(action)) {
                        // Chunked encoding with no chunk ever sent. The continue skips the close,
                        // so this connection stays open while the thread goes back to accept.
                        out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes("UTF-8"));
                        out.flush();
                        continue;
                    } else {
                        // The body is "hello spdy" gzipped, except for the badzip answer.
                        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
                        GZIPOutputStream z = new GZIPOutputStream(gzip);
                        z.write("hello spdy".getBytes("UTF-8"));
                        z.close();
                        if ("badzip".equals(action)) {
                            // reset drops the compressed bytes, so the body is plain text that is
                            // still marked Content-Encoding gzip.
                            gzip.reset();
                            gzip.write("not gzip".getBytes("UTF-8"));
                        }
                        // X-Mixed-Case lets tests check that header names come back lower-cased.
                        // Content-Length is computed after any badzip swap, so it matches the
                        // bytes actually sent. Connection: close matches the socket being closed
                        // after one answer.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nX-Mixed-Case: v\r\n"
                                + ("badcert".equals(action) ? "X-Ssl-Cert: AAAA\r\nX-Ssl-Seqnum: 9\r\n" : "")
                                + "Content-Length: " + gzip.size() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                        gzip.writeTo(out);
                    }
                    out.flush();
                    s.close();
                }
            } catch (Exception e) {
                // closed
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new Server();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the listening socket stops the server thread through the exception in run.
        server.socket.close();
    }

    /**
     * Builds a new DegradableNetwork for every call, so the later asserts that expect a degrade to
     * persist rely on state outliving one instance. ssl may be null.
     */
    private Response get(String url, ISslCallback ssl) throws Exception {
        DefaultRequestImpl request = new DefaultRequestImpl(new URL(url));
        request.setSslCallback(ssl);
        return new DegradableNetwork(context).syncSend(request, null);
    }

    @Test
    public void getOverSpdyGivesStatusLowerCaseHeadersAndUnzippedBody() throws Exception {
        // The script is empty, so this is the plain gzip answer.
        Response response = get(server.url("http"), null);

        assertEquals(200, response.getStatusCode());
        assertTrue(response.getStatisticData().isSpdy);
        assertEquals("v", response.getConnHeadFields().get("x-mixed-case").get(0));
        assertEquals("hello spdy", new String(response.getBytedata(), "UTF-8"));

        // a body that does not unzip is a failure, not the raw bytes as data
        server.script.add("badzip");
        Response broken = get(server.url("http"), null);
        // The test expects -9 for a body that fails to unzip, together with an empty byte array
        // rather than null.
        assertEquals(-9, broken.getStatusCode());
        assertEquals(0, broken.getBytedata().length);
    }

    @Test
    public void getWaitsOnTheFutureADegradeSwapsIn() throws Exception {
        // Opened when setDelegate is entered, which is what lets the old future's get return.
        final CountDownLatch swapping = new CountDownLatch(1);
        // The first delegate gives -1, and its get blocks until the swap has begun.
        final FutureResult result = new FutureResult(new ParcelableFutureResponse(new NetworkResponse(-1)) {
            @Override
            public NetworkResponse get(long timeoutMs) {
                try {
                    swapping.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.get(timeoutMs);
            }
        }) {
            @Override
            public void setDelegate(ParcelableFuture future) {
                swapping.countDown();
                try {
                    // The new delegate is set only 300 ms after the old get has returned -1. A 200
                    // below therefore shows that FutureResult waits for the swapped-in future
                    // instead of handing back the old answer.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                super.setDelegate(future);
            }
        };
        // The swap runs on another thread while this thread blocks in get; the 5000 ms limit
        // bounds the wait.
        new Thread(() -> result.refreshDelegate(new ParcelableFutureResponse(new NetworkResponse(200)))).start();
        assertEquals(200, result.get(5000).getStatusCode());
    }

    @Test
    public void droppedSessionIsSentOverHttpAtOnceAndSpdyRecoversLater() throws Exception {
        // The first connection is closed before its head is read, which breaks the SPDY session.
        server.script.add("drop");
        long start = System.currentTimeMillis();
        Response first = get(server.url("http"), null);

        assertEquals(200, first.getStatusCode());
        assertFalse(first.getStatisticData().isSpdy);
        // Finishing in under 5 s shows the request went over HTTP within the same call, not after
        // a long wait.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // The next call also skips SPDY, so the degrade outlasts the call that failed.
        assertFalse(get(server.url("http"), null).getStatisticData().isSpdy);

        // Six minutes of main-looper time pass in Robolectric without any real waiting; after them
        // SPDY is expected back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(get(server.url("http"), null).getStatisticData().isSpdy);
    }

    @Test
    public void sessionFailureBranches() throws Exception {
        // a broken answer: ACallback's retry() sends again over a new SPDY session
        server.script.add("garbage");
        Response retried = get(server.url("http"), null);
        assertEquals(200, retried.getStatusCode());
        assertTrue(retried.getStatisticData().isSpdy);
        // Two heads are expected: one from the garbage answer's connection and one from the retry.
        assertEquals(2, server.heads.size());

        // https with no SSL key: -13, never moved to HTTP, also once SPDY-SSL is degraded
        ISslCallback noKey = new ISslCallback() {
            public int sslMode() {
                return SslMode.SSL_0_RTT.intValue();
            }

            public int putCertificate(byte[] cert, int seqnum) {
                return -1;
            }

            public ParcelableSslPublickey getPublicKey() {
                return null;
            }
        };
        // Runs twice, so the second round checks for the same -13 after the first round has
        // degraded SPDY-SSL.
        for (int i = 0; i < 2; i++) {
            final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
            DefaultRequestImpl request = new DefaultRequestImpl(new URL(server.url("https")));
            request.setSslCallback(noKey);
            request.setRetryTime(1);
            // asyncSend reports through the finish listener, possibly on another thread, so the
            // code is handed over through a blocking queue.
            new DegradableNetwork(context).asyncSend(request, null, new NetworkCallBack.FinishListener() {
                public void onFinished(NetworkEvent.FinishEvent event, Object ctx) {
                    codes.add(event.getHttpCode());
                }
            });
            // poll gives null after 5 s, which fails the assert instead of hanging the test.
            assertEquals(Integer.valueOf(-13), codes.poll(5, TimeUnit.SECONDS));
        }
        // Still two heads, so neither https attempt put a request on the server and neither fell
        // back to plain HTTP.
        assertEquals(2, server.heads.size());

        // a certificate that is not usable (-2030): SPDY-SSL goes to HTTP and does not recover
        // (another server: the https failure above saved this one's SPDY-SSL degrade)
        server.socket.close();
        // A fresh server with an empty head list; the old server's thread ends along with its
        // closed socket.
        server = new Server();
        server.script.add("badcert");
        // The SDK's own SSL callback, so the badcert headers reach real certificate handling.
        ISslCallback ssl = SslConfig.instance().getSslCallback(context);
        Response degraded = get(server.url("http"), ssl);
        assertEquals(200, degraded.getStatusCode());
        // Served with a 200 but not over SPDY, so the bad certificate moved this send to HTTP.
        assertFalse(degraded.getStatisticData().isSpdy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Response plain = get(server.url("http"), ssl);
        // SPDY is used again after the six minutes have passed.
        assertTrue(plain.getStatisticData().isSpdy);
        // The last request head lacks x-ssl-seqnum, showing that this SPDY send carried no SSL
        // sequence header.
        assertFalse(server.heads.get(server.heads.size() - 1).contains("x-ssl-seqnum"));
    }

    @Test
    public void persistentLinkDeliversPushesToRegisteredListenersAndPings() throws Exception {
        // Port 0 lets the system pick the port, which is read back through getHost.
        StubServer stub = StubServer.start(0, null);
        try {
            final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
            // Each delivery is queued as "serviceId:data", so asserts can compare single strings.
            ParcelableMsgListener listener = new ParcelableMsgListener.Stub() {
                public void onMessage(String serviceId, byte[] data) {
                    got.add(serviceId + ":" + new String(data));
                }
            };
            DegradableNetworkDegate network = new DegradableNetworkDegate(context);
            // The same listener is registered under two service ids.
            network.registerPersistentLinkListener(listener, "a");
            network.registerPersistentLinkListener(listener, "b");
            network.initPersistentRequest(new ParcelableRequest(
                    new DefaultRequestImpl(new URL("http://" + stub.getHost() + "/push")), null));
            String first = null;
            // Link setup is asynchronous, so "a" is pushed every 50 ms, up to 100 times, until a
            // delivery arrives.
            for (int i = 0; i < 100 && first == null; i++) {
                stub.push("a", "hi");
                first = got.poll(50, TimeUnit.MILLISECONDS);
            }
            assertEquals("a:hi", first);

            // Unregistering drops both ids, and only "b" is registered again.
            network.unRegisterPersistentLinkListener(listener);
            network.registerPersistentLinkListener(listener, "b");
            got.clear();
            stub.push("a", "lost");
            stub.push("b", "kept");
            // "a:lost" was pushed first into a FIFO queue, so getting "b:kept" first shows the "a"
            // push was not delivered.
            assertEquals("b:kept", got.poll(5, TimeUnit.SECONDS));

            // a second link replaces the first: one push, one delivery; unregistering still stops it
            network.initPersistentRequest(new ParcelableRequest(
                    new DefaultRequestImpl(new URL("http://" + stub.getHost() + "/push")), null));
            // Waits until the second link delivers, pushing "b" every 50 ms up to 100 times.
            for (int i = 0; i < 100 && got.poll(50, TimeUnit.MILLISECONDS) == null; i++) {
                stub.push("b", "open");
            }
            // The pause lets late copies of the warm-up pushes arrive before the queue is cleared.
            Thread.sleep(300);
            got.clear();
            stub.push("b", "once");
            assertEquals("b:once", got.poll(5, TimeUnit.SECONDS));
            // A second copy arriving within 500 ms would mean the first link still delivers.
            assertEquals(null, got.poll(500, TimeUnit.MILLISECONDS));
            network.unRegisterPersistentLinkListener(listener);
            stub.push("b", "gone");
            assertEquals(null, got.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // Stopped in finally, so a failed assert does not leave the stub running.
            stub.stop();
        }

        // The server keeps this answer open, which holds the persistent link up for the heartbeat.
        server.script.add("open");
        DefaultRequestImpl beating = new DefaultRequestImpl(new URL(server.url("http"))) {
            @Override
            public long getHeartInterval() {
                // A 50 ms heartbeat, so pings come quickly enough for the loop below.
                return 50;
            }
        };
        new DegradableNetworkDegate(context).initPersistentRequest(new ParcelableRequest(beating, null));
        // Waits up to about 2 s for three request heads. The server reads one head per connection,
        // so each later head comes from a later accepted connection.
        for (int i = 0; i < 100 && server.heads.size() < 3; i++) {
            Thread.sleep(20);
        }
        // The third head must be an OPTIONS * request, which is the form the heartbeat is expected
        // to take.
        assertTrue(server.heads.get(2).startsWith("OPTIONS *"));
    }
}
