/*
 * Forwarding listener for degrade retries. Data, finish and response-code callbacks go to the
 * wrapped listener when it is non-null. onDegrade always answers false and the state byte is 0,
 * unlike DegradableListener, which sets bit 8.
 */
package anetwork.channel.degrade;

import android.os.RemoteException;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;

public class HttpRetryListener extends ParcelableNetworkListener.Stub{
	private static final String TAG="ANet.HttpRetryListener";
	
	ParcelableNetworkListener listener;
	
	public HttpRetryListener(ParcelableNetworkListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onDataReceived(DefaultProgressEvent event, ParcelableObject context) throws RemoteException {		
		if(listener!=null)
			listener.onDataReceived(event, context);
	}

	@Override
	public void onFinished(DefaultFinishEvent event, ParcelableObject context) throws RemoteException {
		if(listener!=null)
			listener.onFinished(event, context);
	}

	/**
	 * The anonymous subclasses in DegradableNetworkDegate override this to record a successful
	 * retry, then call super so the code still reaches the caller.
	 */
	@Override
	public boolean onResponseCode(int code, ParcelableHeader h, ParcelableObject context) throws RemoteException {
		if(listener!=null)
			return listener.onResponseCode(code, h, context);
		return false;
	}

	/**
	 * Always false, so a degrade request on a retried send is refused here.
	 */
	@Override
	public boolean onDegrade(int errorCode, String domain, String ip, int port) throws RemoteException {
		return false;
	}

	/**
	 * A state of 0 leaves the degrade bit, value 8, clear.
	 */
	@Override
	public byte getListenerState() throws RemoteException {
		return 0;
	}

}
