/*
 * Extends MtopBuilder so that, when polling is enabled, asyncRequest swaps the caller's listener
 * for an Async4jInterceptor and marks the request with m-async value 10 before sending. The
 * interceptor keeps the original listener and forwards the final result to it, and cancelRequest
 * reaches it to stop polling. enablePolling must be set before asyncRequest, because the swap
 * happens only there.
 */
package mtopsdk.mtop.intf.async4j;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.DefaultMtopCallback;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.intf.MtopBuilder;

/**
 * Description : 交易异步化MtopBuilder
 */
public class MtopBuilderForAsync4j extends MtopBuilder {

    private boolean enablePolling ;


    private Async4jInterceptor interceptor;

    /**
     *
     * @param mtopData Mtop请求需要的数据对象
     * @param ttid     客户端TTID
     */
    public MtopBuilderForAsync4j(IMTOPDataObject mtopData, String ttid) {
        super(mtopData, ttid);
    }

    /**
     *
     * @param mtopRequest Mtop请求对象
     * @param ttid        客户端TTID
     */
    public MtopBuilderForAsync4j(MtopRequest mtopRequest, String ttid) {
        super(mtopRequest, ttid);
    }

    @Override
    public ApiID asyncRequest() {
        if(enablePolling){
            // Must run before super.asyncRequest so that the network layer reports to the
            // interceptor rather than to the original listener.
            intercept();
            //请求header
            Map<String,String> async4jHeader = new HashMap<>();
            async4jHeader.put(Async4jInterceptor.ASYNC4J_HEADER_KEY, Async4jInterceptor.ASYNC4J_REQUEST_TRADE);


            super.headers(async4jHeader);
        }

        return super.asyncRequest();
    }

    /**
     * 取消订阅轮询
     */
    public void cancelRequest(){
        // Null until a polling-enabled asyncRequest has run, so cancelling before that does
        // nothing.
        if(interceptor != null){
            interceptor.cancelPolling();
        }
    }

    /**
     * 开启订阅模式
     *
     * @param enablePolling
     */
    public void enablePolling(boolean enablePolling) {
        this.enablePolling = enablePolling;
    }

    /**
     * 拦截请求，使用interceptor的方式
     */
    private void intercept(){
        this.interceptor = new Async4jInterceptor();
        interceptor.setOriginalRequest(this.request);
        interceptor.setTtid(this.mtopProp.ttid);
        // The cast requires the listener set on the builder to be a DefaultMtopCallback when
        // polling is enabled, otherwise a ClassCastException is thrown here.
        interceptor.setCallback((DefaultMtopCallback) this.listener);

        this.listener = interceptor;
    }

}
