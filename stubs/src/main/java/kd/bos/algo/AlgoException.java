// Stand-in for the Kingdee Cosmic platform's AlgoException: an error raised by a DataSet operation.
package kd.bos.algo;

/** Not a KDException: the project catches KDException and AlgoException side by side (FAFCalcBaseService). */
public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
