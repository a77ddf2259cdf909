/*
 * Buffers rows passed to write and sends them to the database as batched executions of one SQL
 * statement, 5000 rows per batch, on the route named by routeKey. open must be called before write
 * because it creates the buffer. close sends whatever partial batch remains, so rows written after
 * the last full batch reach the database only through close.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

@Deprecated
public class XDbOutput implements CustomizedOutput {
    private static final long serialVersionUID = 1553432677433L;

    private RowMeta rowMeta;
    private String sql;
    private String routeKey;
    private ArrayList<Object[]> batchData = null;
    private int batchSize = 5000;
    private int count;

    public XDbOutput(String routeKey, String sql, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.sql = sql;
        this.routeKey = routeKey;
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public boolean isSingleParallel() {
        return false;
    }

    public void open() {
        batchData = new ArrayList<Object[]>();
    }

    @Override
    public void write(Object[] row) {
        count++;
        batchData.add(row);
        // count tracks the buffer size and both reset after a send, so 12000 rows go out as 5000
        // and 5000 from write and 2000 from close.
        if (count == batchSize) {
            DB.executeBatch(DBRoute.of(routeKey), sql, batchData);
            count = 0;
            batchData.clear();
        }
    }

    @Override
    public void close() {
        if (count > 0) {
            DB.executeBatch(DBRoute.of(routeKey), sql, batchData);
            count = 0;
            batchData.clear();
        }
    }
}
