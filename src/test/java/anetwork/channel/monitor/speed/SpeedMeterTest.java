/*
 * Checks the network speed meter under Robolectric against a local StubServer, which serves a
 * small file for the CDN probe and a gateway path for the Mtop probe. setUp puts the device on
 * Wi-Fi, warms the network stack, rebuilds the meter singleton for this test's application and
 * points both probe URLs at the server. Each test starts metering and waits until the analytics
 * log shows the expected number of meterings. It then reads the stored times through a fresh
 * SpeedModel and the rating through getNetworkSpeed, changing thresholds between steps to flip the
 * rating between Fast and Slow.
 */
package anetwork.channel.monitor.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.http.NetworkStatusHelper.NetworkStatus;
import anetwork.channel.monitor.Monitor;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import mtopsdk.mtop.network.DefaultRequestImpl;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedMeterTest {

    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private StubServer server;

    private SpeedMeter meter;

    @Before
    public void setUp() throws Exception {
        // The file the CDN URL fetches; StubServer.start is given this folder, and the URL below
        // asks for /cdn/status.
        Files.write(new File(cdn.getRoot(), "status").toPath(), "ok".getBytes());
        // Port 0 lets the system pick a free port, and the URLs below are built from getHost
        // alone.
        server = StubServer.start(0, cdn.getRoot());
        String cdnUrl = "http://" + server.getHost() + "/cdn/status";
        // on Wi-Fi (Robolectric's default network is EDGE), and the network stack warmed, so that its
        // first class loading is not metered as network time
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A warming request; its timing is never read.
        new DegradableNetwork(app).syncSend(new DefaultRequestImpl(new URL(cdnUrl)), null);
        // the meter is a singleton: drop the one an earlier test made on its own application
        Field single = SpeedMeter.class.getDeclaredField("mSpeedMeter");
        // Clearing the static field by reflection lets initSpeedMeter below build a meter for app.
        single.setAccessible(true);
        single.set(null, null);
        SpeedMeter.initSpeedMeter(app);
        meter = SpeedMeter.getInstance();
        // Both probe URLs point at the local server; the Mtop one ends in /gw/.
        meter.applyParameterFromConfig(settings(SpeedModel.CDN_SERVER_URL, cdnUrl,
                SpeedModel.MTOP_SERVER_URL, "http://" + server.getHost() + "/gw/"));
    }

    @After
    public void tearDown() {
        // Stops metering first, then the server the probes target.
        meter.stopNetworkMeter();
        server.stop();
    }

    private static Map<String, String> settings(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Reads keys and values in pairs; an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Each metering ends with its analytics event in the log. */
    private static int meterings() {
        int n = 0;
        // Counts only lines under the adapter tag whose message names the speed page; other
        // analytics lines are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mtopsdk.UTAdapterUtil")) {
            n += item.msg.contains("Page_NetworkSpeed") ? 1 : 0;
        }
        return n;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 10 s; once the deadline passes with done still false, the
        // assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static void thresholds(SpeedMeter meter, String ms) {
        // Sets the CDN and Mtop thresholds to the same number of milliseconds in one config call.
        meter.applyParameterFromConfig(settings(SpeedModel.CDN_THRESHOLD_KEY, ms, SpeedModel.MTOP_THRESHOLD_KEY, ms));
    }

    @Test
    public void meteringTimesBothUrlsAndRatesTheSpeed() throws Exception {
        thresholds(meter, "650");
        meter.startNetworkMeter();
        waitFor(() -> meterings() == 1);

        // A new SpeedModel reads back what the meter stored for app, so a positive time shows that
        // URL was fetched.
        SpeedModel kept = new SpeedModel(app);
        assertTrue(kept.getCDNNetworkTime() > 0);
        assertTrue(kept.getMtopNetworkTime() > 0);
        assertEquals(1, server.getCalls().size());
        assertEquals(NetworkSpeed.Fast, meter.getNetworkSpeed());
        // Both times are above 0, so a 0 ms threshold rates the same samples Slow without a new
        // metering, and the threshold is stored too.
        thresholds(meter, "0");
        assertEquals(NetworkSpeed.Slow, meter.getNetworkSpeed());
        assertEquals(0, new SpeedModel(app).getCdnThreshold());
    }

    @Test
    public void switchTwoGAndStatusChangeRules() throws Exception {
        thresholds(meter, "650");
        meter.startNetworkMeter();
        waitFor(() -> meterings() == 1);
        assertEquals(NetworkSpeed.Fast, meter.getNetworkSpeed());

        // 2G: Slow, and no metering
        Monitor.notifyNetworkStatusChanged(NetworkStatus.EDGE);
        assertEquals(NetworkSpeed.Slow, meter.getNetworkSpeed());

        // a new status clears the samples and meters again
        thresholds(meter, "0");
        Monitor.notifyNetworkStatusChanged(NetworkStatus.WIFI);
        waitFor(() -> meterings() == 2);
        assertEquals(NetworkSpeed.Slow, meter.getNetworkSpeed());

        // a network change with a URL that does not answer gives -1; the speed keeps its last value
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        thresholds(meter, "650");
        // Only the Mtop URL changes; the CDN URL still answers.
        meter.applyParameterFromConfig(settings(SpeedModel.MTOP_SERVER_URL, "http://127.0.0.1:" + closed.getLocalPort() + "/"));
        Monitor.notifyNetworkStatusChanged(NetworkStatus.G3);
        waitFor(() -> meterings() == 3);
        assertEquals(-1, new SpeedModel(app).getMtopNetworkTime());
        // Thresholds are back at 650, yet the rating stays Slow from the previous metering.
        assertEquals(NetworkSpeed.Slow, meter.getNetworkSpeed());

        // stopped, a status change meters no more; switched off: Fast, and start meters nothing
        meter.stopNetworkMeter();
        Monitor.notifyNetworkStatusChanged(NetworkStatus.G4);
        meter.applyParameterFromConfig(settings(SpeedModel.SPEED_SWITCH, "off"));
        thresholds(meter, "0");
        // With the switch off the rating is Fast even at 0 ms thresholds.
        assertEquals(NetworkSpeed.Fast, meter.getNetworkSpeed());
        meter.startNetworkMeter();
        // Gives any unwanted metering time to run; the counts must still be three meterings and
        // two server calls.
        Thread.sleep(300);
        assertEquals(3, meterings());
        assertEquals(2, server.getCalls().size());
    }
}
