/*
 * Tests OfflineRequestManager, which keeps calls made while offline as files under root/offline
 * named user&id and sends them once the network returns, only for the current user. setUp points
 * SDKConfig at a stub gateway that knows the signing key pair. setConnected fakes connectivity and
 * broadcasts the change. userIs switches the xstate uid and waits for the reload task on the SDK
 * pool, and passTime moves the main-looper clock that drives the queue's delayed wake-ups. The
 * manager and root persist across tests, and tearDown clears the user.
 */
package mtopsdk.mtop.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.global.SwitchConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.util.MtopSDKThreadPoolExecutorFactory;
import mtopsdk.security.SignImpl;
import mtopsdk.xstate.XState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** Both tests share the manager (a singleton) and its cache folder. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRequestManagerTest {

    /**
     * Static, so both tests use the same folder, just as they use the same singleton manager.
     */
    private static File root;

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, null);
        server.addApp("app-1", "secret-1");
        SignImpl sign = new SignImpl();
        sign.setAppKeyPair("app-1", "secret-1");
        // Created once and then reused by every later setUp.
        if (root == null) {
            root = Files.createTempDirectory("offline").toFile();
        }
        SDKConfig.getInstance().setGlobalAppKey("app-1").setGlobalTtid("ttid-1").setGlobalSign(sign)
                .setGlobalDomain(server.getHost()).setGlobalSaveFileRootDir(root.getPath());
        SwitchConfig.getInstance().setGlobalSpdySwitchOpen(false);
        XState.setValue("t_offset", null);
        app = RuntimeEnvironment.getApplication();
        Mtop.instance(app);
    }

    @After
    public void tearDown() throws Exception {
        userIs(null);
        server.stop();
    }

    private void setConnected(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what offline means here; otherwise a connected Wi-Fi network is
        // reported.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast to the manager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes uid the current user and waits until the queue is reloaded for it. */
    private static void userIs(String uid) throws InterruptedException {
        XState.setValue("uid", uid);
        final ThreadPoolExecutor pool = MtopSDKThreadPoolExecutorFactory.getDefaulThreadPoolExecutor();
        // The wait ends once one more pool task has completed, or after 500 × 20 ms. It does not
        // fail on timeout.
        final long done = pool.getCompletedTaskCount();
        OfflineRequestManager.getInstance().userStatusChange();
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() <= done; i++) {
            Thread.sleep(20);
        }
    }

    /** Moves the clock that the queue's delayed wake-ups follow, then gives the sends a moment. */
    private static void passTime(Duration d) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        // The 300 ms real sleep lets sends started on worker threads reach the server before the
        // test reads its calls.
        Thread.sleep(300);
    }

    private static MtopProxy echo(String data) {
        MtopRequest request = new MtopRequest();
        request.setApiName(StubServer.ECHO_API);
        request.setVersion("1.0");
        request.setData(data);
        return new MtopProxy(request, null, null, null);
    }

    private List<String> sentData() {
        List<String> data = new ArrayList<String>();
        for (Map<String, String> call : server.getCalls()) {
            data.add(call.get("data"));
        }
        return data;
    }

    private static String[] cacheKeys() {
        // list returns null while the folder does not exist yet, so an empty array stands in for
        // it.
        String[] keys = new File(root, "offline").list();
        return keys == null ? new String[0] : keys;
    }

    @Test
    public void sendsKeptCallsWhenTheNetworkReturns() throws Exception {
        userIs("u1");
        setConnected(false);
        OfflineRequestManager manager = OfflineRequestManager.getInstance();
        // While offline both calls are accepted, and 5 s of wake-ups send nothing.
        assertTrue(manager.addOfflineRequest(echo("{\"n\":1}")));
        assertTrue(manager.addOfflineRequest(echo("{\"n\":2}")));
        passTime(Duration.ofSeconds(5));
        assertTrue(server.getCalls().isEmpty());

        // the gateway unreachable when the network returns: the failed call is kept, at the end
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        SDKConfig.getInstance().setGlobalDomain("127.0.0.1:" + closed.getLocalPort());
        setConnected(true);
        // The two adds took ids 0 and 1. The failed call kept again takes id 2, so the loop waits
        // up to 20 simulated seconds for u1&2.
        for (int i = 0; i < 20 && !Arrays.asList(cacheKeys()).contains("u1&2"); i++) {
            passTime(Duration.ofSeconds(1));
        }
        SDKConfig.getInstance().setGlobalDomain(server.getHost());
        // Going offline and back on fires a fresh connectivity change, which starts the queue
        // again against the real gateway.
        setConnected(false);
        setConnected(true);
        for (int i = 0; i < 100 && server.getCalls().size() < 2; i++) {
            passTime(Duration.ofSeconds(1));
        }
        passTime(Duration.ofSeconds(5));
        // n2 goes out before n1, showing that the failed call was moved behind the other.
        assertEquals(List.of("{\"n\":2}", "{\"n\":1}"), sentData());
        // Once both calls are sent, no file for u1 remains.
        for (String key : cacheKeys()) {
            assertFalse(key, key.startsWith("u1&"));
        }
    }

    @Test
    public void keptPerUserAndLimited() throws Exception {
        OfflineRequestManager manager = OfflineRequestManager.getInstance();
        setConnected(false);
        userIs("a");
        assertTrue(manager.addOfflineRequest(echo("{\"who\":\"a\"}")));

        // b, while the cache holds only a's call: 50 calls wait at most, also after a reload;
        // a null proxy is refused
        userIs("b");
        for (int i = 0; i < 50; i++) {
            // Fifty calls fit; the fifty-first is refused. It is still refused after reloading b's
            // queue from its files.
            assertTrue(manager.addOfflineRequest(echo("{\"i\":" + i + "}")));
        }
        assertFalse(manager.addOfflineRequest(echo("{\"i\":50}")));
        userIs("b");
        assertFalse(manager.addOfflineRequest(echo("{\"i\":50}")));
        assertFalse(manager.addOfflineRequest(null));

        // c is current: a's call is neither sent nor dropped, though the network returns
        userIs("c");
        setConnected(true);
        // Three minutes of wake-ups with the network up, yet a's kept call stays unsent while c is
        // the user.
        passTime(Duration.ofMinutes(3));
        assertTrue(server.getCalls().isEmpty());
        assertTrue(Arrays.asList(cacheKeys()).contains("a&0"));

        // a again: sent on the wake-up that follows the switch
        userIs("a");
        for (int i = 0; i < 100 && server.getCalls().isEmpty(); i++) {
            // The clock moves a minute per round, up to 100 rounds, until a's call has gone out.
            passTime(Duration.ofMinutes(1));
        }
        assertEquals(List.of("{\"who\":\"a\"}"), sentData());

        // b again: its 50 calls go out; a call kept after them (id 50) is still sent after a reload
        userIs("b");
        // 51 calls: a's one and b's fifty.
        for (int i = 0; i < 100 && server.getCalls().size() < 51; i++) {
            passTime(Duration.ofMinutes(1));
        }
        setConnected(false);
        // b's earlier ids ran from 0 to 49, so this call is kept as id 50.
        assertTrue(manager.addOfflineRequest(echo("{\"i\":50}")));
        userIs("b");
        setConnected(true);
        for (int i = 0; i < 20 && server.getCalls().size() < 52; i++) {
            passTime(Duration.ofSeconds(1));
        }
        // The last call the server saw is the one kept after the reload.
        assertEquals("{\"i\":50}", sentData().get(sentData().size() - 1));
    }
}
