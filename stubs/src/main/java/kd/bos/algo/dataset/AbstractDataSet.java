// Stand-in for the Kingdee Cosmic platform's algo AbstractDataSet: a DataSet over a row source; every operation reads
// the rows left and computes its result in memory through kd.bos.algo.engine.Table.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.engine.Table;
import kd.bos.algo.env.Environment;

public abstract class AbstractDataSet implements DataSet {

    protected RowMeta rowMeta;
    private final String name;
    private InnerRowIterator source;
    /** Rows read ahead (by copy, isEmpty, count...), read from cursor on. */
    private List<Object[]> buffer;
    private int cursor;
    private boolean closed;

    protected AbstractDataSet(String name, Environment environment) {
        this.name = name;
        Algo.register(this);
    }

    protected abstract InnerRowIterator createIterator();

    protected abstract RowMeta createTargetRowMeta();

    protected abstract void realClose();

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    private InnerRowIterator source() {
        if (closed) {
            throw new AlgoException("DataSet " + name + " is closed");
        }
        if (source == null) {
            source = createIterator();
        }
        return source;
    }

    @Override
    public boolean hasNext() {
        if (buffer != null) {
            return cursor < buffer.size();
        }
        return !closed && source().hasNext();
    }

    @Override
    public Row next() {
        if (buffer != null) {
            if (cursor >= buffer.size()) {
                throw new NoSuchElementException();
            }
            return RowFactory.createRow(getRowMeta(), buffer.get(cursor++).clone());
        }
        return source().next();
    }

    /** The rows not yet read, read into the buffer; nothing is consumed. */
    private List<Object[]> rowsLeft() {
        if (buffer == null) {
            List<Object[]> rows = new ArrayList<>();
            InnerRowIterator it = source();
            while (it.hasNext()) {
                rows.add(values(it.next()));
            }
            buffer = rows;
            cursor = 0;
        }
        return buffer.subList(cursor, buffer.size());
    }

    private Object[] values(Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).values().clone();
        }
        Object[] values = new Object[getRowMeta().getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    /** The rows not yet read as a table; they count as read. */
    public Table consume() {
        List<Object[]> rows = new ArrayList<>(rowsLeft());
        cursor = buffer.size();
        return new Table(getRowMeta(), rows);
    }

    private static DataSet of(Table table) {
        return new MemoryDataSet(table.meta(), table.rows());
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            buffer = null;
            realClose();
            Algo.unregister(this);
        }
    }

    @Override
    public DataSet select(String[] fields) {
        return of(consume().select(fields));
    }

    @Override
    public DataSet filter(String condition) {
        return of(consume().filter(condition));
    }

    @Override
    public DataSet filter(FilterFunction function) {
        Table t = consume();
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(t.meta());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : t.rows()) {
            if (function.test(RowFactory.createRow(t.meta(), row.clone()))) {
                out.add(row);
            }
        }
        return new MemoryDataSet(t.meta(), out);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(consume(), new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(consume(), fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(consume(), joined(other), Table.JoinKind.INNER);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(consume(), joined(other), Table.JoinKind.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet other) {
        return new JoinDataSet(consume(), joined(other), Table.JoinKind.FULL);
    }

    /**
     * The other side of a join as a table. The platform reads it only when the joined rows are read, so until then it
     * can still be copied: its rows here do not count as read.
     */
    private static Table joined(DataSet other) {
        if (other instanceof AbstractDataSet) {
            return new Table(other.getRowMeta(), new ArrayList<>(((AbstractDataSet) other).rowsLeft()));
        }
        return table(other);
    }

    /** Another DataSet's rows left, as a table (they count as read). */
    public static Table table(DataSet other) {
        if (other instanceof AbstractDataSet) {
            return ((AbstractDataSet) other).consume();
        }
        List<Object[]> rows = new ArrayList<>();
        RowMeta meta = other.getRowMeta();
        while (other.hasNext()) {
            Row row = other.next();
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return new Table(meta, rows);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Table> tables = new ArrayList<>(others.length);
        for (DataSet other : others) {
            tables.add(table(other));
        }
        return of(consume().union(tables));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return of(consume().orderBy(fields));
    }

    @Override
    public DataSet distinct() {
        return of(consume().distinct(null));
    }

    @Override
    public DataSet map(MapFunction function) {
        Table t = consume();
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(t.meta());
        }
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(t.rows().size());
        for (Object[] row : t.rows()) {
            out.add(function.map(RowFactory.createRow(t.meta(), row.clone())));
        }
        return new MemoryDataSet(resultMeta, out);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        Table t = consume();
        return reduce(t.meta(), Arrays.asList(t.rows()), function);
    }

    /** Gives each group's rows to the function; the result has its result RowMeta. */
    public static DataSet reduce(RowMeta meta, Iterable<List<Object[]>> groups, ReduceGroupFunctionWithCollector function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(meta);
        }
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        Collector collector = out::add;
        for (List<Object[]> group : groups) {
            Iterator<Object[]> it = group.iterator();
            function.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return RowFactory.createRow(meta, it.next().clone());
                }
            }, collector);
        }
        return new MemoryDataSet(resultMeta, out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        return of(consume().addFields(expressions, aliases));
    }

    @Override
    public DataSet removeFields(String... fields) {
        return of(consume().removeFields(fields));
    }

    @Override
    public DataSet copy() {
        return new MemoryDataSet(getRowMeta(), new ArrayList<>(rowsLeft()));
    }

    @Override
    public DataSet limit(int start, int length) {
        return of(consume().limit(start, length));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public int count(String field, boolean distinct) {
        int index = getRowMeta().getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : rowsLeft()) {
            if (row[index] != null) {
                count++;
                seen.add(Table.key(row, new int[] {index}));
            }
        }
        return distinct ? seen.size() : count;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return Algo.putCache(new CachedDataSet(getRowMeta(), new ArrayList<>(rowsLeft()), hint));
    }
}
