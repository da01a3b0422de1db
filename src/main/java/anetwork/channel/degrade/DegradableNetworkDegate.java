/*
 * Routes each request over the HTTP delegate or the SPDY delegate held in networks. The choice
 * follows DegradeHelper's per-URL degrade checks and whether the request's SSL callback asks for
 * 0-RTT SSL. SPDY sends are wrapped in a DegradableListener whose onDegrade re-sends the request
 * by a fallback path. It then swaps that path's future into the FutureResult already returned to
 * the caller. DegradeHelper caches keyed by ip and port record each degrade and any later
 * successful retry. Persistent-link calls go straight to the SPDY delegate.
 */
package anetwork.channel.degrade;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.URLUtil;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.anet.ANetworkDelegate;
import anetwork.channel.degrade.util.DegradeHelper;
import anetwork.channel.http.HttpNetworkDelegate;
import anetwork.channel.ssl.constant.SslMode;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

public class DegradableNetworkDegate extends RemoteNetwork.Stub{
	protected static final String TAG = "ANet.DegradableNetwork";
	int networkIndex=0;//0 http; 1 anetwork
	
	/**
	 * Index 0 holds the HTTP delegate and index 1 the SPDY delegate; both are filled in the
	 * constructor and read through getHttpNetwork and getANetwork.
	 */
	RemoteNetwork.Stub[] networks = new RemoteNetwork.Stub[2];
	
	
	public DegradableNetworkDegate(Context context){
		networks[0] = new HttpNetworkDelegate(context);
		networks[1] = new ANetworkDelegate(context);
	}
			
