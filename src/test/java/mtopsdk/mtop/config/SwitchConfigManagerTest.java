/*
 * Checks that switch values pushed through ConfigContainer under the mtopsdk_android_switch group
 * reach SwitchConfig, and that per-API configs kept by SwitchConfigManager are loaded again at
 * start. A push is delivered by idling the main looper. The API lists are applied asynchronously,
 * so the tests poll the security API set with waitFor before asserting. tearDown resets the
 * SDKConfig globals that start sets, so later tests do not inherit the security key, TEST mode or
 * the version.
 */
package mtopsdk.mtop.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.taobao.wswitch.business.ConfigContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.global.SwitchConfig;
import mtopsdk.mtop.intf.Mtop;

@RunWith(RobolectricTestRunner.class)
public class SwitchConfigManagerTest {

    private static final String GROUP = "mtopsdk_android_switch";

    private final Application app = RuntimeEnvironment.getApplication();

    private final SwitchConfig sc = SwitchConfig.getInstance();

    /**
     * The app key passed here must match the one a push is published for. The version 1.2.0 is
     * carried by the store name ApiConfigStore1.2.0 that is read later.
     */
    private void start(String appKey) {
        SDKConfig.getInstance().setGlobalAppKey(appKey).setGlobalSecurityAppKey("secKey")
                .setGlobalEnvMode(EnvModeEnum.ONLINE).setGlobalAppVersion("1.2.0");
        Mtop.instance(app);
    }

    @After
    public void tearDown() {
        // Env mode goes back to ONLINE because the first test switches it to TEST.
        SDKConfig.getInstance().setGlobalSecurityAppKey(null).setGlobalEnvMode(EnvModeEnum.ONLINE).setGlobalAppVersion(null);
    }

    /** Plays the config server's push and lets the main looper deliver its broadcast. */
    private void push(String appKey, Map<String, String> data) {
        ConfigContainer.getInstance().publish(app, appKey, GROUP, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void pushReachesSwitchesAndSecurityApiList() throws Exception {
        start("switchKey");
        Map<String, String> data = new HashMap<String, String>();
        data.put("enableSpdy", "false");
        data.put("gzipThresHold", "2048");
        data.put("percentSpdySsl", "0");
        data.put("enableCache", "false");
        data.put("enableUnit", "true");
        // Entries are matched in lower case: "A.Api$1.0" is looked up as "a.api$1.0".
        data.put("includeApiList", "[\"A.Api$1.0\"]");
        data.put("excludeApiList", "[\"mtop.wlp.award.doAwardCustom$1.0\"]");
        push("switchKey", data);
        // Both lists are waited on, because the switches are only asserted once the push as a
        // whole has been applied.
        waitFor(() -> sc.getSecurityApiSets().contains("a.api$1.0")
                && !sc.getSecurityApiSets().contains("mtop.wlp.award.doawardcustom$1.0"));

        assertFalse(sc.isGlobalSpdySwitchOpen());
        assertEquals(2048, sc.getGlobalGzipThresholdSwitch());
        assertEquals(0, sc.getPercentSpdySsl());
        // With percentSpdySsl at 0, this API is not sent over SSL.
        assertFalse(sc.isSpdyUseSsl("a.api$1.0"));
        assertFalse(sc.isGlobalCacheSwitchOpen());
        assertTrue(sc.isGlobalUnitSwitchOpen());
        assertTrue(sc.isSecurityAppKeyApi("a.api$1.0"));
        SDKConfig.getInstance().setGlobalEnvMode(EnvModeEnum.TEST);
        // The same API stops counting as a security-app-key API once the env mode is TEST rather
        // than ONLINE.
        assertFalse(sc.isSecurityAppKeyApi("a.api$1.0"));

        // A list that does not parse is skipped, the other still applies; a local setter wins where it may.
        data.clear();
        data.put("enableUnit", "false");
        // enableSpdy is left out of this push, and the assertion that follows shows spdy reading
        // open again.
        data.put("includeApiList", "not a list");
        data.put("excludeApiList", "[\"A.Api$1.0\"]");
        push("switchKey", data);
        waitFor(() -> !sc.getSecurityApiSets().contains("a.api$1.0"));
        assertTrue(sc.isGlobalSpdySwitchOpen());
        // Local setters override the pushed values: unit reads true although false was pushed. The
        // finally block restores the values this push left, so the singleton is unchanged for
        // other tests.
        sc.setGlobalUnitSwitchOpen(true).setGlobalSpdySwitchOpen(false);
        try {
            assertTrue(sc.isGlobalUnitSwitchOpen());
            assertFalse(sc.isGlobalSpdySwitchOpen());
        } finally {
            sc.setGlobalUnitSwitchOpen(false).setGlobalSpdySwitchOpen(true);
        }
    }

    @Test
    public void storedApiConfigIsLoadedAgainAtStart() throws Exception {
        start("apiConfigKey");
        // Only the config with a version is kept. The unversioned one shares the same items but is
        // neither readable afterwards nor stored, so the store holds exactly one entry.
        ApiConfig config = new ApiConfig("A.Ssl", "1.0");
        config.configVersion = "7";
        config.configItems = new HashMap<String, String>();
        config.configItems.put(ApiConfigConstants.SSL, "true");
        ApiConfig unversioned = new ApiConfig("A.Plain", "1.0");
        unversioned.configItems = config.configItems;
        SwitchConfigManager.getInstance().updataAndStoreApiConfig(config);
        SwitchConfigManager.getInstance().updataAndStoreApiConfig(unversioned);
        assertTrue(sc.isSpdyUseSsl("a.ssl$1.0"));
        assertNull(sc.getApiConfigByApiKey("a.plain$1.0"));

        ConfigStoreManager store = ConfigStoreManager.getInstance();
        // The store is written off the calling thread, so the key is awaited before the size is
        // checked.
        waitFor(() -> store.getAllConfigItems(app, "ApiConfigStore1.2.0").containsKey("a.ssl$1.0"));
        assertEquals(1, store.getAllConfigItems(app, "ApiConfigStore1.2.0").size());

        // Running init again reads the store back. The loaded config is a new object with the same
        // version and SSL item.
        SwitchConfigManager.getInstance().initConfigReceiverAndLoadLocalConfig();
        ApiConfig loaded = sc.getApiConfigByApiKey("a.ssl$1.0");
        assertNotSame(config, loaded);
        assertEquals("7", loaded.configVersion);
        assertEquals("true", loaded.getConfigItem(ApiConfigConstants.SSL));
    }
}
