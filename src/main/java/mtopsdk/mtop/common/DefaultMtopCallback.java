package mtopsdk.mtop.common;

import mtopsdk.common.util.TBSdkLog;

/**
 * A listener of all three kinds that logs each event; subclasses override what they need.
 */
public class DefaultMtopCallback implements MtopCallback.MtopFinishListener, MtopCallback.MtopProgressListener,
        MtopCallback.MtopHeaderListener {

    private static final String TAG = "mtopsdk.DefaultMtopCallback";

    @Override
    public void onFinished(MtopFinishEvent event, Object context) {
        TBSdkLog.d(TAG, "[onFinished]" + event.getMtopResponse());
    }

    @Override
    public void onDataReceived(MtopProgressEvent event, Object context) {
        TBSdkLog.d(TAG, "[onDataReceived]" + event);
    }

    @Override
    public void onHeader(MtopHeaderEvent event, Object context) {
        TBSdkLog.d(TAG, "[onHeader]" + event);
    }
}
