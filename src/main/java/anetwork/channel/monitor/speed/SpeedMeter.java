/*
 * Keeps one process-wide meter that times a request to each of two endpoints held by SpeedModel
 * and turns the timings into a Fast or Slow rating. initSpeedMeter must run first, since
 * getInstance only hands back what it created. startNetworkMeter hands a Task to DelayTaskMgr; the
 * Task's runnable launches an AsyncTask that stores the CDN time and then the Mtop time in the
 * model and commits a UT event. A listener registered on Monitor passes each network status change
 * to the model, clears its timings and calls startNetworkMeter again.
 */
package anetwork.channel.monitor.speed;

import android.content.Context;
import android.os.AsyncTask;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.Monitor;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.task.Task;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.network.DefaultRequestImpl;
import mtopsdk.xstate.XState;

public class SpeedMeter {

    private static SpeedMeter mSpeedMeter = null;

    private final static String TAG = "ANet.SpeedMeter";


    /**
     * Synchronized so that concurrent first calls build only one instance; the context from later
     * calls is ignored.
     */
    public static synchronized void initSpeedMeter(Context context){
        if(mSpeedMeter == null){
            mSpeedMeter = new SpeedMeter(context);
        }
    }

    /**
     * Returns null until initSpeedMeter has run.
     */
    public static SpeedMeter getInstance(){
        return mSpeedMeter;
    }

    private Context mContext;
    private SpeedModel mSpeedModel;
    private Task mNetworkMeterTask;
    private INetworkStatusListener networkStatusListener;


    /**
     * When context is null, mContext stays null and is passed to SpeedModel as is.
     */
    private SpeedMeter(Context context) {
        if(context!=null) {
            mContext = context.getApplicationContext();
        }
        mSpeedModel = new SpeedModel(mContext);

        networkStatusListener = new INetworkStatusListener() {
            @Override
            public void onNetworkStatusChanged(NetworkStatusHelper.NetworkStatus status) {
                // Restarts through the singleton rather than the enclosing instance, after the
                // model has the new status, so is2G() in startNetworkMeter sees the current
                // network type.
                SpeedMeter speedMeter = getInstance();
                if (mSpeedModel != null) {
                    mSpeedModel.setNetworkStatus(status);
                }
                if (speedMeter != null) {
                    speedMeter.networkChanged();
                    speedMeter.startNetworkMeter();
                }
            }
            public void onNetworkQualityChanged() {}
        };
    }

    public void applyParameterFromConfig(Map<String, String> config) {
        mSpeedModel.applyParameterFromConfig(config);
    }

    /**
     * With the switch "off", Fast is reported without looking at any timing.
     */
    public NetworkSpeed getNetworkSpeed() {
        if (mSpeedModel.isSwitchOff()) {
            return NetworkSpeed.Fast;
        } else {
            return mSpeedModel.computeNetworkSpeed();
        }
    }


    /**
     * Synchronized so concurrent restarts cannot leave two tasks scheduled. The early returns
     * leave any task already scheduled running.
     */
    public synchronized void startNetworkMeter() {
        TBSdkLog.i(TAG, "[startNetworkMeter]"+mSpeedModel.is2G() +"  "+mSpeedModel.isSwitchOff());

        if (mSpeedModel.isSwitchOff()) {  // switch off
            return;
        }
        if (mSpeedModel.is2G()) {
            return;
        }
        // Cancelling first keeps at most one meter task scheduled per instance.
        if (mNetworkMeterTask != null) {
            mNetworkMeterTask.cancel();
            mNetworkMeterTask = null;
        }
        // Removing before adding keeps repeated starts from stacking registrations of the same
        // listener.
        Monitor.removeListener(networkStatusListener);
        Monitor.addListener(networkStatusListener);

        Runnable netTask = new Runnable() {
            @Override
            public void run() {
                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        TBSdkLog.i(TAG, "[doInBackground]" );
                        // In the background the task is cancelled and nothing is measured;
                        // metering resumes only when startNetworkMeter is called again.
                        if (XState.isAppBackground()) {
                            if (mNetworkMeterTask != null) {
                                mNetworkMeterTask.cancel();
                                mNetworkMeterTask = null;
                            }
                            return null;
                        }
                        try {
                            // CDN is timed before Mtop. Each setter moves the old value into the
                            // previous-time field, and a failed request stores -1.
                            mSpeedModel.setCDNNetworkTime(startNetworkMeterForUrl(mSpeedModel.getCDNServerUrl()));
                            mSpeedModel.setMtopNetworkTime(startNetworkMeterForUrl(mSpeedModel.getMtopServerUrl()));
                            TBSdkLog.i(TAG, "mSpeedModel. Speed:"+ mSpeedModel.computeNetworkSpeed()+" network status"+mSpeedModel.getNetworkStatus());
                            // Errors from the telemetry commit are swallowed so they cannot abort
                            // a measurement that has already been stored.
                            try {
                                HashMap<String, String> properties = new HashMap<String, String>();
                                properties.put("mtopSpeed", mSpeedModel.getMtopNetworkTime()+"");
                                properties.put("cdnSpeed", mSpeedModel.getCDNNetworkTime()+"");
                                UTAdapterUtil.commit("Page_NetworkSpeed", 65118, "network_type", mSpeedModel.computeNetworkSpeed().getCode()+"", "", properties);
                            }catch (Throwable e){

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                asyncTask.execute();
            }
        };
        TBSdkLog.i(TAG, "mSpeedModel.getMeterDelayTime():" + mSpeedModel.getMeterDelayTime());
        // The delay comes from getMeterDelayTime, which never returns less than five minutes.
        mNetworkMeterTask = new Task(netTask, true, mSpeedModel.getMeterDelayTime());
        DelayTaskMgr.sendTaskDelayed(mNetworkMeterTask, 0);

    }

    /**
     * Returns the wall-clock milliseconds for one synchronous request, counted from before the
     * network objects are built; start 1000 and end 1420 give 420. Returns -1 on a null response,
     * a status code of 0 or below, or any exception.
     */
    private long startNetworkMeterForUrl(String serverUrl) throws MalformedURLException {
        TBSdkLog.i(TAG, "[startNetworkMeterForUrl]" );
        try {
            long start = System.currentTimeMillis();
            Network netNetwork = new DegradableNetwork(mContext);
            Request netRequest = new DefaultRequestImpl(new URL(serverUrl));
            Response response = netNetwork.syncSend(netRequest, mContext);
            if(response==null){
                return -1;
            }
            long netTime = System.currentTimeMillis() - start;

            if (response.getStatusCode() > 0) {
                return netTime;
            } else {
                return -1;
            }
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * After this call, network status changes no longer restart metering until startNetworkMeter
     * is called again.
     */
    public void stopNetworkMeter() {
        if (mNetworkMeterTask != null) {
            mNetworkMeterTask.cancel();
            mNetworkMeterTask = null;
        }
        Monitor.removeListener(networkStatusListener);
    }


    private void networkChanged() {
        mSpeedModel.networkChanged();
    }

}
