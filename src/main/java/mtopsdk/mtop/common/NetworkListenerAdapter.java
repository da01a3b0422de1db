/*
 * Turns network-library callbacks for one request into mtop header, progress and finish events.
 * onResponseCode stores the headers and the expected body length, and onDataReceived collects body
 * slices in a TreeMap by index with a running byte count. onFinished builds an MtopResponse and
 * parses it through an anonymous MtopNetworkResultParser, which joins the slices with
 * handleSliceData. It then calls the finish listener and may write the response to the cache. The
 * header, slice map and lengths are shared across the callbacks, so headers are expected before
 * data, and data before finish.
 */
package mtopsdk.mtop.common;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mtopsdk.common.util.HeaderHandlerUtil;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.cache.CacheEntity;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.MtopStatistics;
import mtopsdk.mtop.util.ResponseHandlerUtil;

/**
 *
 * 网络库回调监听器的适配，将网络库的回调转换为mtop的回调监听器，使业务开发人员不知道整个请求流程使用了那种网络库
 *
 */
public class NetworkListenerAdapter implements NetworkCallBack.ProgressListener, NetworkCallBack.FinishListener,
        NetworkCallBack.ResponseCodeListener{
    private static final String TAG = "mtopsdk.NetworkListenerAdapter";
    /**
     * mtop 结束回调
     */
    public MtopCallback.MtopFinishListener   finishListener;
    /**
     * mtop 进度监听回调
     */
    public MtopCallback.MtopProgressListener progressListener;
    /**
     * mtop http头监听回调
     */
    public MtopCallback.MtopHeaderListener    headerListener;
    /**
     * stat
     */
    public MtopStatistics stat     = null;
    /**
     * 缓存数据
     */
    public CacheEntity   cacheEntity;
    /**
     * 请求代理
     */
    private MtopProxy proxy;
    /**
     * http头
     */
    private Map<String, List<String>> header = null;
    /**
     * 分片参数集合
     */
    private Map<Integer, NetworkEvent.ProgressEvent> progressEventMap = new TreeMap<Integer, NetworkEvent.ProgressEvent>();
    /**
     * 接收的数据长度
     */
    private int receivedLength = 0;
    /**
     * res数据长度
     */
    private int resLength = 0;

    /**
     * The proxy supplies the request's API name and version and is passed to the parser and the
     * timestamp correction; a null proxy makes onFinished return without notifying anyone.
     */
    public NetworkListenerAdapter(MtopProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * 监听http 响应头
     */
    @Override
    public boolean onResponseCode(int responsecode, Map<String, List<String>> responseheaders, Object arg) {
        
        // The header and its length are kept even without a header listener, because the result
        // parser and the progress events read them.
        header = responseheaders;
        // Parsed now so that later progress events can use it when a slice carries no total of its
        // own.
        resLength = parseResLength();
        // Returns true only when a header listener exists and has been called.
        if (headerListener != null) {
            headerListener.onHeader(new MtopHeaderEvent(responsecode, responseheaders), arg);
            if (TBSdkLog.isPrintLog()) {
                TBSdkLog.d(TAG, "responsecode=" + responsecode + "; response headers:" + responseheaders);
            }
            return true;
        }

        return false;
    }

    /**
     * 分片数据监听
     */
    @Override
    public void onDataReceived(NetworkEvent.ProgressEvent event, Object arg) {

        if (event != null) {

            // A slice with index 1 starts the body again, so slices and counts left from an
            // earlier pass are dropped.
            if (event.getIndex() == 1) {
                //index=1时清空之前可能存在的分片数据
                progressEventMap.clear();
                receivedLength = 0;

            }
            // The TreeMap keeps the slices in index order whatever order they arrive in.
            progressEventMap.put(event.getIndex(), event);
            receivedLength += event.getSize();
            if (TBSdkLog.isPrintLog()) {
                TBSdkLog.d(TAG, "index=" + event.getIndex() + ";byte[]=" + new String(event.getBytedata()));
            }
            if (progressListener != null ) {
                // The slice's own total wins when it is positive, otherwise the header length is
                // used; a total of 0 with a content-length of 2048 reports 2048, and if neither is
                // set the total is 0.
                int total = event.getTotal() > 0 ? event.getTotal() : resLength;
                progressListener.onDataReceived(new MtopProgressEvent(event.getDesc(), receivedLength, total), arg);
            }
        }

    }

    /**
     * 网络返回结束回调监听
     */
    @Override
    public void onFinished(final NetworkEvent.FinishEvent event, Object arg) {

        if (stat == null) {// 防止出现NPE
            stat = new MtopStatistics();
        }
        // The send end is recorded before the listener and proxy checks, so it is captured even on
        // the early returns below.
        stat.onNetSendEnd();
        if (event != null) {
            stat.onNetStat(event.getStatisticData());
        }
        // With no finish listener or proxy, nothing is reported and no cache write happens.
        if (finishListener == null) {
            TBSdkLog.e(TAG, "[onFinished]finishListener is null");
            return;
        }
        if (proxy == null) {
            TBSdkLog.e(TAG, "[onFinished]mtopProxy is null");
            return;
        }

        // The response starts with only the API name and version; the parser fills in the rest.
        MtopResponse response = new MtopResponse(proxy.getMtopRequest().getApiName(), proxy.getMtopRequest()
            .getVersion(), null, null);
        response.setMtopStat(stat);
        final MtopFinishEvent mtopEvent = new MtopFinishEvent(response);

        // A null event skips parsing and reports a fixed error code, but the statistics are still
        // closed.
        if (event == null) {// 网络严重错误
            response.setRetCode("ANDROID_SYS_NETWORK_ERROR");
            response.setRetMsg("网络错误");
            this.finishMtopStatistics(stat);
            finishListener.onFinished(mtopEvent, arg);
            return;
        }

        stat.onParseResponseDataStart();
        // The parser reads the HTTP code from the event, the headers stored by onResponseCode and
        // the body joined from the slices, and also gets any cached response.
        new MtopNetworkResultParser() {
            protected int getResponseCode() {
                return event.getHttpCode();
            }

            protected Map<String, List<String>> getHeader() {
                return NetworkListenerAdapter.this.header;
            }

            protected byte[] getBytes() {
                return handleSliceData(NetworkListenerAdapter.this.progressEventMap);
            }

            protected void correctTimeStamp() {
                // 校正时间戳
                this.response = ResponseHandlerUtil.handleCorrectTimeStamp(this.response,
                        NetworkListenerAdapter.this.proxy);
                // A corrected response replaces the one in the finish event, so the listener sees
                // the corrected version.
                if (this.response != null) {
                    mtopEvent.mtopResponse = this.response;
                }
            }
        }.parseNetworkRlt(response, cacheEntity != null ? cacheEntity.cacheResponse : null, proxy);
        // Parse end is marked before the totals are computed, so parse time is counted in them.
        stat.onParseResponseDataEnd();
        this.finishMtopStatistics(stat);
        // The listener gets the result before any cache write runs.
        finishListener.onFinished(mtopEvent, arg);
        // 本次请求成功调用回写缓存接口
        if (response.isApiSuccess() && cacheEntity != null && cacheEntity.cacheManager != null
            && cacheEntity.apiCacheSwitchOpen
            && cacheEntity.cacheManager.isNeedWriteCache(response.getHeaderFields())) {
            // The write needs API success, a cache manager, the cache switch turned on and the
            // manager's approval of the response headers.
            cacheEntity.cacheManager.putCache(cacheEntity.cacheKey, cacheEntity.cacheBlock, response);
        }
        
    }

    /**
     * 处理分片数据,将所有分片数据组装为byte[]，超出接收长度的分片被跳过
     */
    private byte[] handleSliceData(final Map<Integer, NetworkEvent.ProgressEvent> eventMap) {

        // A null or empty map gives null rather than an empty array.
        if (eventMap == null || eventMap.size() < 1) {
            return null;
        }
        // The buffer is sized by receivedLength and slices are copied in index order; with 10 and
        // slices of 4, 4 and 4 bytes, the first two fill bytes 0-7, the third would reach 12 and
        // is skipped, and bytes 8-9 stay zero.
        final byte[] dest = new byte[receivedLength];
        int destLen = 0;
        for (Map.Entry<Integer, NetworkEvent.ProgressEvent> entry : eventMap.entrySet()) {
            // Null slices or slices without bytes add nothing.
            if (entry.getValue() == null || entry.getValue().getBytedata() == null) {
                continue;
            }
            final byte[] src = entry.getValue().getBytedata();
            if (destLen + src.length > receivedLength) {
                continue;
            }
            System.arraycopy(src, 0, dest, destLen, src.length);
            destLen += src.length;
        }
        return dest;
    }

    /**
     * 解析返回的结果长度
     */
    private int parseResLength() {

        // The first non-blank value wins, checking content-length, then m-bin-length, then
        // Mres-length.
        String resLengthStr = HeaderHandlerUtil.getSingleHeaderFieldByKey(header, "content-length");
        if (StringUtils.isBlank(resLengthStr)) { // 如果content-length没值,再读 m-bin-length
            resLengthStr = HeaderHandlerUtil.getSingleHeaderFieldByKey(header, "m-bin-length");
            if (StringUtils.isBlank(resLengthStr)) {
                resLengthStr = HeaderHandlerUtil.getSingleHeaderFieldByKey(header, "Mres-length");
            }
        }
        int resLength = 0;
        if (StringUtils.isNotBlank(resLengthStr)) {
            try {
                resLength = Integer.parseInt(resLengthStr);
            } catch (Exception e) {
                TBSdkLog.e(TAG, "parse Response HeaderField ResLength error ");
            }
        }
        return resLength;
    }

    /**
     * total stat
     */
    private void finishMtopStatistics(MtopStatistics stat) {
        if (null == stat) {
            return;
        }
        // The end time is set before the sum is computed, so the sum covers the whole request.
        stat.onEnd();
        stat.onStatSum();
        if (TBSdkLog.isPrintLog()) {
            TBSdkLog.d("mtopsdk.MtopStatistics", stat.toString());
        }
    }
}
