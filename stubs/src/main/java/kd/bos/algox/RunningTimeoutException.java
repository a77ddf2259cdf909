// Stand-in for the Kingdee Cosmic platform's RunningTimeoutException: a committed job ran longer than its timeout.
package kd.bos.algox;

import kd.bos.algo.AlgoException;

public class RunningTimeoutException extends AlgoException {

    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
