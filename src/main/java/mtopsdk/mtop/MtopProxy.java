package mtopsdk.mtop;

import android.content.Context;

import anetwork.channel.Network;
import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.http.HttpNetwork;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.CacheManager;
import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.common.MtopListener;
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
     * Sends the call and waits for its answer, which goes through NetworkListenerAdapter as an
     * async answer does; a call that could not be sent or answered is ANDROID_SYS_NETWORK_ERROR.
     */
    public MtopResponse syncApiCall() {
        final MtopResponse[] result = new MtopResponse[1];
        NetworkListenerAdapter adapter = createAdapter(new MtopCallback.MtopFinishListener() {
            @Override
            public void onFinished(MtopFinishEvent event, Object context) {
                result[0] = event.getMtopResponse();
            }
        });
        DefaultRequestImpl request = createRequest();
        adapter.stat.onNetSendStart();
        Response response = request == null ? new NetworkResponse(-1) : getNetwork().syncSend(request, context);
        adapter.onResponseCode(response.getStatusCode(), response.getConnHeadFields(), context);
        byte[] bytes = response.getBytedata();
        if (bytes != null) {
            adapter.onDataReceived(new DefaultProgressEvent(1, bytes.length, bytes.length, bytes), context);
        }
        adapter.onFinished(new DefaultFinishEvent(response.getStatusCode(), response.getStatisticData()), context);
        return result[0];
    }

    /**
     * Sends the call; its answer goes to the listener.
     */
    public ApiID asyncApiCall() {
        NetworkListenerAdapter adapter = createAdapter(listener);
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
     * The adapter that hands the network's callbacks to mtopListener's kinds, with the call's
     * statistics and cache entity.
     */
    private NetworkListenerAdapter createAdapter(MtopListener mtopListener) {
        NetworkListenerAdapter adapter = new NetworkListenerAdapter(this);
        if (mtopListener instanceof MtopCallback.MtopFinishListener) {
            adapter.finishListener = (MtopCallback.MtopFinishListener) mtopListener;
        }
        if (mtopListener instanceof MtopCallback.MtopProgressListener) {
            adapter.progressListener = (MtopCallback.MtopProgressListener) mtopListener;
        }
        if (mtopListener instanceof MtopCallback.MtopHeaderListener) {
            adapter.headerListener = (MtopCallback.MtopHeaderListener) mtopListener;
        }
        adapter.stat = new MtopStatistics();
        adapter.cacheEntity = CacheManager.getInstance().getCacheEntity(mtopRequest);
        return adapter;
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
        params.put("data", mtopRequest.getData());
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
