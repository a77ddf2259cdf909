/*
 * Builds the AlgoX pipeline for incremental summaries, taking merge inputs in batches of 1000 per
 * session. Each input's detail rows are cogrouped with existing summary rows on all dimensions.
 * The output writes summary ids back to the detail table, updates existing summary rows, and
 * inserts new ones. When calculation is needed, the new sums are also cogrouped with the previous
 * period's sums to derive the calculated measures. pos persists across exec calls, so callers
 * alternate hasNext and exec, giving each call a new session.
 */
package kd.macc.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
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
import kd.macc.faf.datasync.exec.func.IncrementSummaryCoGroupFunction;
import kd.macc.faf.datasync.exec.func.IncrementSummaryGroupReduceFunction;
import kd.macc.faf.datasync.exec.input.sum.MergeInput;

public class AlgoxIncrementSummaryExec implements Exec<JobSession, Boolean> {

	/**
	 * Maximum number of merge inputs added to one session.
	 */
	private static final int batchSize = 1000;

	private final DataExecSummary syncSummary;
	private final List<MergeInput> mergeInputs;

	/**
	 * Index of the first merge input not yet added to a session.
	 */
	private int pos = 0;

	public AlgoxIncrementSummaryExec(DataExecSummary summary) {
		this.syncSummary = summary;
		this.mergeInputs = summary.getIncrementMergeInputs();
	}

	@Override
	public boolean hasNext() {
		// A null input list counts as nothing to do.
		return mergeInputs != null && pos < mergeInputs.size();
	}

	@Override
	public Boolean exec(JobSession session) {
		if (hasNext()) {
			// Example with 2500 inputs: the calls take inputs 0 to 999, 1000 to 1999 and 2000 to
			// 2499, leaving pos at 1000, 2000 and 3000, after which hasNext is false.
			List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
			// 步进
			pos += batchSize;
			if (collect.isEmpty()) {
				return null;
			}
			// Every input in the batch adds its own pipeline to the same session, so a single job
			// writes the whole batch.
			for (MergeInput mergeInput : collect) {
				execSummary(session, mergeInput);
			}
		} else {
			return false;
		}
		return true;
	}

	private void execSummary(JobSession session, MergeInput mergeInput) {
		DataSyncModel syncModel = syncSummary.getModel();

		DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());
		DataSetX dsxSummary;

		// With hash dimensions, each detail row gets a dimhash column and the sums are rebuilt by
		// grouping details per org. Otherwise the prebuilt summary input is used.
		if (syncModel.haveHashDim()) {
			// 在明细数据集增加hash列
			dsxDetail = dsxDetail.map(new FillDimensionHashMapFunction(dsxDetail.getRowMeta(), syncModel.getHashDimensionList()));
			// 按组织分组汇总明细行
			dsxSummary = dsxDetail.groupBy(new String[]{syncModel.getOrgNumber()})
					.reduceGroup(new IncrementSummaryGroupReduceFunction(dsxDetail.getRowMeta(), this.syncSummary));
		} else {
			dsxSummary = session.fromInput(mergeInput.getSumInput());
		}

		// 根据期间过滤汇总表数据 根据期间号来过滤
		DataSetX dsxFiltered = syncSummary.needCalc()
				? dsxSummary.filter(syncModel.getPeriodNumber() + " = " + syncSummary.getPeriodId()) : dsxSummary;

		// 共同维度，需要根据这些字段证明唯一性
		List<String> fields = syncModel.getAllDimensionFields();
		// The cogroup function marks each output row with collectstatus (detail update or summary
		// row) and summaryid (existing or new).
		CoGroupDataSetX dsxCo = dsxDetail.coGroup(dsxFiltered,
				new IncrementSummaryCoGroupFunction(dsxDetail.getRowMeta(), fields, syncModel.getOrdinaryMeasure()));
		// 代表不同维度的字段
		for (String field : fields) {
			dsxCo.on(field, field);
		}

		// collectstatus 0:更新明细表, 1: 汇总表补录
		DataSetX dsxOutToDetail = dsxCo.filter("collectstatus = 0");
		// Detail rows only receive their summary id (and dimhash) back.
		outToDetailTable(dsxOutToDetail);

		// collectstatus 0:更新明细表, 1: 汇总表补录/更新
		DataSetX dsxSum = dsxCo.filter("collectstatus = 1");
		// Previous-period rows come from the unfiltered summary set, since the current-period
		// filter above would have dropped them.
		if (syncSummary.needCalc()) {
			DataSetX dsxPreData = dsxSummary
					.filter(syncModel.getPeriodNumber() + "= " + syncSummary.getPrePeriodId());
			dsxSum = coCalc(dsxSum, dsxPreData);
		}

		// 汇总表更新
		// summaryid 0:修改更新已有汇总表 1: 新增到汇总表
		DataSetX dsXfilterUpdate = dsxSum.filter("summaryid = 0").select(syncModel.getUpdateSelectRows());
		// summaryid 0 rows update existing summary rows. The selected columns must follow the
		// parameter order of the update SQL.
		Output updateOutput = new XDbCustomizedOutput(syncModel.getUpdateSumTableSQL(),
				dsXfilterUpdate.getRowMeta());
		dsXfilterUpdate.output(updateOutput);

		// 汇总表新增
		DataSetX dsxOutToSum = dsxSum.filter("summaryid = 1").removeFields(new String[]{"summaryid", "operationstatus", "collectstatus"});
		// summaryid 1 rows are inserted after the control columns are dropped.
		outToSumTable(dsxOutToSum);
	}

	/**
	 * Same pairing as the recalculation: every dimension except the period number, so current rows
	 * meet their previous-period counterparts.
	 */
	private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
		DataSyncModel syncModel = syncSummary.getModel();
		CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData,
				new CalcAndComplementCoGroupFunction(dsxSum.getRowMeta(), syncSummary.buildDataExecCalculate()));
		List<String> fields = syncModel.getAllDimensionFields();
		for (String field : fields) {
			if (Objects.equals(field, syncModel.getPeriodNumber())) {
				continue;
			}
			coGroupDataSetX.on(field, field);
		}
		return coGroupDataSetX;
	}

	/**
	 * The chosen columns must match the row meta of the detail update SQL; dimhash is added only
	 * when the model has hash dimensions.
	 */
	private void outToDetailTable(DataSetX dsxOutToDetail) {
		DataSyncModel syncModel = syncSummary.getModel();

		XSQLBuilder updateDetail = syncModel.getUpdateDetailTableSQL();
		Output dbOutputDetail = new XDbCustomizedOutput(updateDetail, updateDetail.getRowMeta());

		if (syncModel.haveHashDim()) {
			dsxOutToDetail.select(new String[] {"summaryid", "dimhash", "id"}).output(dbOutputDetail);
		} else {
			dsxOutToDetail.select(new String[] {"summaryid", "id"}).output(dbOutputDetail);
		}
	}

	private void outToSumTable(DataSetX dsxOutToSum) {
		DataSyncModel syncModel = syncSummary.getModel();

		// createtime is added before the insert SQL is built from the row meta, so the column is
		// included in the insert.
		dsxOutToSum = dsxOutToSum.addFields(new Field[] {new Field("createtime", DataType.TimestampType)}, new Object[] {new Date()});

		XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta());
		Output dbOutputSum = new XDbCustomizedOutput(xsqlBuilder);
		dsxOutToSum.output(dbOutputSum);
	}
}
