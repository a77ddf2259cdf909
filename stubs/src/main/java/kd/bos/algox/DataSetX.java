// Stand-in for the Kingdee Cosmic platform's algox DataSetX: one step of a job's plan. Its RowMeta is known at once;
// its rows are computed (once, in memory, through kd.bos.algo.engine.Table) when the session's commit needs them.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.engine.Table;

public class DataSetX {

    protected final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;
    private List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows, computed the first time they are asked for. */
    synchronized List<Object[]> rows() {
        if (rows == null) {
            rows = compute();
        }
        return rows;
    }

    /** Computes the rows (from the source given; steps with keys set later compute their own). */
    List<Object[]> compute() {
        return source.get();
    }

    Table table() {
        return new Table(rowMeta, rows());
    }

    private DataSetX next(RowMeta meta, Supplier<List<Object[]>> rows) {
        return new DataSetX(session, meta, rows);
    }

    private DataSetX next(Supplier<Table> op, RowMeta meta) {
        return new DataSetX(session, meta, () -> op.get().rows());
    }

    /** The values of a collected row, taken now and laid out by the meta (values brought to its types). */
    static Object[] typed(RowMeta meta, Object[] values) {
        Object[] out = Arrays.copyOf(values, meta.getFieldCount());
        for (int i = 0; i < out.length; i++) {
            DataType type = meta.getField(i).getDataType();
            if (type != null) {
                out[i] = type.convertValue(out[i]);
            }
        }
        return out;
    }

    /** A collector adding typed copies of the rows it gets to the list. */
    static Collector into(List<Object[]> out, RowMeta meta) {
        return row -> out.add(typed(meta, row.values()));
    }

    static List<RowX> rowXs(List<Object[]> rows) {
        List<RowX> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new RowX(row.clone()));
        }
        return list;
    }

    public DataSetX map(MapFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(rowMeta);
        }
        RowMeta meta = function.getResultRowMeta();
        return next(meta, () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                RowX result = function.map(new RowX(row.clone()));
                if (result != null) {
                    out.add(typed(meta, result.values()));
                }
            }
            return out;
        });
    }

    public DataSetX flatMap(FlatMapFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(rowMeta);
        }
        RowMeta meta = function.getResultRowMeta();
        return next(meta, () -> {
            List<Object[]> out = new ArrayList<>();
            Collector collector = into(out, meta);
            for (Object[] row : rows()) {
                function.flatMap(new RowX(row.clone()), collector);
            }
            return out;
        });
    }

    /** Rows for which the condition expression is true. */
    public DataSetX filter(String condition) {
        return next(() -> table().filter(condition), rowMeta);
    }

    public DataSetX filter(FilterFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(rowMeta);
        }
        return next(rowMeta, () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                if (function.test(new RowX(row.clone()))) {
                    out.add(row);
                }
            }
            return out;
        });
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields);
    }

    /** Rows of both sides sharing the key fields given by on(...) go to the function together. */
    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction function) {
        return new CoGroupDataSetX(this, other, function);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other, Table.JoinKind.LEFT);
    }

    public JoinDataSetX fullJoin(DataSetX other) {
        return new JoinDataSetX(this, other, Table.JoinKind.FULL);
    }

    /** Columns by items "expr [as] alias". */
    public DataSetX select(String[] fields) {
        RowMeta meta = new Table(rowMeta, new ArrayList<>()).select(fields).meta();
        return next(() -> table().select(fields), meta);
    }

    /** Columns holding the given values on every row. */
    public DataSetX addFields(Field[] fields, Object... values) {
        RowMeta meta = new Table(rowMeta, new ArrayList<>()).addFields(fields, values).meta();
        return next(() -> table().addFields(fields, values), meta);
    }

    public DataSetX removeFields(String... fields) {
        RowMeta meta = new Table(rowMeta, new ArrayList<>()).removeFields(fields).meta();
        return next(() -> table().removeFields(fields), meta);
    }

    /** The first row of each distinct value of the fields. */
    public DataSetX distinct(String[] fields) {
        return next(() -> table().distinct(fields), rowMeta);
    }

    /** The session writes the rows to the output when committed. */
    public void output(Output output) {
        session.addOutput(this, output);
    }
}
