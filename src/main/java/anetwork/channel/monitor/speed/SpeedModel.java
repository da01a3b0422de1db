/*
 * Holds the inputs and result of the speed rating: the latest and previous CDN and Mtop round-trip
 * times, a threshold for each endpoint, the smoothing weight mA, the meter interval, the endpoint
 * URLs, an on/off switch and the last rating. Each setter writes its value to the "SpeedModel"
 * SharedPreferences file with a synchronous commit, and the constructor reloads those values, so
 * settings and the latest timings survive restarts. Settings arrive as a string map through
 * applyParameterFromConfig and timings from SpeedMeter through the time setters. networkChanged
 * sets all four timings to -1 so that computeNetworkSpeed keeps the stored rating until fresh
 * timings arrive.
 */
package anetwork.channel.monitor.speed;

import android.content.Context;
import android.content.SharedPreferences;

import anetwork.channel.http.NetworkStatusHelper;

import java.util.Map;

class SpeedModel {


    /**
     * Millisecond limits, compared with the smoothed times produced by startNetworkMeterForUrl.
     */
    private long mMtopThreshold = 650;
    private long mCdnThreshold = 650;
    private long mCDNNetworkTime;
    private long mMtopNetworkTime;
    /**
     * Fifteen minutes by default; getMeterDelayTime raises any value of five minutes or less to
     * five minutes.
     */
    private int mMeterDelayTime = 1000 * 60 * 15;
    private float mA = 0.4f; // 计算网速公式系数
    /**
     * Previous timings: 0 before any measurement, -1 after networkChanged. They are not persisted,
     * so the first measurement after a restart is used unsmoothed.
     */
    private long mPreCDNNetworkTime;
    private long mPreMtopNetworkTime;
    /**
     * Not persisted; it stays NONE, which is not 2G, until the first status change arrives.
     */
    private NetworkStatusHelper.NetworkStatus networkStatus = NetworkStatusHelper.NetworkStatus.NONE;
    /**
     * Last rating, persisted under NETWORK_STATE so that it is only rewritten when it changes.
     */
    private NetworkSpeed currentNetworkSpeed;

    private String mMtopServerUrl = "http://m.mall.example/status.check";
    private String mCDNServerUrl = "http://gw.cdn.example/status?SERVICE=tengine";
    private Context mContext;

    public static final String METER_DELAY_TIME_KEY = "Monitor_Speed_MeterDelayTime";
    public static final String CDN_NETWORK_TIME_KEY = "Monitor_Speed_CDNNetworkTime";
    public static final String MTOP_NETWORK_TIME_KEY = "Monitor_Speed_MtopNetworkTime";
    public static final String MTOP_THRESHOLD_KEY = "Monitor_Speed_MtopThreshold";
    public static final String CDN_THRESHOLD_KEY = "Monitor_Speed_CdnThreshold";
    public static final String A_KEY = "Monitor_Speed_a";
    public static final String NETWORK_STATE = "Monitor_Speed_State";
    public final static String MTOP_SERVER_URL = "Monitor_Speed_Mtop_Server_Url";
    public final static String CDN_SERVER_URL = "Monitor_Speed_CDN_Server_Url";
    public final static String SPEED_SWITCH = "Monitor_Speed";

    /**
     * Null unless loaded or configured; only the exact string "off" turns metering off.
     */
    private String speedSwitch;

    public SpeedModel(Context context) {
        this.mContext = context;
        applyParameterFromSharePreference();
    }


