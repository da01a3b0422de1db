/*
 * Reads the server time from an mtop response's "systime" field and stores the server-minus-local
 * offset, in seconds, in XState under "t_offset".
 */
package mtopsdk.mtop.common;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.xstate.XState;

import org.json.JSONObject;

/**
 * MtopFinishListener实现类，解析mtop返回的服务器时间，将时间偏移量同步到xstate中
 */
public class GetTimeStampMtopCallback implements MtopCallback.MtopFinishListener {
    private static final String TAG = "mtopsdk.GetTimeStampMtopCallback";

    @Override
    public void onFinished(MtopFinishEvent event, Object arg) {
        // The do/while(false) block lets each check break straight to the end, so a missing event
        // or blank time writes nothing.
        do {
            if (event == null || event.getMtopResponse() == null) {
                break;
            }
            JSONObject dataJsonObject = event.getMtopResponse().getDataJsonObject();
            // A null data object, a missing key or a non-numeric value throws here, and the catch
            // only logs it.
            try {
                //解析"systime"字段的服务器时间,并设置时间偏移量到XState
                String time = dataJsonObject.getString("systime");
                if (StringUtils.isBlank(time)) {
                    break;
                }
                long server_time = Long.parseLong(time);
                // The local clock is in milliseconds, so it is divided down to seconds first; a
                // server time of 1000 with a local 990500 ms gives 1000 - 990 = 10.
                long time_offset = server_time - System.currentTimeMillis() / 1000;
                XState.setValue("t_offset", String.valueOf(time_offset));
            } catch (Exception e) {
                TBSdkLog.e(TAG, "parse systime from mtop response data error", e);
            }
        } while (false);
    }
}
