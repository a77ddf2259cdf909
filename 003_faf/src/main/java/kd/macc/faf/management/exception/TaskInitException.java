/*
 * KDBizException subtype for task initialisation errors; it carries only a message.
 */
package kd.macc.faf.management.exception;

import kd.bos.exception.KDBizException;

public class TaskInitException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TaskInitException(String message) {
        super(message);
    }

}
