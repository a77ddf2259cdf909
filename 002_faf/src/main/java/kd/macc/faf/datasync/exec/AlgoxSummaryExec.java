/*
 * Runs summarisation in batches on an AlgoX job session. Each exec call takes up to 1000 merge
 * inputs and, for each one, loads its detail rows, groups them by every dimension field and
 * reduces each group. Grouped rows with collectstatus 0 update the detail table by id. Rows with
 * collectstatus 1 may be cogrouped with prior summary rows for calculation; those with summaryid 1
 * are then inserted into the summary table with a createtime. Callers loop while hasNext is true,
 * and pos is the shared cursor that each exec call moves forward.
 */
package kd.macc.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.algox.XDbCustomizedOutput;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.func.CalcAndComplementCoGroupFunction;
import kd.macc.faf.datasync.exec.func.FillDimensionHashMapFunction;
import kd.macc.faf.datasync.exec.func.SyncDataToSumGroupReduceFunction;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;

public class AlgoxSummaryExec implements Exec<JobSession, Boolean> {

    /**
     * Largest number of merge inputs handled by one exec call; pos moves by this full amount even
     * when fewer inputs remain.
     */
    private final static int batchSize = 1000;

    private final DataExecSummary syncSummary;
    private final List<MergeInput> mergeInputs;
    /**
     * Cursor into mergeInputs. With 2500 inputs, the calls cover 0-999, 1000-1999 and 2000-2499;
     * pos then reaches 3000 and hasNext turns false.
     */
    private int pos = 0;

    public AlgoxSummaryExec(DataExecSummary summary) {
        this.syncSummary = summary;
        this.mergeInputs = summary.getMergeInputs();
    }

    @Override
    public boolean hasNext() {
        // A null merge input list counts as no work at all, not as an error.
        return mergeInputs != null && pos < mergeInputs.size();
    }

    @Override
    public Boolean exec(JobSession session) {
        if (hasNext()) {
            List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
            // The cursor moves before the batch is processed, so if execSummary throws part way
            // through, that batch is not retried on the next call.
            pos += batchSize;
            if (collect.isEmpty()) {
                return null;
            }

            for (MergeInput mergeInput : collect) {
                execSummary(session, mergeInput);
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void execSummary(JobSession session, MergeInput mergeInput) {
        DataSyncModel syncModel = syncSummary.getModel();
        //根据merge id 取明细数据
        DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());
        // 再分类汇总 1. 需要汇总到明细表，2.需要汇总到汇总表
        if (syncModel.haveHashDim()) {
            // Hash dimensions are filled before groupBy. outToDetailTable selects dimhash under
            // the same haveHashDim check, so the two checks must stay aligned.
            dsxDetail = dsxDetail.map(new FillDimensionHashMapFunction(dsxDetail.getRowMeta(), syncModel.getHashDimensionList()));
        }
        // The later filters and removeFields read collectstatus, summaryid and operationstatus, so
        // the reduce output must carry those fields.
        DataSetX dsxGroup = dsxDetail.groupBy(syncModel.getAllDimensionFieldArray())
                .reduceGroup(new SyncDataToSumGroupReduceFunction(dsxDetail.getRowMeta(), syncModel.getOrdinaryMeasure()));
        //collectstatus = 0 更新到明细表 summaryid, dimhash, id
        outToDetailTable(dsxGroup.filter( "collectstatus = 0"));
        //need to cal data
        DataSetX dsxSum = dsxGroup.filter("collectstatus = 1");
        // 取汇总上期数据 或 指定期间数据 合并：关联成字段（本月金额，上期金额）
        Input[] preDataInput = mergeInput.getSumInput();
        // Without prior summary input, the collectstatus 1 rows skip the cogroup and go straight
        // to the summaryid filter.
        if (preDataInput != null) {
            DataSetX dsxPreData = session.fromInput(preDataInput);
            // Prior rows get a constant summaryid of 1, so they carry the field that the summaryid
            // = 1 filter below reads.
            dsxPreData = dsxPreData.addFields(new Field[]{new Field("summaryid", DataType.LongType)}, new Object[]{1L});

            // cogroup 结合分步聚合规则，创建计算任务： 本月金额（分步计算规则），上期金额
            dsxSum = coCalc(dsxSum, dsxPreData);
        }
        //将summaryid=1的数据写入汇总表

        DataSetX dsxOutToSum = dsxSum.filter("summaryid = 1").removeFields(new String[]{"summaryid", "operationstatus", "collectstatus"});
        // The timestamp is taken once when the pipeline is built, so every row inserted for this
        // merge input gets the same createtime.
        dsxOutToSum = dsxOutToSum.addFields(new Field[]{new Field("createtime", DataType.TimestampType)}, new Object[]{new Date()});
        // The insert builder is made from the row meta after fields were removed and createtime
        // was added, so its columns follow the fields actually written.
        XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta());
        Output dbOutputSum = new XDbCustomizedOutput(xsqlBuilder, dsxOutToSum.getRowMeta());
        dsxOutToSum.output(dbOutputSum);

    }



    /**
     * Cogroups current summary rows with prior rows through the calculate function, keyed on every
     * dimension field except the period field. For example, dimensions [org, account, period] give
     * keys org and account.
     */
    private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
        DataSyncModel syncModel = syncSummary.getModel();
        CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData, new CalcAndComplementCoGroupFunction(dsxSum.getRowMeta(), syncSummary.buildDataExecCalculate()));
        List<String> fields = syncModel.getAllDimensionFields();
        for (String field : fields) {
            // 账期不参与关联
            if (Objects.equals(field, syncModel.getPeriodNumber())) {
                continue;
            }
            // Each key pairs the field of the same name on both sides.
            coGroupDataSetX.on(field, field);
        }
        return coGroupDataSetX;
    }

    /**
     * 明细表按 id 更新 summaryid
     */
    private void outToDetailTable(DataSetX dsxOutToDetail) {
        // XDbCustomizedOutput gets only the update builder here, with no row meta, so the selected
        // columns must stay consistent with what getUpdateDetailTableSQL expects.
        DataSyncModel syncModel = syncSummary.getModel();
        XSQLBuilder updateDetail = syncModel.getUpdateDetailTableSQL();
        Output dbOutputDetail = new XDbCustomizedOutput(updateDetail);
        if (syncModel.haveHashDim()) {
            dsxOutToDetail.select(new String[]{"summaryid", "dimhash", "id"}).output(dbOutputDetail);
        } else {
            dsxOutToDetail.select(new String[]{"summaryid", "id"}).output(dbOutputDetail);
        }
    }

}
