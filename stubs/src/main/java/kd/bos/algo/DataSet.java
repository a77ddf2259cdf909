// Stand-in for the Kingdee Cosmic platform's algo DataSet: rows with their RowMeta, read once from start to end;
// its operations give new DataSets computed in memory (kd.bos.algo.dataset.AbstractDataSet does the work).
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

    /** Columns by items "expr [as] alias". */
    DataSet select(String[] fields);

    /** Rows for which the condition expression is true. */
    DataSet filter(String condition);

    DataSet filter(FilterFunction function);

    /** Groups of the whole DataSet (one group). */
    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    JoinDataSet fullJoin(DataSet other);

    /** The rows of the others appended, by position. */
    DataSet union(DataSet... others);

    /** Sorted by items "field [asc|desc]". */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet map(MapFunction function);

    /** The whole DataSet as one group given to the function. */
    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);

    /** A column computed from an expression. */
    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet removeFields(String... fields);

    /** A copy of the rows not yet read; this DataSet can still be read. */
    DataSet copy();

    /** length rows from start (0-based). */
    DataSet limit(int start, int length);

    /** Whether no rows are left to read (reads nothing). */
    boolean isEmpty();

    /** The number of rows left whose field is not null (distinct values when distinct); reads nothing. */
    int count(String field, boolean distinct);

    /** The rows left, kept under a cache id (Algo.getCacheDataSet). */
    CachedDataSet cache(CacheHint hint);
}
