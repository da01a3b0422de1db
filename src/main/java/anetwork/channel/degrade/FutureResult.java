package anetwork.channel.degrade;

import android.os.RemoteException;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;

import mtopsdk.common.util.TBSdkLog;

/**
 * A stable future given to callers while a degrade may replace the underlying request.
 */
class FutureResult extends ParcelableFuture.Stub{
	private static final String TAG = "FutureResult";
	private FutureResult(){}
	
	public FutureResult(ParcelableFuture result){
		delegate = result;
	}
	
	public volatile ParcelableFuture delegate;
	
	public void setDelegate(ParcelableFuture result){
		delegate = result;
	}
	
	/**
	 * Raises the flag and swaps under the lock; get clears the flag under the same lock, so it
	 * waits again on the new delegate.
	 */
	public synchronized void refreshDelegate(ParcelableFuture delegate) {
		TBSdkLog.e(TAG, "[refreshDelegate]");
		delegateRefreshed = true;
		setDelegate(delegate);
	}

	volatile boolean delegateRefreshed =false;
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		
		// Acts only on the current delegate; a future already replaced is not cancelled.
		if(delegate!=null){
			try {
				return delegate.cancel(mayInterruptIfRunning);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}else
			return false;
	}

	@Override
	public boolean isCancelled() {
		if(delegate!=null)
			try {
				return delegate.isCancelled();
			} catch (Exception e) {
				return false;
			}
		else
			return false;
	}

	@Override
	public boolean isDone() {
		if(delegate!=null)
			try {
				return delegate.isDone();
			} catch (Exception e) {
				return false;
			}
		else
			return false;
	}

	@Override
	public NetworkResponse get(long timeout) throws RemoteException {
		if(delegate==null)
			return null;
		
		NetworkResponse response = delegate.get(timeout);
		
		// the delegate was swapped by a degrade while waiting, so wait on the new one
		if(delegateRefreshed){
			synchronized (this) {
				delegateRefreshed = false;
			}
			// Each wait uses the full timeout again, so one refresh can stretch a 20000 ms wait to
			// about 40000 ms.
			return get(timeout);
		}
		
		return response;
	}
}
