/*
 * Writes rows from the algo framework to the database in batches, using one SQL statement and
 * route taken from an XSQLBuilder when the output is built. open allocates the batch buffer, so it
 * must be called before write. write buffers each row, executes the batch as soon as it holds
 * batchInterval rows, then clears it for reuse. close executes whatever rows remain. The SQL,
 * field names and route are logged once when the output is created.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.LogFactory;

public class XDbCustomizedOutput implements CustomizedOutput {

    private static final long serialVersionUID = -208197431655340439L;

    private static final int DEFAULT_BATCH_INTERVAL = 5000;

    private final RowMeta rowMeta;

    private final String sql;

    private final String routeKey;

    /**
     * Rows per executed batch; the default is 5000.
     */
    private int batchInterval = DEFAULT_BATCH_INTERVAL;

    /**
     * Stays null until open; subclasses use it to add their own step before a batch runs.
     */
    protected ArrayList<Object[]> batchData = null;

    public XDbCustomizedOutput(XSQLBuilder xsqlBuilder) {
        this.rowMeta = xsqlBuilder.getRowMeta();
        this.sql = xsqlBuilder.toSQL();
        this.routeKey = xsqlBuilder.getRouteKey();
        LogFactory.getLog(XDbCustomizedOutput.class).info("faf.sql:{},{},{}", sql, rowMeta.getFieldNames(), routeKey);
    }

    /**
     * Takes the row meta from the caller instead of from the builder.
     */
    public XDbCustomizedOutput(XSQLBuilder xsqlBuilder, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.sql = xsqlBuilder.toSQL();
        this.routeKey = xsqlBuilder.getRouteKey();
        LogFactory.getLog(XDbCustomizedOutput.class).info("faf.sql:{},{},{}", sql, rowMeta.getFieldNames(), routeKey);

    }


    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isSingleParallel() {
        return false;
    }

    @Override
    public void open() {
        this.batchData = new ArrayList<>(this.getBatchInterval());
    }

    @Override
    public void write(Object[] row) {
        this.batchData.add(row);
        // A batch runs when its size is exactly the interval.
        if (this.getBatchInterval() == this.batchData.size()) {
            DB.executeBatch(DBRoute.of(this.routeKey), this.sql, this.batchData);
            this.batchData.clear();
        }
    }

    @Override
    public void close() {
        if (!this.batchData.isEmpty()) {
            DB.executeBatch(DBRoute.of(this.routeKey), this.sql, this.batchData);
            this.batchData.clear();
        }
    }

    public int getBatchInterval() {
        return batchInterval;
    }

    /**
     * Values of 100 or less are ignored and the current interval is kept.
     */
    public void setBatchInterval(int batchInterval) {
        if (batchInterval > 100) {
            this.batchInterval = batchInterval;
        }
    }

    public String getSql() {
        return sql;
    }

    public String getRouteKey() {
        return this.routeKey;
    }

}
