/*
 * Hands out one shared ISslCallback, built lazily from the first non-null Context given to
 * getSslCallback; later contexts are ignored.
 */
package mtopsdk.mtop.network.ssl;

import android.content.Context;

import anetwork.channel.ssl.ISslCallback;
import anetwork.channel.ssl.SslCallbackImpl;

/**
 * create SslCallbackImpl Class
 */
public class SslConfig {
    
    /**
     * Stays null until getSslCallback gets a non-null context.
     */
    private static ISslCallback sslCallback = null;
    
    private SslConfig() {
        
    }
    
    @SuppressWarnings("synthetic-access")
    private static class SingletonHelper {
        private static SslConfig sslConfig = new SslConfig();
    }
    
    public static synchronized SslConfig instance(){
        return SingletonHelper.sslConfig;
    }
    
    public ISslCallback getSslCallback(Context context) {
        if(null == context){
            return null;
        }
        // Locking on the single instance keeps two threads from each building a callback.
        synchronized(SingletonHelper.sslConfig){
            if(null == sslCallback){
                sslCallback = new SslCallbackImpl(context);
            }         
        }
        
        return sslCallback;
    }
}
