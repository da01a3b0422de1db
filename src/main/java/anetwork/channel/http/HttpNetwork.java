package anetwork.channel.http;

import android.content.Context;

import anetwork.channel.aidl.adapter.NetworkProxy;

/**
 * A Network that sends every request over HTTP.
 */
public class HttpNetwork extends NetworkProxy {

    public HttpNetwork(Context context) {
        // Any type but 2 (DegradableNetwork) sends over HTTP.
        super(context, 1);
    }
}
