/*
 * Batch database output that overwrites the fid column of every row with a newly generated global
 * long id before each batch is executed. write repeats the parent's batching so that ids are
 * filled first. close fills the ids of any remaining partial batch and then lets the parent
 * execute it.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;

import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 用于更新或新增对于Id先进行判断，再生成id
 *
 */
public class XDbCustomizedGenerateIDOutput extends XDbCustomizedOutput {

    private static final long serialVersionUID = -4141968196620958749L;

    /**
     * Position of fid in the row meta; while it is -1, fillId leaves rows unchanged.
     */
    private final int idIndex;

    public XDbCustomizedGenerateIDOutput(XSQLBuilder xsqlBuilder) {
        super(xsqlBuilder);
        this.idIndex = this.getRowMeta().getFieldIndex("fid", false);
    }

    public XDbCustomizedGenerateIDOutput(XSQLBuilder xsqlBuilder, RowMeta rowMeta) {
        super(xsqlBuilder, rowMeta);
        this.idIndex = this.getRowMeta().getFieldIndex("fid", false);
    }

    @Override
    public void write(Object[] row) {
        this.batchData.add(row);
        if (this.getBatchInterval() == this.batchData.size()) {
            fillId(this.batchData);
            DB.executeBatch(DBRoute.of(this.getRouteKey()), this.getSql(), this.batchData);
            this.batchData.clear();
        }
    }

    @Override
    public void close() {
        if (!this.batchData.isEmpty()) {
            fillId(batchData);
        }
        super.close();
    }

    /**
     * Requests one id per row and writes them in row order, changing the row arrays in place.
     */
    private void fillId(ArrayList<Object[]> batchData) {
        if (this.idIndex != -1) {
            long[] ids = DB.genGlobalLongIds(batchData.size());
            for (int i = 0; i < batchData.size(); i++) {
                batchData.get(i)[this.idIndex] = ids[i];
            }
        }
    }
}