    /**
     * 2G returns Slow without touching the stored rating. Both latest times must be positive for a
     * new rating. Each is blended with its previous value when that is positive: with mA 0.4, a
     * previous CDN time of 500 and a latest of 800 give 0.4*500 + 0.6*800 = 680, above 650, so
     * Slow. Otherwise the stored rating is returned.
     */
    public NetworkSpeed computeNetworkSpeed() {
        if (is2G()) {
            return NetworkSpeed.Slow;
        }
        NetworkSpeed speed = currentNetworkSpeed;
        // With no stored rating, Fast becomes the baseline that the result is compared with below.
        if (speed == null){
            currentNetworkSpeed = NetworkSpeed.Fast;
        }
        if (mCDNNetworkTime > 0 && mMtopNetworkTime > 0) {
            // weighted average of the previous and the latest measurement
            long newCDNNetworkTime = mCDNNetworkTime;
            if (mPreCDNNetworkTime > 0)
                newCDNNetworkTime = (long) (mA * mPreCDNNetworkTime + (1 - mA) * mCDNNetworkTime);

            long newMNetworkTime = mMtopNetworkTime;
            if (mPreMtopNetworkTime > 0)
                newMNetworkTime = (long) (mA * mPreMtopNetworkTime + (1 - mA) * mMtopNetworkTime);

            if (newCDNNetworkTime <= mCdnThreshold && newMNetworkTime <= mMtopThreshold)
                speed = NetworkSpeed.Fast;
            else
                speed = NetworkSpeed.Slow;
        }
        // Compared by code, and written to disk only when the rating changes.
        if (speed.getCode() != currentNetworkSpeed.getCode()) {
            saveInt(NETWORK_STATE, speed.getCode());
            currentNetworkSpeed = speed;
        }
        return speed;
    }


    public boolean is2G() {
        return (NetworkStatusHelper.NetworkStatus.CDMA == networkStatus
                || NetworkStatusHelper.NetworkStatus.GPRS == networkStatus
                || NetworkStatusHelper.NetworkStatus.EDGE == networkStatus);
    }

    public long getCDNNetworkTime() {
        return mCDNNetworkTime;
    }

    public long getMtopNetworkTime() {
        return mMtopNetworkTime;
    }

    public int getMeterDelayTime() {
        // A configured value of 60000 is returned as 300000, and the field is overwritten in
        // memory but not in preferences.
        if (mMeterDelayTime <= 5 * 60 * 1000) {
            mMeterDelayTime = 5 * 60 * 1000;
        }
        return mMeterDelayTime;
    }

    /**
     * Only the latest value is saved; the previous one lives in memory only.
     */
    public void setMtopNetworkTime(long mtopNetworkTime) {
        mPreMtopNetworkTime = mMtopNetworkTime;
        mMtopNetworkTime = mtopNetworkTime;
        saveLong(MTOP_NETWORK_TIME_KEY, mtopNetworkTime);
    }

    public void setCDNNetworkTime(long cdnNetworkTime) {
        mPreCDNNetworkTime = mCDNNetworkTime;
        mCDNNetworkTime = cdnNetworkTime;
        saveLong(CDN_NETWORK_TIME_KEY, cdnNetworkTime);
    }

    public void setMeterDelayTime(int meterDelayTime) {
        this.mMeterDelayTime = meterDelayTime;
        saveInt(METER_DELAY_TIME_KEY, meterDelayTime);
    }

    public long getMtopThreshold() {
        return mMtopThreshold;
    }

    public void setMtopThreshold(long mtopThreshold) {
        this.mMtopThreshold = mtopThreshold;
        saveLong(MTOP_THRESHOLD_KEY, mtopThreshold);
    }

    public long getCdnThreshold() {
        return mCdnThreshold;
    }

    public void setCdnThreshold(long cdnThreshold) {
        this.mCdnThreshold = cdnThreshold;
        saveLong(CDN_THRESHOLD_KEY, cdnThreshold);
    }

    public float getA() {
        return mA;
    }

    public void setA(float a) {
        this.mA = a;
        saveFloat(A_KEY, a);
    }

    public String getMtopServerUrl() {
        return mMtopServerUrl;
    }

    public void setMtopServerUrl(String mtopServerUrl) {
        this.mMtopServerUrl = mtopServerUrl;
        saveString(MTOP_SERVER_URL, mtopServerUrl);
    }

    public String getCDNServerUrl() {
        return mCDNServerUrl;
    }

    public void setCDNServerUrl(String cdnServerUrl) {
        this.mCDNServerUrl = cdnServerUrl;
        saveString(CDN_SERVER_URL, cdnServerUrl);
    }

    public boolean isSwitchOff() {
        if (speedSwitch == null) {
            return false;
        }
        return ("off".equals(speedSwitch));
    }

