package anetwork.channel;

import java.util.List;
import java.util.Map;

/**
 * Listeners of an asynchronous send. One object may implement several of them.
 */
public interface NetworkCallBack {

    interface ProgressListener extends NetworkCallBack {
        void onDataReceived(NetworkEvent.ProgressEvent event, Object context);
    }

    interface FinishListener extends NetworkCallBack {
        void onFinished(NetworkEvent.FinishEvent event, Object context);
    }

    interface ResponseCodeListener extends NetworkCallBack {
        boolean onResponseCode(int code, Map<String, List<String>> headers, Object context);
    }
}
