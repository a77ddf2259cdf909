// Stand-in for the Kingdee Cosmic platform's RunFormulaException: a formula or script could not be parsed or run.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message) {
        super(message);
    }

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
