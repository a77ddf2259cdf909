// Stand-in for the Kingdee Cosmic platform's BosErrorCode: the platform's error codes; the message is the first argument.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "%s");
}
