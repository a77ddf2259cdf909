// Stand-in for the Kingdee Cosmic platform's algox Collector: receives the result rows of a job function.
package kd.bos.algox;

public interface Collector {

    /** One result row, laid out by the function's result RowMeta (its values are taken as they are now). */
    void collect(RowX row);
}
