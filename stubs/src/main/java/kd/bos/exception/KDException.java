// Stand-in for the Kingdee Cosmic platform's KDException: a runtime error with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }
}
