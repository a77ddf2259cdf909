/*
 * Runs summarisation in batches of up to 1000 merge inputs, with the same cursor scheme as the
 * grouped variant, but with no grouping and no detail-table update. For each merge input, when the
 * model needs calculation and a prior summary input exists, it reads the prior rows, expands them
 * through a period-offset flatMap and inserts them into the summary table. It then maps the detail
 * rows through a copy-to-sum function when a calculation setup is built, adds createtime, and
 * inserts them into the summary table as well.
 */
package kd.macc.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.algox.XDbCustomizedOutput;
import kd.macc.faf.datasync.exec.data.DataExecCalculate;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.func.ClickHouseCopyToSumMapFunction;
import kd.macc.faf.datasync.exec.func.ClickHouseOffsetPeriodMapFunction;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;

public class AlgoxSummaryExecCK implements Exec<JobSession, Boolean> {

    /**
     * Largest number of merge inputs per exec call; pos moves by this full amount each time.
     */
    private final static int batchSize = 1000;

    private final DataExecSummary syncSummary;
    private final List<MergeInput> mergeInputs;
    private int pos = 0;

    public AlgoxSummaryExecCK(DataExecSummary summary) {
        this.syncSummary = summary;
        this.mergeInputs = summary.getMergeInputs();
    }

    @Override
    public boolean hasNext() {
        return mergeInputs != null && pos < mergeInputs.size();
    }

    @Override
    public Boolean exec(JobSession session) {
        if (hasNext()) {
            List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
            // The cursor moves before processing, so a failing input does not cause its batch to
            // be retried.
            pos += batchSize;
            if (collect.isEmpty()) {
                return null;
            }

            for (MergeInput mergeInput : collect) {
                summary(session, mergeInput);
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void summary(JobSession session, MergeInput mergeInput) {
        DataSyncModel syncModel = syncSummary.getModel();
        //根据merge id 取明细数据
        DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());

        Input[] preDataInput = mergeInput.getSumInput();
        // Prior rows are written only when both conditions hold: the model needs calculation and a
        // prior summary input exists.
        if (syncModel.needCalc()) {
            if (preDataInput != null) {
                // 取上期数据
                DataSetX dsxPreData = session.fromInput(preDataInput);

                // flatMap lets each prior row yield zero, one or several output rows.
                dsxPreData = dsxPreData.flatMap(new ClickHouseOffsetPeriodMapFunction(dsxPreData.getRowMeta(), syncSummary.buildDataExecCalculate()));
                // The insert builder uses the row meta after the flatMap, so the columns follow
                // the transformed prior rows.
                Output dbOutputSum = new XDbCustomizedOutput(syncModel.buildXSQLBuilderInsertSum(dsxPreData.getRowMeta()));
                dsxPreData.output(dbOutputSum);
            }
        }

        DataExecCalculate execCalculate = syncSummary.buildDataExecCalculate();
        DataSetX dsxOutToSum;
        // With no calculation setup, the detail rows are inserted as they are.
        if (execCalculate != null) {
            //按计算规则转换明细数据后写入汇总表
            dsxOutToSum = dsxDetail.map(new ClickHouseCopyToSumMapFunction(dsxDetail.getRowMeta(), execCalculate));
        } else {
            dsxOutToSum = dsxDetail;
        }
        // One timestamp per merge input, taken when the pipeline is built.
        dsxOutToSum = dsxOutToSum.addFields(new Field[]{new Field("createtime", DataType.TimestampType)}, new Object[]{new Date()});
        Output dbOutputSum = new XDbCustomizedOutput(syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta()));
        dsxOutToSum.output(dbOutputSum);
    }
}
