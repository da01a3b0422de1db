/*
 * Sits between an Mtop request and the caller's callback to follow the asynchronous trade protocol
 * carried in the m-async header. MtopBuilderForAsync4j installs it as the listener and hands it
 * the original request, the ttid and the real callback. onFinished then routes each response. A
 * successful response whose header value is 22 reads rtId, tryTime and tkStartTime from the body
 * and posts a delayed poll on the Handler. The poll is a fresh request built from the original one
 * that listens on this same object, so the loop repeats until status 20, another status, a
 * failure, the poll limit or cancelPolling; every ending goes through callbackOnFinished.
 */
package mtopsdk.mtop.intf.async4j;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;

import org.json.JSONObject;

/**
 * Description : 交易异步化拦截器，用于处理交易异步化场景下返回数据的订阅轮询逻辑
 */
public class Async4jInterceptor extends DefaultMtopCallback {

    /**
     * 交易异步化新增的请求&响应header
     */
    public static final String ASYNC4J_HEADER_KEY       = "m-async";

    /**
     * 交易异步化请求交易标识
     */
    public static final String ASYNC4J_REQUEST_TRADE    = "10";
    /**
     * 交易异步化请求Mtop标识
     */
    public static final String ASYNC4J_REQUEST_MTOP     = "11";
    /**
     * 交易异步化订阅轮询请求标识
     */
    public static final String ASYNC4J_REQUEST_POLL     = "12";
    /**
     * header-20，最终成功，不需要继续轮询
     */
    public static final int    ASYNC4J_RESPONSE_SUCCESS = 20;
    /**
     * header-21，Push的情况
     */
    public static final int    ASYNC4J_RESPONSE_PUSH    = 21;
    /**
     * header-22，轮询的情况
     */
    public static final int    ASYNC4J_RESPONSE_POLL    = 22;


    /**
     * 最大轮询次数，可以被响应数据覆盖
     */
    private static final int MAX_POLL_COUNT      = 5;
    /**
     * 每次相隔的轮询时间,可以被响应数据覆盖
     */
    private static final int DEFAULT_TIME_INTERVAL = 2 * 1000;

    /**
     * 是否取消轮询订阅
     */
    private boolean     cancel        = false;

    /**
     * Set once the wrapped callback has been called; after that cancelPolling does nothing.
     */
    private boolean     finished      = false;

    /**
     * 原始的请求,轮询时用来设置请求数据
     */
    private MtopRequest originalRequest;

    private String ttid;

    private DefaultMtopCallback callback;

    /**
     * 轮询id
     */
    private String taskId;

