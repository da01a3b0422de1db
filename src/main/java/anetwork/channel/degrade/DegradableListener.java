/*
 * Wraps a caller's network listener so the network layer can report a degrade. Data, finish and
 * response-code callbacks pass through to the wrapped listener when it exists. Subclasses decide
 * in onDegrade what happens, and the state byte advertises the degrade bit.
 */
package anetwork.channel.degrade;

import android.os.RemoteException;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.DefaultProgressEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;

import mtopsdk.common.util.TBSdkLog;

public abstract class DegradableListener extends ParcelableNetworkListener.Stub{
	
	private static final String TAG = "ANet.DegradableListenerImpl";
	
	/**
	 * Bit 3, value 8, marks this listener as handling degrade; the constructor always ORs it into
	 * state.
	 */
	private byte DEGRADE=1<<3;
	
	ParcelableNetworkListener listener;
	private byte state=0;
	
	public DegradableListener(ParcelableNetworkListener listener) {
		this.listener = listener;
		
		// The wrapped listener's own bits are merged first, so a wrapped state of 1 gives 1 | 8 =
		// 9. A RemoteException loses only those bits, and the degrade bit is still set.
		if(listener!=null)
			try {
				state |= listener.getListenerState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		
		state |= DEGRADE;
	}
	
	@Override
	public abstract boolean onDegrade(int errorCode, String domain, String ip, int port);

	@Override
	public void onDataReceived(DefaultProgressEvent event, ParcelableObject context) throws RemoteException {
		TBSdkLog.i(TAG, "[onDataReceived]"+event);
		if(listener!=null)
			listener.onDataReceived(event, context);
	}

	@Override
	public void onFinished(DefaultFinishEvent event, ParcelableObject context) throws RemoteException {
		if(listener!=null)
			listener.onFinished(event, context);
	}

	@Override
	public boolean onResponseCode(int code, ParcelableHeader h, ParcelableObject context) throws RemoteException {
		if(listener!=null)
			return listener.onResponseCode(code, h, context);
		// With no wrapped listener the response code is answered with false.
		return false;
	}

	@Override
	public byte getListenerState() throws RemoteException {
		
		return state;
	}
}
