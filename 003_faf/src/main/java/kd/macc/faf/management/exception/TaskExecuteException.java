/*
 * Business exception for failures while running a task; it carries only a message.
 */
package kd.macc.faf.management.exception;

import kd.bos.exception.KDBizException;

public class TaskExecuteException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TaskExecuteException(String message) {
        super(message);
    }

}
