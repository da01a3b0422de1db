// Stand-in for the native multi-block cache store: a file store under the given dir, a folder per
// block, a file per key.
package com.taobao.nbcache;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each entry is a file named by the SHA-1 of its key inside the block's folder; its first byte
 * tells whether the rest is gzip-compressed (the block's isCompress when it was written).
 */
public class MultiNBCache {

    private static volatile File root;
    private static final Map<String, ConfigObject> configs = new ConcurrentHashMap<String, ConfigObject>();

    public static boolean isInited() {
        return root != null;
    }

    /**
     * Opens the store in the folder "nbcache" under dir; false when dir is blank or cannot be made.
     */
    public static synchronized boolean init(String dir, Context context) {
        if (dir == null || dir.trim().length() == 0) {
            return false;
        }
        File f = new File(dir, "nbcache");
        if (f.isDirectory() || f.mkdirs()) {
            root = f;
        }
        return root != null;
    }

    public static byte[] read(String block, String key) throws IOException {
        File f = file(block, key);
        if (!f.isFile()) {
            return null;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        InputStream in = new ByteArrayInputStream(data, 1, data.length - 1);
        if (data[0] == 1) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Writes value under key. An existing entry is replaced only when overwrite is true. The stand-in
     * keeps entries until they are removed, whatever expireSeconds says (-1: no expiry).
     */
    public static boolean write(String block, String key, byte[] value, boolean overwrite, int expireSeconds) throws IOException {
        File f = file(block, key);
        if (!overwrite && f.exists()) {
            return false;
        }
        f.getParentFile().mkdirs();
        ConfigObject config = configs.get(block);
        boolean compress = config != null && config.isCompress;
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(compress ? 1 : 0);
            if (compress) {
                out = new GZIPOutputStream(out);
            }
            out.write(value);
        } finally {
            out.close();
        }
        return true;
    }

    public static boolean remove(String block, String key) {
        return file(block, key).delete();
    }

    public static boolean removeBlock(String block) {
        File dir = blockDir(block);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        return dir.delete();
    }

    public static boolean setBlockConfig(String block, ConfigObject config) {
        configs.put(block, config);
        return true;
    }

    private static File blockDir(String block) {
        if (root == null) {
            throw new IllegalStateException("MultiNBCache not inited");
        }
        return new File(root, block);
    }

    private static File file(String block, String key) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            return new File(blockDir(block), new BigInteger(1, sha).toString(16));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
