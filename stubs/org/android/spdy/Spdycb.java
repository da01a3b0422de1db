/*
 * Stand-in for the native SPDY library's org.android.spdy.Spdycb: the callbacks of one stream.
 */
package org.android.spdy;

import java.util.List;
import java.util.Map;

/**
 * Stream callbacks, in the order a stream gives them: body sent, response headers (names in lower
 * case, the status as ":status"), data chunks (each followed by spdyDataRecvCallback; the last one
 * has isEnd), stream closed.
 */
public interface Spdycb {

    void spdyDataSendCallback(SpdySession session, boolean success, long stream_id, int len, Object user_Data);

    void spdyOnStreamResponse(SpdySession session, long streamId, Map<String, List<String>> headers, Object user_data);

    void spdyDataChunkRecvCB(SpdySession session, boolean isEnd, long streamId, byte[] data, int len, Object user_Data);

    void spdyDataRecvCallback(SpdySession session, boolean isEnd, long streamId, int len, Object user_Data);

    void spdyStreamCloseCallback(SpdySession session, long streamId, SpdyStatusCode code, Object user_Data, SuperviseData data);
}
