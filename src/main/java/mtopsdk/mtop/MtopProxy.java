package mtopsdk.mtop;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.Response;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.http.HttpNetwork;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.CacheEntity;
import mtopsdk.mtop.cache.CacheManager;
import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.common.MtopNetworkResultParser;
import mtopsdk.mtop.common.NetworkListenerAdapter;
import mtopsdk.mtop.domain.MtopNetworkProp;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.domain.ProtocolEnum;
import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.mtop.global.SwitchConfig;
import mtopsdk.mtop.network.DefaultRequestImpl;
import mtopsdk.mtop.network.ssl.SslConfig;
import mtopsdk.mtop.util.MtopProxyUtils;
import mtopsdk.mtop.util.MtopStatistics;
import mtopsdk.mtop.util.ResponseHandlerUtil;
import mtopsdk.security.ISign;
import mtopsdk.xstate.XState;

/**
 * Makes one API call through the gateway: builds and signs the request, sends it over SPDY (with
 * fall-back to HTTP) or HTTP as the switches say, and turns the answer into an MtopResponse.
 */
public class MtopProxy {

    private static final String TAG = "mtopsdk.MtopProxy";

    /**
     * The context the networks below were made with; they are made again for another one.
     */
    private static Context networkContext;

    private static Network spdyNetwork;

    private static Network httpNetwork;

    private final MtopRequest mtopRequest;

    private final MtopNetworkProp property;

    /**
     * The caller's object, handed back to the listeners.
     */
    private final Object context;

    private final MtopListener listener;

    /**
     * @param property how the call goes out; null for the defaults
     * @param context  the caller's object that the listeners get back
     * @param listener the call's listener (MtopCallback's kinds); may be null for syncApiCall
     */
    public MtopProxy(MtopRequest mtopRequest, MtopNetworkProp property, Object context, MtopListener listener) {
        this.mtopRequest = mtopRequest;
        this.property = property != null ? property : new MtopNetworkProp();
        this.context = context;
        this.listener = listener;
    }

    public MtopRequest getMtopRequest() {
        return mtopRequest;
    }

    /**
     * Sends the call and waits for its answer; a call that could not be sent or answered is
     * ANDROID_SYS_NETWORK_ERROR.
     */
    public MtopResponse syncApiCall() {
        MtopStatistics stat = new MtopStatistics();
        CacheEntity cacheEntity = CacheManager.getInstance().getCacheEntity(mtopRequest);
        DefaultRequestImpl request = createRequest();
        stat.onNetSendStart();
        final Response networkResponse = request == null ? null : getNetwork().syncSend(request, context);
        stat.onNetSendEnd();
        MtopResponse response = new MtopResponse(mtopRequest.getApiName(), mtopRequest.getVersion(), null, null);
        response.setMtopStat(stat);
        if (networkResponse != null) {
            stat.onNetStat(networkResponse.getStatisticData());
        }
        stat.onParseResponseDataStart();
        MtopNetworkResultParser parser = new MtopNetworkResultParser() {
            protected int getResponseCode() {
                return networkResponse != null ? networkResponse.getStatusCode() : -1;
            }

            protected Map<String, List<String>> getHeader() {
                return networkResponse != null ? networkResponse.getConnHeadFields() : null;
            }

            protected byte[] getBytes() {
                return networkResponse != null ? networkResponse.getBytedata() : null;
            }

            protected void correctTimeStamp() {
                this.response = ResponseHandlerUtil.handleCorrectTimeStamp(this.response, MtopProxy.this);
            }
        };
        parser.parseNetworkRlt(response, cacheEntity != null ? cacheEntity.cacheResponse : null, this);
        stat.onParseResponseDataEnd();
        stat.onEnd();
        stat.onStatSum();
        if (response.isApiSuccess() && cacheEntity != null && cacheEntity.apiCacheSwitchOpen
                && cacheEntity.cacheManager.isNeedWriteCache(response.getHeaderFields())) {
            cacheEntity.cacheManager.putCache(cacheEntity.cacheKey, cacheEntity.cacheBlock, response);
        }
        return response;
    }

