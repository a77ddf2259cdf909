// Stand-in for the Kingdee Cosmic platform's ErrorInfo: one error found when design-time metadata is checked on save.
package kd.bos.metadata.exception;

public class ErrorInfo {

    private String error;

    public ErrorInfo() {
    }

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

}
