/*
 * Wraps a value of any type with a cancel flag, an error code and a cancel message. The
 * constructor is private, so instances come only from the static factory of. Every field has a
 * setter, so whoever holds the wrapper can still flip the cancel flag or change the message after
 * creation.
 */
package kd.macc.faf.management.bo.param;

public class BeforeWrapperParam<P> {

    private P param;
    /***
     * 是否需要撤销			true:撤销
     */
    private boolean isCancel ;
    /***
     * 错误代码
     */
    private String  errorCode ;
    /**
     * 撤销提示信息
     */
    private String cancelMessage;

    private BeforeWrapperParam(P param, boolean isCancel, String errorCode, String cancelMessage) {
        this.param = param;
        this.isCancel = isCancel;
        this.errorCode = errorCode;
        this.cancelMessage = cancelMessage;
    }

    /**
     * Nothing is checked; a null param, code or message is stored as given.
     */
    public static <P> BeforeWrapperParam<P> of(P param, boolean isCancel, String errorCode, String cancelMessage) {
        return new BeforeWrapperParam<>(param, isCancel, errorCode, cancelMessage);
    }

    public P getParam() {
        return param;
    }

    public void setParam(P param) {
        this.param = param;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
