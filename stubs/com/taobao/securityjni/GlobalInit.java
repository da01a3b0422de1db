// Stand-in for the security SDK's global init: keeps the global app key; there is no native
// library to load.
package com.taobao.securityjni;

import android.content.ContextWrapper;

public class GlobalInit {

    static volatile String globalAppKey;

    public static void SetGlobalAppKey(String appKey) {
        globalAppKey = appKey;
    }

    /** The real SDK loads its native library here in the background; the stand-in has none. */
    public static void GlobalSecurityInitAsyncSo(ContextWrapper context) {
    }
}
