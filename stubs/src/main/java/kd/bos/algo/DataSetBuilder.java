// Stand-in for the Kingdee Cosmic platform's algo DataSetBuilder: rows appended one by one, then built into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.MemoryDataSet;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new MemoryDataSet(rowMeta, rows);
    }
}
