/*
 * Starts a background thread that creates the WebView cookie sync manager, turns cookie acceptance
 * on and removes expired cookies; a null context does nothing.
 */
package anetwork.channel.cookie;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieMgr {
	
	
	public static void onCreate(final Context ctx) {
		if(ctx==null)
			return;
		
		new Thread(new Runnable() {
			public void run() {
				
				CookieSyncManager.createInstance(ctx);
				
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.removeExpiredCookie();
			}
		}, "COOKIEMGR_INIT_THREAD").start();
	}
	
}
