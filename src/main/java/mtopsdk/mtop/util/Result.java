/*
 * Wraps a call's outcome. The no-argument and model constructors leave success true, while the
 * four-argument constructor sets the flag and the error fields and leaves the model null.
 */
package mtopsdk.mtop.util;

/**
 * A call's outcome: success with a model, or failure with error type, code and message.
 */
public class Result<T> {

    /**
     * Starts true, so only the four-argument constructor can mark a failure. setModel never
     * changes this flag.
     */
    private boolean success = true;

    private String errType;

    private String errCode;

    private String errInfo;

    private T model;

    public Result() {
    }

    public Result(T model) {
        this.model = model;
    }

    public Result(boolean success, String errType, String errCode, String errInfo) {
        this.success = success;
        this.errType = errType;
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrType() {
        return errType;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }
}
