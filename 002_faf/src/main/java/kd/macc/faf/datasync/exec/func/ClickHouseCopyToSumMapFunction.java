/*
 * Runs DataSyncBusinessServiceHelper.calcRowX on each row in place, then stamps a new global id
 * into column 0, keeping the input layout.
 */
package kd.macc.faf.datasync.exec.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;
import kd.macc.faf.datasync.exec.util.DataSyncBusinessServiceHelper;

public class ClickHouseCopyToSumMapFunction extends MapFunction {

    private static final long serialVersionUID = -6528044827391422282L;

    private final DataExecCalculate calc;

    public ClickHouseCopyToSumMapFunction(RowMeta rowMeta,
                                          DataExecCalculate dataExecCalculate) {
        setSourceRowMeta(rowMeta);
        this.calc = dataExecCalculate;
        // calc receives this layout's positions once in the constructor, before map uses them
        // through calcRowX.
        calc.generateIndex(rowMeta);
    }

    @Override
    public RowX map(RowX row) {
        DataSyncBusinessServiceHelper.calcRowX(row, calc);
        // Each output row gets a fresh id after the calculation.
        row.set(0, DB.genGlobalLongId());
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
