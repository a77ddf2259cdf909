/*
 * Business exception that carries only a message and adds no fields or behaviour.
 */
package kd.macc.faf.exception;

import kd.bos.exception.KDBizException;

/**
 * @Description 终止递归异常
 */
public class StopRecursionException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public StopRecursionException(String message) {
        super(message);
    }
}
