// Stand-in implementation of the Kingdee Cosmic platform's DataSet: rows held in memory with their RowMeta.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemoryDataSet implements DataSet {

    private final RowMeta rowMeta;
    private List<Object[]> rows;
    private int cursor;

    /** Each row's values are brought to its column's type. */
    public MemoryDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        Field[] fields = rowMeta.getFields();
        this.rows = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object v = i < row.length ? row[i] : null;
                values[i] = fields[i].getDataType() == null ? v : fields[i].getDataType().convertValue(v);
            }
            this.rows.add(values);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return rows != null && cursor < rows.size();
    }

    @Override
    public Row next() {
        if (rows == null) {
            throw new AlgoException("DataSet is closed");
        }
        if (cursor >= rows.size()) {
            throw new NoSuchElementException();
        }
        return RowFactory.createRow(rowMeta, rows.get(cursor++).clone());
    }

    @Override
    public void close() {
        rows = null;
    }
}
