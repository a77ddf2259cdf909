// Stand-in for the Kingdee Cosmic platform's algo DataSet: rows with their RowMeta, read once from start to end.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** A DataSet is its own cursor: iterating it consumes it, as on the platform. */
    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
