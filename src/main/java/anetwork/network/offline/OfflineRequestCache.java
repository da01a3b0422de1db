package anetwork.network.offline;

import android.content.Context;

import anetwork.channel.util.FileUtil;

import java.io.File;

/**
 * Store of the offline requests: one file per key in the folder "offline" under dir.
 */
public class OfflineRequestCache {

    private File folder;

    public OfflineRequestCache(Context context, String dir) {
        folder = new File(dir, "offline");
    }

    /**
     * Every key held, in no order; an empty array when none.
     */
    public String[] getAllKey() {
        String[] keys = folder.list();
        return keys == null ? new String[0] : keys;
    }

    public boolean put(String key, byte[] data) {
        folder.mkdirs();
        return FileUtil.byteToFile(data, new File(folder, key));
    }

    /**
     * The bytes kept under key, or null.
     */
    public byte[] get(String key) {
        return FileUtil.filetoByte(new File(folder, key));
    }

    public boolean remove(String key) {
        return new File(folder, key).delete();
    }
}
