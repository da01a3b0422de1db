// Stand-in for the security SDK's data encoder: a reversible encoding keyed by the app key's
// registered secret (XOR with the secret, then Base64).
package com.taobao.securityjni;

import android.content.ContextWrapper;

import com.taobao.securityjni.tools.DataContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class UtilWX {

    private final StaticDataStore store;

    public UtilWX(ContextWrapper context) {
        store = new StaticDataStore(context);
    }

    /** Encodes data; null for null data or an app key without a secret. */
    public String Put(String data, DataContext ctx) {
        byte[] out = xor(data == null ? null : data.getBytes(StandardCharsets.UTF_8), ctx);
        return out == null ? null : Base64.getEncoder().encodeToString(out);
    }

    /** Decodes what Put gave. */
    public String Get(String data, DataContext ctx) {
        byte[] out = xor(data == null ? null : Base64.getDecoder().decode(data), ctx);
        return out == null ? null : new String(out, StandardCharsets.UTF_8);
    }

    private byte[] xor(byte[] in, DataContext ctx) {
        String secret = StaticDataStore.getAppSecret(store.getAppKey(ctx));
        if (in == null || secret == null || secret.isEmpty()) {
            return null;
        }
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            in[i] ^= key[i % key.length];
        }
        return in;
    }
}
