// Stand-in for the Kingdee Cosmic platform's AlgoException: an error raised by a DataSet operation.
package kd.bos.algo;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class AlgoException extends KDException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(new ErrorCode("algo.error", message));
    }
}
