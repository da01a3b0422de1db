package mtopsdk.mtop.common;

import mtopsdk.mtop.domain.MtopResponse;

/**
 * The end of an API call, with its answer.
 */
public class MtopFinishEvent {

    public MtopResponse mtopResponse;

    public MtopFinishEvent(MtopResponse mtopResponse) {
        this.mtopResponse = mtopResponse;
    }

    public MtopResponse getMtopResponse() {
        return mtopResponse;
    }

    public void setMtopResponse(MtopResponse mtopResponse) {
        this.mtopResponse = mtopResponse;
    }
}
