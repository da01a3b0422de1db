/*
 * Network proxy that passes its context and the constant 2 to the NetworkProxy constructor.
 */
package anetwork.channel.degrade;

import android.content.Context;

import anetwork.channel.aidl.adapter.NetworkProxy;

public class DegradableNetwork extends NetworkProxy{

	public DegradableNetwork(Context context) {
		super(context, 2);
	}
	
	
}
