// Stand-in for the Kingdee Cosmic platform's algo Collector: receives the result rows of a reduce function.
package kd.bos.algo;

public interface Collector {

    /** One result row, laid out by the function's result RowMeta. */
    void collect(Object[] row);
}