	@Override
	public NetworkResponse syncSend(ParcelableRequest request) {
		
		// No listener is passed, so the result comes only from the future. Any exception while
		// waiting ends in null, including the one raised when the HTTP path returned a null
		// future.
		ParcelableFuture future = asyncSend(request, null);
		try {
			
			return future.get(20000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) {
		
		ParcelableFuture result = null;
		boolean isSsl = false;
		
		// isSsl is true only when a callback exists and its mode equals SSL_0_RTT; a callback that
		// throws leaves it false.
		if(request.getParcelableSslCallback() != null){
			try{
				isSsl = SslMode.SSL_0_RTT.intValue() == request.getParcelableSslCallback().getSslMode();
			}catch(Throwable e){
				TBSdkLog.e(TAG,"getParcelableSslCallback failed:",e);	
			}		
		}
		
		// Branches in order. If SPDY itself is degraded for this URL, the request goes to HTTP.
		// Otherwise, if SPDY-SSL is degraded, it falls back, or fails for https URLs. Otherwise it
		// is sent over SPDY with the computed isSsl.
		if (DegradeHelper.isSpdyNeedDegrade(request.getURL(), isSsl)) {//spdy->http
			TBSdkLog.i(TAG, "SPDY to HTTP");

			result = sendByHttp(request, listener);

		} else if(DegradeHelper.isSpdySslNeedDegrade(request.getURL(), isSsl)){
			
			// An https URL gets no fallback here. The caller receives a future with no delegate
			// and, if it passed a listener, a finish event with code -13.
			boolean isHttps = URLUtil.isHttpsUrl(request.getURL().toString());
			if(isHttps){
				TBSdkLog.e(TAG, "https schema SPDY-SSL请求失败，不再降级，直接报网络错误。");	
				result = new ParcelableFutureResponse(null);
				//Network error
				try {
					if (listener != null) {
						DefaultFinishEvent event = new DefaultFinishEvent(-13);
						listener.onFinished(event, null);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			
				reportSslDegradeErrorMsg("SPDY SSL Degrade:return -13,Fouce HTTPS","url="+request.getURL());
				return result;
			}
			
			//spdy-ssl->spdy/http
			TBSdkLog.i(TAG, "SPDY-SSL to HTTP");
			
			// The SSL callback is cleared so the re-send goes without SSL. SPDY is kept unless
			// DegradeHelper reports that SPDY for this URL also needs degrading.
			if(request.getParcelableSslCallback() != null){
				try{
					request.clearSslCallback();
				}catch(Throwable e){
					TBSdkLog.e(TAG,"getParcelableSslCallback failed:",e);	
				}		
			}
			
			if (!DegradeHelper.isSpdyNeedDegrade(request.getURL(), false)) {
				//disable ssl
				result = sendBySpdy(request, listener, false);
				
			} else{
				
				result = sendByHttp(request, listener);
			}
			
		}else{//spdy
			
			result = sendBySpdy(request, listener, isSsl);
			
		}
			
		return result;
	}
	
	/**
	 * Errors from the commit are swallowed so reporting never changes the request's outcome.
	 */
	private void reportSslDegradeErrorMsg(String msg, String arg) {
		try {
			UTAdapterUtil.commit("Page_Net_Exception", 65114, 223, msg, arg, null);
		} catch (Throwable e) {

		}
	}
	
	/**
	 * Returns null if the HTTP delegate throws, and callers hand that null on as the request's
	 * future.
	 */
	private ParcelableFuture sendByHttp(ParcelableRequest request, ParcelableNetworkListener listener){
		
		TBSdkLog.i(TAG, "NetworkType=HTTP");
		ParcelableFuture result = null;
		try {
			
			result = getHttpNetwork().asyncSend(request, listener);
		}catch(Throwable e){
			TBSdkLog.e(TAG,"http asyncSend failed:",e);		
		}
		return result;
	}
	
	
	/**
	 * onDegrade can swap the result's delegate, even before asyncSend returns, and callers keep
	 * one future.
	 */
	private FutureResult sendBySpdy(final ParcelableRequest request, ParcelableNetworkListener listener, boolean isSsl){
		if(TBSdkLog.isPrintLog())
			TBSdkLog.i(TAG, "NetworkType=SPDY; isSsl="+isSsl);
		
		// Starts with no delegate so onDegrade can fill it with a fallback future while the SPDY
		// asyncSend below is still running.
		final FutureResult result = new FutureResult(null);
		
		ParcelableNetworkListener degradableListener = new DegradableListener(listener) {
			
			@Override
			public boolean onDegrade(int errorCode, String domain, String ip, int port) {
				TBSdkLog.i(TAG, "onDegrade errorCode="+errorCode);
				// this.listener is the caller's original listener, not this wrapper, so the
				// fallback send reports straight to the caller.
				return degrade(errorCode, domain, ip, port, request, this.listener, result);
			}
		};
		ParcelableFuture spdyResult = null;
	
		try{
			spdyResult = getANetwork().asyncSend(request, degradableListener);
		}catch(Throwable e){
			TBSdkLog.e(TAG,"spdy asyncSend failed:",e);		
		}
		
		// If onDegrade already refreshed the delegate during asyncSend, the SPDY future, which is
		// null after an exception, must not overwrite the fallback.
		if (!result.delegateRefreshed) result.setDelegate(spdyResult);
		
		return result;
	}
	
	/**
	 * For an https URL it records SPDY-SSL degrade as true for this ip:port and returns false
	 * without re-sending. Otherwise it picks the fallback by the same SSL_0_RTT test used in
	 * asyncSend and returns true.
	 */
	private boolean degrade(int errorCode, String domain, final String ip, final int port,
			ParcelableRequest request, ParcelableNetworkListener listener, final FutureResult result){
			
		new TBSdkLog(TAG).append("执行降级逻辑，errorCode=").append(errorCode).append(", ip=").append(ip).append(", port=").append(port).append(", url=").append(request.getURL()).i();
		
		final String degradeKey = DegradeHelper.getDegradeKey(ip, port);
				
		boolean isHttps = URLUtil.isHttpsUrl(request.getURL().toString());
		
		if(isHttps){
			DegradeHelper.saveSpdySslDegradeCache(degradeKey, true);
			TBSdkLog.e(TAG, "https schema SPDY-SSL请求失败，不再降级，直接报网络错误。");	
			return false;
		}
		
		boolean isSsl = false;
		
		if(request.getParcelableSslCallback() != null){
			try{
				isSsl = SslMode.SSL_0_RTT.intValue() == request.getParcelableSslCallback().getSslMode();
			}catch(Throwable e){
				TBSdkLog.e(TAG,"getParcelableSslCallback failed:",e);	
			}
		}
		
		if(isSsl){
			//spdy-ssl降级首先降级到spdy
			degradeSpdySslToSpdy(request, listener, result, domain, ip, port, errorCode);
			
		}else{
			//spdy降级到http
			degradeSpdyToHttp(request, listener, result, domain, ip, port, errorCode);
		}
		
		return true;
	}
	
	/**
	 * Clears the SSL callback so the re-send runs without SSL.
	 */
	private void degradeSpdySslToSpdy(ParcelableRequest request, ParcelableNetworkListener listener, final FutureResult result, String domain, final String ip, final int port, int errorCode){
		final String degradeKey = DegradeHelper.getDegradeKey(ip, port);
		
		if(request.getParcelableSslCallback() != null){
			request.clearSslCallback();
		}
		
		// Codes -2030 and -2031 degrade directly: they record false for the ip:port key, force
		// HTTP and keep the caller's listener unwrapped. Any other code uses SPDY unless SPDY is
		// degraded for this URL. The send goes through an HttpRetryListener that records true once
		// a response code of 0 or more arrives.
		boolean degradeDirectly = (errorCode == -2030 || errorCode == -2031);
		if(degradeDirectly){
			TBSdkLog.i(TAG,"SPDY-SSL直接降级，不允许恢复");
			DegradeHelper.saveSpdySslDegradeCache(degradeKey, false);
		}
		
		try{
			
			RemoteNetwork.Stub netStub = null;
			
			if (DegradeHelper.isSpdyNeedDegrade(request.getURL(), false) || degradeDirectly) {
				//spdy-ssl降级到http
				TBSdkLog.i(TAG, "SPDY-SSL降级到HTT请求");
				netStub = getHttpNetwork();
			} else{
				//spdy-ssl降级到spdy
				TBSdkLog.i(TAG, "SPDY-SSL降级到SPDY请求");
				netStub = getANetwork();
			}
			
			ParcelableFuture fallbackResult = netStub.asyncSend(request, degradeDirectly?listener:new HttpRetryListener(listener) {
				public boolean onResponseCode(int code, ParcelableHeader h, ParcelableObject context) throws RemoteException {
					if(code>=0){
						TBSdkLog.i(TAG, "重试成功，降级允许恢复");
						DegradeHelper.saveSpdySslDegradeCache(degradeKey, true);
					}
					
					return super.onResponseCode(code, h, context);
				};
			});

			// Setting the refreshed flag makes a FutureResult.get already waiting on the SPDY
			// future wait again on this one.
			result.refreshDelegate(fallbackResult);
			
		}catch(Throwable e){
			// A throwing fallback send leaves the old delegate in place.
			TBSdkLog.e(TAG, "spdy asyncSend failed:", e);	
		}
	}
	
	/**
	 * Follows the same scheme for plain SPDY, but the fallback is always HTTP and the cache
	 * written is the SPDY one. Codes -2030 and -2031 record false and keep the caller's listener.
	 * Other codes wrap it so that a response code of 0 or more records true.
	 */
	private void degradeSpdyToHttp(ParcelableRequest request, ParcelableNetworkListener listener, final FutureResult result, String domain, final String ip, final int port, int errorCode){
		TBSdkLog.i(TAG, "SPDY降级到HTTP请求");
		
		final String degradeKey = DegradeHelper.getDegradeKey(ip, port);
		
		
		boolean degradeDirectly = (errorCode == -2030 || errorCode == -2031);
		if(degradeDirectly){
			TBSdkLog.i(TAG,"SPDY直接降级，不允许恢复");
			DegradeHelper.saveSpdyDegradeCache(degradeKey, false);
		}
		
		ParcelableFuture fallbackResult = sendByHttp(request, degradeDirectly?listener:new HttpRetryListener(listener) {
			public boolean onResponseCode(int code, ParcelableHeader h, ParcelableObject context) throws RemoteException {
				if(code>=0){
					TBSdkLog.i(TAG, "HTTP重试成功，降级允许恢复");
					DegradeHelper.saveSpdyDegradeCache(degradeKey, true);
				}
				return super.onResponseCode(code, h, context);
			};
		});
		
		// sendByHttp may return null; that null becomes the delegate, and FutureResult.get then
		// returns null.
		result.refreshDelegate(fallbackResult);
	}

	private RemoteNetwork.Stub getHttpNetwork(){
		return networks[0];
	}
	
	private RemoteNetwork.Stub getANetwork(){
		return networks[1];
	}
	
	//初始化长连接请求
	@Override
	public void initPersistentRequest(ParcelableRequest request) throws RemoteException {
		// Persistent-link calls never degrade; they always use the SPDY delegate.
		getANetwork().initPersistentRequest(request);
	}

	//注册监听
	@Override
	public void registerPersistentLinkListener(ParcelableMsgListener listener, String serviceId) throws RemoteException {
		getANetwork().registerPersistentLinkListener(listener, serviceId);
	}

	//取消监听
	@Override
	public void unRegisterPersistentLinkListener(ParcelableMsgListener listener) throws RemoteException {
		getANetwork().unRegisterPersistentLinkListener(listener);
		
	}

}
