// Stand-in for the Kingdee Cosmic platform's algo DataSetCacheOutput: a job's rows kept as a cached DataSet;
// getId() is its cache id (Algo.getCacheDataSet), there once the job has run.
package kd.bos.algo.output;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;

public class DataSetCacheOutput implements CustomizedOutput {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final transient CachedDataSet cached;
    private transient List<Object[]> rows;

    public DataSetCacheOutput(RowMeta rowMeta, CacheHint cacheHint) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>();
        this.cached = new CachedDataSet(rowMeta, rows, cacheHint);
    }

    public String getId() {
        return cached.getCacheId();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isSingleParallel() {
        return true;
    }

    @Override
    public void open() {
        rows.clear();
    }

    @Override
    public void write(Object[] row) {
        rows.add(row);
    }

    /** The rows written become readable under getId(). */
    @Override
    public void close() {
        Algo.putCache(cached);
    }
}
