// Stand-in for the Kingdee Cosmic platform's KScript InterpreterException: a script failed while running (the cause says why).
package kd.bos.kscript.runtime;

public class InterpreterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InterpreterException(String message) {
        super(message);
    }

    public InterpreterException(String message, Throwable cause) {
        super(message, cause);
    }
}