    /**
     * Sends the call; its answer goes to the listener.
     */
    public ApiID asyncApiCall() {
        NetworkListenerAdapter adapter = new NetworkListenerAdapter(this);
        if (listener instanceof MtopCallback.MtopFinishListener) {
            adapter.finishListener = (MtopCallback.MtopFinishListener) listener;
        }
        if (listener instanceof MtopCallback.MtopProgressListener) {
            adapter.progressListener = (MtopCallback.MtopProgressListener) listener;
        }
        if (listener instanceof MtopCallback.MtopHeaderListener) {
            adapter.headerListener = (MtopCallback.MtopHeaderListener) listener;
        }
        adapter.stat = new MtopStatistics();
        adapter.cacheEntity = CacheManager.getInstance().getCacheEntity(mtopRequest);
        DefaultRequestImpl request = createRequest();
        if (request == null) {
            adapter.onFinished(null, context);
            return new ApiID();
        }
        adapter.stat.onNetSendStart();
        getNetwork().asyncSend(request, context, adapter);
        return new ApiID();
    }

    /**
     * SPDY (with fall-back to HTTP) when the SPDY switch is on, else HTTP. Each is made once per
     * context, so calls share its connections.
     */
    private static synchronized Network getNetwork() {
        Context ctx = SDKConfig.getInstance().getGlobalContext();
        if (ctx != networkContext) {
            spdyNetwork = null;
            httpNetwork = null;
            networkContext = ctx;
        }
        if (SwitchConfig.getInstance().isGlobalSpdySwitchOpen()) {
            if (spdyNetwork == null) {
                spdyNetwork = new DegradableNetwork(ctx);
            }
            return spdyNetwork;
        }
        if (httpNetwork == null) {
            httpNetwork = new HttpNetwork(ctx);
        }
        return httpNetwork;
    }

    /**
     * The gateway request: api, v, data, t (with XState t_offset), appKey, ttid, deviceId, sid and
     * ecode when needed, and the sign; the security app key for the APIs SwitchConfig names.
     *
     * @return null when the gateway URL is not valid
     */
    private DefaultRequestImpl createRequest() {
        SDKConfig config = SDKConfig.getInstance();
        String apiKey = mtopRequest.getKey();
        String appKey = SwitchConfig.getInstance().isSecurityAppKeyApi(apiKey) ? config.getGlobalSecurityAppKey()
                : config.getGlobalAppKey();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("api", mtopRequest.getApiName());
        params.put("v", mtopRequest.getVersion());
        params.put("data", mtopRequest.getData() != null ? mtopRequest.getData() : "{}");
        long offset = 0;
        String tOffset = XState.getValue("t_offset");
        if (StringUtils.isNotBlank(tOffset)) {
            offset = Long.parseLong(tOffset);
        }
        params.put("t", String.valueOf(System.currentTimeMillis() / 1000 + offset));
        putIfNotBlank(params, "appKey", appKey);
        putIfNotBlank(params, "ttid", property.ttid != null ? property.ttid : config.getGlobalTtid());
        putIfNotBlank(params, "deviceId", XState.getDeviceId());
        if (mtopRequest.isNeedSession()) {
            putIfNotBlank(params, "sid", XState.getValue("sid"));
        }
        if (mtopRequest.isNeedEcode()) {
            putIfNotBlank(params, "ecode", XState.getValue("ecode"));
        }
        ISign sign = config.getGlobalSign();
        if (sign != null) {
            putIfNotBlank(params, "sign", sign.getMtopSignApi4(params, appKey));
        }

        DefaultRequestImpl request;
        try {
            request = new DefaultRequestImpl(new URL(ProtocolEnum.HTTP.getProtocol() + config.getGlobalDomain() + "/gw/"));
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[createRequest] bad gateway domain " + config.getGlobalDomain(), e);
            return null;
        }
        request.setMethod(property.method.getMethod());
        request.setParams(MtopProxyUtils.createHttpParams(params));
        if (property.requestHeaders != null) {
            request.setHeaders(MtopProxyUtils.createHttpHeaders(property.requestHeaders));
        }
        if (SwitchConfig.getInstance().isSpdyUseSsl(apiKey)) {
            request.setSslCallback(SslConfig.instance().getSslCallback(config.getGlobalContext()));
        }
        return request;
    }

    private static void putIfNotBlank(Map<String, String> params, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            params.put(key, value);
        }
    }
}