    /**
     * Number of poll-status responses seen so far, including the one from the original request; it
     * is sent in each poll body and compared with tryTime.
     */
    private int count = 0;

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the interceptor, and each poll starts on that thread.
     */
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startPolling();
        }
    };


    @Override
    public void onFinished(MtopFinishEvent event, Object context) {
        // A cancelled interceptor swallows late responses, including one from a poll already in
        // flight, so the caller's callback is not called after cancelling.
        if (cancel) {
            return;
        }

        MtopResponse response = event.getMtopResponse();
        if (response.isApiSuccess()) {
            onSuccess(event, context);
            return;
        }

        onFailure(event, context);
    }

    /**
     * 处理请求成功的数据
     * 分别在onFinished的API调用成功得情况下调用
     */
    private void onSuccess(MtopFinishEvent event, Object context) {
        // Status stays 0 when the header is missing or empty, and the default branch then passes
        // the response straight through.
        int asyncStatus = 0;
        //header字段
        MtopResponse response = event.getMtopResponse();
        Map<String, List<String>> headerFields = response.getHeaderFields();
        if (headerFields != null) {
            List<String> headerValues = headerFields.get(ASYNC4J_HEADER_KEY);
            if (headerValues != null && !headerValues.isEmpty()) {
                // Only the first value of the header is read.
                asyncStatus = Integer.parseInt(headerValues.get(0));
            }
        }

        try {
            switch (asyncStatus) {
                case Async4jInterceptor.ASYNC4J_RESPONSE_SUCCESS://成功
                    callbackOnFinished(event, context);//返回结果
                    break;

                case Async4jInterceptor.ASYNC4J_RESPONSE_POLL://轮询
                    // Counted before the limit check: with the default limit of 5, counts 1 to 5
                    // each schedule a poll and the sixth poll status gives up, so at most five
                    // polls are sent.
                    count++;
                    // When no poll can be scheduled, the caller gets a synthetic error response
                    // instead of the intermediate one.
                    if (!scheduleNextPolling(response)) {//关闭掉下次订阅
                        setResponseAsync4jInternalError(event);
                        callbackOnFinished(event, context);//返回结果
                    }
                    break;

                default:
                    callbackOnFinished(event, context);//返回结果
            }
        } catch (Throwable t) {
            // Any throw while reading the poll data or posting the poll is reported the same way
            // as an exhausted poll.
            setResponseAsync4jInternalError(event);
            callbackOnFinished(event, context);
        }
    }

    /**
     * 处理请求出错的数据，只是回调回去
     * 分别在onFinished的API调用失败得情况下调用
     */
    private void onFailure(MtopFinishEvent event, Object context) {
        callbackOnFinished(event, context);//返回结果
    }

    /**
     * 轮询解析传回的rtId,tryTime,tkStartTime
     *
     * @param response
     * @return 是否安排了下一次轮询
     * @throws UnsupportedEncodingException
     */
    private boolean scheduleNextPolling(MtopResponse response) throws UnsupportedEncodingException {
        JSONObject data = response.getDataJsonObject();

        taskId = data.optString("rtId");
        int tryTime = data.optInt("tryTime");//最大轮询次数
        long timeInterval = data.optInt("tkStartTime");//轮询时间间隔

        // Zero or negative values, including absent keys that optInt reads as 0, fall back to 5
        // polls and 2000 ms.
        tryTime = tryTime > 0 ? tryTime : MAX_POLL_COUNT;
        timeInterval = timeInterval > 0 ? timeInterval : DEFAULT_TIME_INTERVAL;


        // An empty rtId leaves nothing to poll for.
        if (count > tryTime || taskId.isEmpty()) {
            return false;
        }

        // The same runnable object is posted every time, which is what lets cancelPolling remove
        // it by reference.
        handler.postDelayed(runnable, timeInterval);
        return true;
    }

    /**
     * 开始订阅轮询,用之前的originalRequest
     */
    private void startPolling() {
        // Only the API name, version, ecode flag and session flag are copied; the original data
        // and headers are replaced by the poll body and the poll header.
        MtopRequest request = new MtopRequest();
        request.setApiName(originalRequest.getApiName());
        request.setVersion(originalRequest.getVersion());
        request.setNeedEcode(originalRequest.isNeedEcode());
        request.setNeedSession(originalRequest.isNeedSession());

        /*轮询请求数据*/
        final String fmt = "{\"rtId\":\"%s\",\"count\":\"%s\"}";
        // For example, rtId abc at count 2 gives {"rtId":"abc","count":"2"}, so the count is sent
        // as a string.
        String data = String.format(fmt, taskId, count);
        request.setData(data);

         /*轮询请求header*/
        Map<String,String> async4jHeader = new HashMap<>();
        async4jHeader.put(ASYNC4J_HEADER_KEY, ASYNC4J_REQUEST_POLL);


        // 新的request,所以需要重新新建一个MtopBuilder
        //这里监听的是自己
        MtopBuilder mtopbuilder = Mtop.instance(null).build(request, ttid);
        mtopbuilder.headers(async4jHeader);
        // Listening on this object keeps the loop going: the poll's response comes back through
        // onFinished with count already advanced.
        mtopbuilder.addListener(this);
        mtopbuilder.asyncRequest();
    }


    /**
     * 将响应替换为交易异步化内部错误
     *
     * @param event
     */
    private void setResponseAsync4jInternalError(MtopFinishEvent event) {
        // Keeps the api and version so the caller can still tell which call failed, but drops the
        // original data and headers.
        MtopResponse oldResponse = event.getMtopResponse();

        MtopResponse newResponse = new MtopResponse();
        newResponse.setApi(oldResponse.getApi());
        newResponse.setV(oldResponse.getV());
        newResponse.setRetCode("ANDROID_SYS_ASYNC4J_INTERNAL_ERROR");
        newResponse.setRetMsg("交易异步化内部错误");

        event.setMtopResponse(newResponse);
    }

    /**
     * 回调onFinished
     *
     * @param event
     * @param context
     */
    private void callbackOnFinished(MtopFinishEvent event, Object context) {
        // Set before the callback so that a cancelPolling call from inside it sees the chain as
        // done.
        finished = true;
        callback.onFinished(event, context);
    }

    /**
     * Stops a pending delayed poll and blocks any later response; it has no effect once a result
     * has been delivered.
     */
    public void cancelPolling() {
        if (finished) {
            return;
        }
        this.cancel = true;
        handler.removeCallbacks(runnable);
    }

    /**
     * These three setters must be called before the first response arrives, because the poll and
     * callback paths use their fields directly.
     */
    public void setOriginalRequest(MtopRequest originalRequest) {
        this.originalRequest = originalRequest;
    }

    public void setTtid(String ttid) {
        this.ttid = ttid;
    }

    public void setCallback(DefaultMtopCallback callback) {
        this.callback = callback;
    }
}