    /**
     * Each save reopens the same preferences file and commits synchronously; during metering this
     * runs on the AsyncTask's background thread.
     */
    public void saveInt(String key, int value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SpeedModel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveLong(String key, long value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SpeedModel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void saveFloat(String key, float value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SpeedModel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void saveString(String key, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SpeedModel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Only keys that are present replace the field defaults. The rating defaults to Fast's code
     * when none was saved.
     */
    public void applyParameterFromSharePreference() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SpeedModel", Context.MODE_PRIVATE);
        if (sharedPreferences.contains(CDN_NETWORK_TIME_KEY)) {
            mCDNNetworkTime = sharedPreferences.getLong(CDN_NETWORK_TIME_KEY, 0);
        }
        if (sharedPreferences.contains(MTOP_NETWORK_TIME_KEY)) {
            mMtopNetworkTime = sharedPreferences.getLong(MTOP_NETWORK_TIME_KEY, 0);
        }
        if (sharedPreferences.contains(MTOP_THRESHOLD_KEY)) {
            mMtopThreshold = sharedPreferences.getLong(MTOP_THRESHOLD_KEY, 0);
        }
        if (sharedPreferences.contains(CDN_THRESHOLD_KEY)) {
            mCdnThreshold = sharedPreferences.getLong(CDN_THRESHOLD_KEY, 0);
        }
        if (sharedPreferences.contains(METER_DELAY_TIME_KEY)) {
            mMeterDelayTime = sharedPreferences.getInt(METER_DELAY_TIME_KEY, mMeterDelayTime);
        }
        if (sharedPreferences.contains(A_KEY)) {
            mA = sharedPreferences.getFloat(A_KEY, 0.4f);
        }
        if (sharedPreferences.contains(CDN_SERVER_URL)) {
            mCDNServerUrl = sharedPreferences.getString(CDN_SERVER_URL, mCDNServerUrl);
        }
        if (sharedPreferences.contains(MTOP_SERVER_URL)) {
            mMtopServerUrl = sharedPreferences.getString(MTOP_SERVER_URL, mMtopServerUrl);
        }
        if (sharedPreferences.contains(SPEED_SWITCH)) {
            speedSwitch = sharedPreferences.getString(SPEED_SWITCH, "");
        }
        int code = sharedPreferences.getInt(NETWORK_STATE, NetworkSpeed.Fast.getCode());
        currentNetworkSpeed = NetworkSpeed.valueOfCode(code);
    }


    /**
     * A value that fails to parse throws NumberFormatException. The keys handled before it have
     * already been applied and saved, and the keys after it are skipped.
     */
    public void applyParameterFromConfig(Map<String, String> map) {


        if (map == null) return;
        if (map.containsKey(MTOP_THRESHOLD_KEY)) {
            setMtopThreshold(Long.parseLong(map.get(MTOP_THRESHOLD_KEY)));
        }
        if (map.containsKey(CDN_THRESHOLD_KEY)) {
            setCdnThreshold(Long.parseLong(map.get(CDN_THRESHOLD_KEY)));
        }
        if (map.containsKey(METER_DELAY_TIME_KEY)) {
            setMeterDelayTime(Integer.parseInt(map.get(METER_DELAY_TIME_KEY)));
        }
        if (map.containsKey(A_KEY)) {
            setA(Float.parseFloat(map.get(A_KEY)));
        }
        if (map.containsKey(CDN_SERVER_URL)) {
            setCDNServerUrl(map.get(CDN_SERVER_URL));
        }
        if (map.containsKey(MTOP_SERVER_URL)) {
            setMtopServerUrl(map.get(MTOP_SERVER_URL));
        }

        // Set directly with no setter method, so it is saved here explicitly.
        if (map.containsKey(SPEED_SWITCH)) {
            speedSwitch = map.get(SPEED_SWITCH);
            saveString(SPEED_SWITCH, speedSwitch);
        }
    }

    public NetworkStatusHelper.NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    /**
     * In memory only; SpeedMeter's listener calls this before restarting the meter.
     */
    public void setNetworkStatus(NetworkStatusHelper.NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    /**
     * Using -1 rather than 0 makes both the positivity checks in computeNetworkSpeed fail, so no
     * old timing is smoothed into the next rating.
     */
    public void networkChanged() {
        mPreCDNNetworkTime = -1;
        mPreMtopNetworkTime = -1;
        mMtopNetworkTime = -1;
        mCDNNetworkTime = -1;
    }

}
