package mtopsdk.mtop.util;

import mtopsdk.mtop.MtopProxy;
import mtopsdk.mtop.common.GetTimeStampMtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * Handling of answers that need the client to act.
 */
public class ResponseHandlerUtil {

    /**
     * The gateway's timestamp API; its data.systime is the server's time in seconds.
     */
    private static final String TIMESTAMP_API = "mtop.common.getTimestamp";

    /**
     * When the gateway refused the call's time (FAIL_SYS_REQUEST_EXPIRED), asks the timestamp API
     * and lets GetTimeStampMtopCallback store the offset to the server's clock in XState
     * "t_offset", which the next call's t adds. The answer itself is handed back unchanged.
     */
    public static MtopResponse handleCorrectTimeStamp(MtopResponse response, MtopProxy proxy) {
        if (response == null || !"FAIL_SYS_REQUEST_EXPIRED".equals(response.getRetCode())
                || TIMESTAMP_API.equals(proxy.getMtopRequest().getApiName())) {
            return response;
        }
        MtopRequest request = new MtopRequest();
        request.setApiName(TIMESTAMP_API);
        request.setVersion("*");
        MtopResponse timeResponse = new MtopProxy(request, null, null, null).syncApiCall();
        new GetTimeStampMtopCallback().onFinished(new MtopFinishEvent(timeResponse), null);
        return response;
    }
}
