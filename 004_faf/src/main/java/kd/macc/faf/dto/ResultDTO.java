package kd.macc.faf.dto;

import java.io.Serializable;

/** The outcome of a batch import: rows saved, rows refused with the reason, and whether an exception stopped it. */
public class ResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int success;
    private int failure;
    private String message;
    private boolean exceptionInterrupt;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isExceptionInterrupt() {
        return exceptionInterrupt;
    }

    public void setExceptionInterrupt(boolean exceptionInterrupt) {
        this.exceptionInterrupt = exceptionInterrupt;
    }
}
