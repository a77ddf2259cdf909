// Stand-in implementation of the Kingdee Cosmic platform's DataSet: rows held in memory with their RowMeta.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemoryDataSet extends AbstractDataSet {

    private List<Object[]> rows;

    /** Each row's values are brought to its column's type. */
    public MemoryDataSet(RowMeta rowMeta, List<Object[]> rows) {
        super("MemoryDataSet", null);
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
    protected InnerRowIterator createIterator() {
        Iterator<Object[]> it = rows.iterator();
        rows = null;
        return new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return it.hasNext();
            }

            @Override
            public Row _next() {
                return RowFactory.createRow(rowMeta, it.next().clone());
            }
        };
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    protected void realClose() {
        rows = null;
    }
}
