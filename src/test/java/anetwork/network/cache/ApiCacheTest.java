/*
 * Tests ApiCache over a temporary folder: block setup, put, get, remove and uninstall, plus its
 * counters and the upload of statistics. answer builds a small RpcCache whose x-tag header repeats
 * its body, so a read can be compared field by field. The first test checks round trips and
 * counts; the second checks that reads and writes end in one analytics log event.
 */
package anetwork.network.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.taobao.nbcache.MultiNBCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApiCacheTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private static RpcCache answer(String body) {
        RpcCache rpcCache = new RpcCache();
        rpcCache.body = body.getBytes();
        rpcCache.header = new HashMap<String, List<String>>();
        rpcCache.header.put("x-tag", new ArrayList<String>(Collections.singletonList(body)));
        return rpcCache;
    }

    @Test
    public void putGetRemoveUninstallAndCounts() throws Exception {
        ApiCache cache = new ApiCache(app, dir.getRoot().getPath());
        // A blank block name is refused.
        assertFalse(cache.setBlockConfig(new CacheBlockConfig(" ", 1024, true, false, true)));
        assertTrue(cache.setBlockConfig(new CacheBlockConfig("b1", 1024, true, false, true)));

        RpcCache put = answer("one");
        assertTrue(cache.put("k1", "b1", put));
        RpcCache read = cache.get("k1", "b1");
        assertArrayEquals(put.body, read.body);
        assertEquals(put.header, read.header);

        // remove takes the block first and the key second, the reverse of put and get.
        assertTrue(cache.remove("b1", "k1"));
        assertNull(cache.get("k1", "b1"));
        assertTrue(cache.put("k1", "b1", put));
        assertTrue(cache.uninstall("b1"));
        assertNull(cache.get("k1", "b1"));

        // bytes that are not an RpcCache
        assertTrue(MultiNBCache.write("b1", "junk", "junk".getBytes(), true, -1));
        // get gives null rather than failing when the stored bytes cannot be read back as an
        // RpcCache.
        assertNull(cache.get("junk", "b1"));

        // Four gets ran: the first hit, and the ones after remove, after uninstall and on junk
        // found nothing; each miss counts as a network request.
        assertEquals(4, cache.getRequestCount());
        assertEquals(1, cache.getHitCount());
        assertEquals(3, cache.getNetworkCount());
    }

    @Test
    public void writesAndReadsAreUploadedToTheLog() {
        ApiCache cache = new ApiCache(app, dir.getRoot().getPath());
        ApiCacheStatistics.init(app, new UsertrackUploadStatistics());
        // Five writes in b2; the reads of k0 to k3 hit, and the fifth reads "none", a miss.
        for (int i = 0; i < 5; i++) {
            cache.put("k" + i, "b2", answer("v" + i));
            cache.get(i < 4 ? "k" + i : "none", "b2");
        }
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("mtopsdk.UTAdapter");
        // The ten operations give a single event: arg1=4 and arg2=5 match four hits out of five
        // reads, wt=5 the writes and nt=1 the one miss.
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.contains("page=apicache,eventId=64302,arg1=4,arg2=5,"));
        assertTrue(event, event.contains("wt=5") && event.contains("nt=1"));
    }
}
