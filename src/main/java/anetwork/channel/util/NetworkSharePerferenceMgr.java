/*
 * Keeps a process-wide Context so static callers can store and read long values in the private
 * "network" SharedPreferences file. init must be called before put or get do anything.
 */
package anetwork.channel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class NetworkSharePerferenceMgr {
    private static Context mContext = null;
    public static void init(Context context) {
        mContext = context;
    }
    
    public static boolean put(String key, long value) {
        if(mContext == null) {
            return false;
        }
        SharedPreferences sp = mContext.getSharedPreferences("network", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(key, value);
            editor.commit();
            return true;
        }
        return false;
    }
    
    public static long get(String key) {
        if(mContext == null) {
            // Returns 0 before init, while a missing key after init reads as -1.
            return 0;
        }
        SharedPreferences sp = mContext.getSharedPreferences("network", Context.MODE_PRIVATE);
        return sp.getLong(key, -1);
    }

}
