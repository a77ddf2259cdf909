// Stand-in engine part: reads the platform's algo Inputs into one table (the rows of all inputs, one after another).
package kd.bos.algo.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.EmptyInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Inputs {

    private Inputs() {
    }

    /** The columns an input gives, known before it is read. */
    public static RowMeta rowMeta(Input input) {
        if (input instanceof OrmInput) {
            return ((OrmInput) input).getRowMeta();
        }
        if (input instanceof DataSetInput) {
            return ((DataSetInput) input).getDataSet().getRowMeta();
        }
        if (input instanceof EmptyInput) {
            return ((EmptyInput) input).getRowMeta();
        }
        if (input instanceof CustomizedInput) {
            return ((CustomizedInput) input).getRowMeta();
        }
        throw new AlgoException("unknown input " + input);
    }

    /** The rows of all inputs by position under the first input's RowMeta, values brought to its types. */
    public static Table read(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new AlgoException("no input");
        }
        RowMeta meta = rowMeta(inputs[0]);
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] row : rows(input)) {
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    DataType type = meta.getField(i).getDataType();
                    Object v = i < row.length ? row[i] : null;
                    values[i] = type == null ? v : type.convertValue(v);
                }
                rows.add(values);
            }
        }
        return new Table(meta, rows);
    }

    private static List<Object[]> rows(Input input) {
        if (input instanceof OrmInput) {
            OrmInput orm = (OrmInput) input;
            return AbstractDataSet.table(QueryServiceHelper.queryDataSet(orm.getAlgoKey(), orm.getEntityName(),
                    orm.getSelectFields(), orm.getFilters(), null)).rows();
        }
        if (input instanceof DataSetInput) {
            return AbstractDataSet.table(((DataSetInput) input).getDataSet()).rows();
        }
        if (input instanceof EmptyInput) {
            return new ArrayList<>();
        }
        CustomizedInput custom = (CustomizedInput) input;
        List<Object[]> rows = new ArrayList<>();
        try {
            Iterator<Object[]> it = custom.createIterator();
            it.forEachRemaining(rows::add);
        } finally {
            custom.close();
        }
        return rows;
    }
}
