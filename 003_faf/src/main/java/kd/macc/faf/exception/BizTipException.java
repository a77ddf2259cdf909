/*
 * Runtime business exception for prompting the user that adds no behaviour of its own. Each of its
 * constructors passes a plain message, or an error code with format arguments and an optional
 * cause, straight to KDBizException.
 */
package kd.macc.faf.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @Description 业务提示异常
 */
public class BizTipException extends KDBizException {
    private static final long serialVersionUID = -5985817415996845881L;


    public BizTipException(String message) {
        super(message);
    }

    public BizTipException(ErrorCode errCode, Object... messageArgs) {
        super(errCode, messageArgs);
    }

    public BizTipException(Throwable throwable, ErrorCode errCode, Object... messageArgs) {
        super(throwable, errCode, messageArgs);
    }

}
