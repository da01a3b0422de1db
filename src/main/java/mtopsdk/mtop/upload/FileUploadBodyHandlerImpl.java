/*
 * Feeds one slice of a file to the network layer as a request body. read copies bytes starting at
 * offset until maxLength bytes have been sent, the file ends or reading fails; it then closes the
 * file and marks the body completed. isCompleted reports that once and resets the count, so the
 * same slice can be read again from its offset.
 */
package mtopsdk.mtop.upload;

import anetwork.channel.IBodyHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import mtopsdk.common.util.TBSdkLog;

/**
 * Body of an upload request: the file's bytes from offset, at most maxLength of them.
 */
public class FileUploadBodyHandlerImpl implements IBodyHandler {

    private static final String TAG = "mtopsdk.FileUploadBodyHandlerImpl";

    private File file;

    private long offset;

    private long maxLength;

    private RandomAccessFile raf;

    /**
     * 已读取长度
     */
    private long postedLength = 0;

    private boolean isCompleted = false;

    public FileUploadBodyHandlerImpl(File file, long offset, long maxLength) {
        this.file = file;
        this.offset = offset;
        this.maxLength = maxLength;
    }

    @Override
    public int read(byte[] buffer) {
        if (null == buffer || buffer.length == 0 || postedLength >= maxLength) {
            finish();
            return 0;
        }
        try {
            if (null == raf) {
                raf = new RandomAccessFile(file, "r");
                raf.seek(offset);
            }
            // The min never exceeds buffer.length, so the cast fits an int. For example, with
            // maxLength 1000, 900 bytes sent and a 512-byte buffer, only 100 bytes are read.
            int len = raf.read(buffer, 0, (int) Math.min(buffer.length, maxLength - postedLength));
            if (len <= 0) {
                finish();
                return 0;
            }
            postedLength += len;
            if (postedLength >= maxLength) {
                finish();
            }
            return len;
        } catch (IOException e) {
            TBSdkLog.e(TAG, "read upload file error", e);
            finish();
            return 0;
        }
    }

    /**
     * A true result rewinds the body to the offset, as DefaultBodyHandlerImpl does.
     */
    @Override
    public boolean isCompleted() {
        if (isCompleted) {
            isCompleted = false;
            postedLength = 0;
            return true;
        }
        return false;
    }

    private void finish() {
        isCompleted = true;
        if (null != raf) {
            try {
                raf.close();
            } catch (IOException e) {
                // ignore
            }
            // Clearing raf makes the next read reopen the file and seek back to offset.
            raf = null;
        }
    }
}
