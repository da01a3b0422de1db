/*
 * Feeds a fixed byte array to the network layer in buffer-sized chunks through IBodyHandler,
 * keeping a read position between calls.
 */
package mtopsdk.mtop.network;

import anetwork.channel.IBodyHandler;

/**
 * Description: 默认body数据处理类
 */

public class DefaultBodyHandlerImpl implements IBodyHandler {

    private static final String TAG = "mtopsdk.DefaultHttpBodyHandler";

    /**
     * post数据
     */
    private byte[] postData;

    /**
     * 已上传数据长度
     */
    private int postedLength = 0;

    private boolean isCompleted = false;

    public DefaultBodyHandlerImpl(byte[] postData) {
        this.postData = postData;
    }

    @Override
    public int read(byte[] buffer) {
        // A null or empty buffer or no data counts as finished, with nothing copied.
        if (null == buffer || null == postData || buffer.length == 0) {
            isCompleted = true;
            return 0;
        }
        int totalLen = postData.length;
        if (postedLength >= totalLen) {
            isCompleted = true;
            return 0;
        }
        int bufLen = buffer.length;
        // Copies the smaller of what remains and the buffer size: 10 bytes through a 4-byte buffer
        // come out as 4, 4, 2.
        int len = totalLen - postedLength < bufLen ? totalLen - postedLength : bufLen;
        System.arraycopy(postData, postedLength, buffer, 0, len);
        postedLength += len;
        if (postedLength >= totalLen) {
            isCompleted = true;
        }
        return len;
    }

    @Override
    public boolean isCompleted() {
        // Reporting completion also rewinds the position and clears the flag, so the same data can
        // be read again from the start and an immediate second call returns false.
        if (isCompleted) {
            isCompleted = false;
            postedLength = 0;
            return true;
        } else {
            return isCompleted;
        }
    }
}
