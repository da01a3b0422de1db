package mtopsdk.mtop.common;

/**
 * The listeners of an API call.
 */
public interface MtopCallback {

    /**
     * Called once when the call ends, with its MtopResponse.
     */
    interface MtopFinishListener extends MtopListener {
        void onFinished(MtopFinishEvent event, Object context);
    }

    /**
     * Called for each part of the answer's body received.
     */
    interface MtopProgressListener extends MtopListener {
        void onDataReceived(MtopProgressEvent event, Object context);
    }

    /**
     * Called with the answer's HTTP code and headers.
     */
    interface MtopHeaderListener extends MtopListener {
        void onHeader(MtopHeaderEvent event, Object context);
    }
}
