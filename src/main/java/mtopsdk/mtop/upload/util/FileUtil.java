/*
 * Computes a file's CRC32 checksum by streaming it in 8 KB blocks. When reading fails it logs the
 * error and returns 0 instead.
 */
package mtopsdk.mtop.upload.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import mtopsdk.common.util.TBSdkLog;

/**
 * 上传文件工具类
 */
public class FileUtil {

    private static final String TAG = "mtopsdk.FileUtil";

    /**
     * CRC32 of the file's bytes; 0 when the file cannot be read.
     */
    public static long getFileCRC32(File file) {
        CRC32 crc = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // A read may fill less than the buffer, so only the first len bytes of each read go
            // into the checksum.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                crc.update(buf, 0, len);
            }
            return crc.getValue();
        } catch (IOException e) {
            TBSdkLog.e(TAG, "get file crc32 error", e);
            return 0L;
        } finally {
            // The stream is closed whether the read succeeded or not. An error on close is dropped
            // because the result is already decided.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static long getFileCRC32(String filePath) {
        return getFileCRC32(new File(filePath));
    }
}
