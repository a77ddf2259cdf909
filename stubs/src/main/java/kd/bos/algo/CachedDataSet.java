// Stand-in for the Kingdee Cosmic platform's algo CachedDataSet: rows kept in memory under a cache id until the hint's
// timeout passes; read by pages or again as a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.algo.dataset.RowFactory;

public class CachedDataSet {

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final long expiresAt;

    public CachedDataSet(RowMeta rowMeta, List<Object[]> rows, CacheHint hint) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.expiresAt = System.currentTimeMillis() + (hint == null ? CacheHint.getDefault() : hint).getTimeoutMillis();
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /** length rows from start (0-based); fewer at the end. */
    public List<Row> getList(int start, int length) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && i < start + length; i++) {
            list.add(RowFactory.createRow(rowMeta, rows.get(i).clone()));
        }
        return list;
    }

    /**
     * All the rows as a new DataSet. The flag is taken as the callers pass it; the cache stays until its timeout or
     * close() either way (the project reads the same cache id again).
     */
    public DataSet toDataSet(Algo algo, boolean flag) {
        return new MemoryDataSet(rowMeta, rows);
    }
}
