/*
 * Tests the cache-config receiver end to end under Robolectric. A stub server serves block detail
 * JSON out of a temporary folder, and a simulated config push names a block, its version and the
 * URL of that detail. The test then waits on the SDK's default thread pool until the fetch has
 * finished. It checks the API-to-block mapping, that a version already seen is not fetched again,
 * that a fresh manager reloads the kept detail, and that an unreachable URL is logged. detail must
 * write the file before push publishes it.
 */
package mtopsdk.mtop.cache.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.taobao.wswitch.business.ConfigContainer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.util.MtopSDKThreadPoolExecutorFactory;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CacheConfigReceiverTest {

    /**
     * Config group that every publish in push uses.
     */
    private static final String GROUP = "mtopsdk_apicache_blockinfo";

    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private void detail(String file, String api) throws Exception {
        // Writes block b1 with one API entry keyed api$1.0. For example, detail("b1.json",
        // "mtop.stub.cached") yields the key "mtop.stub.cached$1.0", which blockOf later looks up.
        String json = "{\"cacheBlock\":{\"blockName\":\"b1\",\"blockSize\":4096,\"isCompress\":true},"
                + "\"apiInfo\":{\"" + api + "$1.0\":{\"api\":\"" + api + "\",\"v\":\"1.0\",\"cache\":true,\"offlineOp\":true}}}";
        Files.write(new File(cdn.getRoot(), file).toPath(), json.getBytes("UTF-8"));
    }

    /** Plays the config server's push of one block, and waits until its receiver's work is done. */
    private void push(String block, int v, String url) throws Exception {
        ThreadPoolExecutor pool = MtopSDKThreadPoolExecutorFactory.getDefaulThreadPoolExecutor();
        // The count is taken before publishing, so the wait below only passes once a task that
        // finished after this push is seen.
        long done = pool.getCompletedTaskCount();
        ConfigContainer.getInstance().publish(app, "cacheKey", GROUP,
                Collections.singletonMap(block, "{\"v\":" + v + ",\"url\":\"" + url + "\"}"));
        // Idling the main looper delivers the published broadcast, so the receiver can hand its
        // fetch to the pool.
        shadowOf(Looper.getMainLooper()).idle();
        // a task just taken from the queue is not yet counted as running: wait for one to complete
        waitFor(() -> pool.getCompletedTaskCount() > done && pool.getCompletedTaskCount() == pool.getTaskCount());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after 5 s of real time, checking every 10 ms, and fails the test on timeout
        // instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static String blockOf(String api) {
        // Dereferences the result directly, so it is only used where a mapping is expected; the
        // absent case is checked with getApiCacheDoByApiInfo itself.
        return CacheConfigManager.getInstance().getApiCacheDoByApiInfo(api, "1.0").blockName;
    }

    @Test
    public void pushedBlockIsFetchedKeptAndLoadedAgain() throws Exception {
        StubServer server = StubServer.start(0, cdn.getRoot());
        try {
            SDKConfig.getInstance().setGlobalAppKey("cacheKey");
            Mtop.instance(app);
            detail("b1.json", "mtop.stub.cached");
            push("b1", 1, server.getHost() + "/cdn/b1.json");
            assertEquals("b1", blockOf("mtop.stub.cached"));

            // the same version again is not fetched
            detail("b1.json", "mtop.stub.other");
            push("b1", 1, server.getHost() + "/cdn/b1.json");
            // b1.json was rewritten to name another API, but the pushed version is still 1, so it
            // is not fetched and that API has no entry.
            assertNull(CacheConfigManager.getInstance().getApiCacheDoByApiInfo("mtop.stub.other", "1.0"));

            // a new start loads the kept detail
            Field instance = CacheConfigManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the static singleton makes getInstance build a manager with nothing in
            // memory, so the next assertion can only pass if initLoaclCacheSetting reloads the
            // kept detail.
            instance.set(null, null);
            CacheConfigManager.getInstance().initLoaclCacheSetting();
            assertEquals("b1", blockOf("mtop.stub.cached"));

            // a url that does not answer is logged
            push("b2", 1, "http://" + server.getHost() + "/cdn/missing.json");
            boolean logged = false;
            // Any entry under the receiver's log tag whose message mentions the failed fetch is
            // enough.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mtopsdk.CacheConfigReceiver")) {
                logged |= item.msg.contains("from cdn failed");
            }
            assertTrue(logged);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
