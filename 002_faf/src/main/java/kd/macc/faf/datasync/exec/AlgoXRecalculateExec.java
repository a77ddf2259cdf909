/*
 * Recomputes the calculated measures of the summary table for one period, writing to the "fias"
 * database through an AlgoX session. Current-period and previous-period sums are cogrouped on
 * every dimension except the period, and the cogroup function marks each output row in _dbflag.
 * Rows flagged 1 are inserted as new summary rows; rows flagged 2 update only the calculated
 * measure columns. exec keeps no iteration state and always returns true.
 */
package kd.macc.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.datasync.exec.data.DataExecRecalculate;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.func.RecalcAndComplementCoGroupFunction;

public class AlgoXRecalculateExec implements Exec<JobSession, Boolean> {

	private final DataExecRecalculate dataExecRecalculate;

	public AlgoXRecalculateExec(DataExecRecalculate dataExecRecalculate) {
		this.dataExecRecalculate = dataExecRecalculate;
	}

	@Override
	public Boolean exec(JobSession session) {
		execRecalculate(session);
		return true;
	}

	private void execRecalculate(JobSession session) {
		DataSyncModel syncModel = dataExecRecalculate.getModel();
		DataSetX currPeriodSum = session.fromInput(dataExecRecalculate.getCurrPeriodSumInput());
		DataSetX prevPeriodSum = session.fromInput(dataExecRecalculate.getPrevPeriodSumInput());
		// Both sides start with _dbflag 0, so the column exists for the cogroup function to set on
		// its output rows.
		currPeriodSum = currPeriodSum.addFields(new Field[]{new Field("_dbflag", DataType.IntegerType)}, new Object[]{0});
		prevPeriodSum = prevPeriodSum.addFields(new Field[]{new Field("_dbflag", DataType.IntegerType)}, new Object[]{0});

		DataSetX dsxOutToSum = coCalc(currPeriodSum, prevPeriodSum);
		// 更新或新增的数据统一增加create_time字段值
		dsxOutToSum = dsxOutToSum.addFields(new Field[]{new Field("createtime", DataType.TimestampType)}, new Object[]{new Date()});

		// 新增汇总表数据
		DataSetX dsxInsertSum = dsxOutToSum.filter("_dbflag = 1").removeFields(new String[]{"_dbflag", "operationstatus", "collectstatus"});
		// The control columns are removed before the insert SQL is built from the row meta, so the
		// insert column list matches the remaining fields.
		XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxInsertSum.getRowMeta());
		Output dbOutputInsertSum = new XDbOutput("fias", xsqlBuilder.toSQL(), dsxInsertSum.getRowMeta());
		dsxInsertSum.output(dbOutputInsertSum);

		// 更新汇总表的计算型度量
		DataSetX dsxUpdateSum = dsxOutToSum.filter("_dbflag = 2").select(syncModel.getUpdateCalcMeasureSelectRows());
		// The update SQL parameters are bound from the selected columns, so the select order must
		// match the SQL.
		String updateSQL = syncModel.getUpdateCalcMeasureSumTableSQL();
		Output dbOutputUpdateSum = new XDbOutput("fias", updateSQL, dsxUpdateSum.getRowMeta());
		dsxUpdateSum.output(dbOutputUpdateSum);
	}

	/**
	 * Joins on every dimension except the period number, because the two sides belong to different
	 * periods. For example, with dimensions org, account and period, rows pair on org and account
	 * only.
	 */
	private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
		DataSyncModel syncModel = dataExecRecalculate.getModel();
		CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData,
				new RecalcAndComplementCoGroupFunction(dsxSum.getRowMeta(), dataExecRecalculate.buildDataExecCalculate()));
		List<String> fields = syncModel.getAllDimensionFields();
		for (String field : fields) {
			if (Objects.equals(field, syncModel.getPeriodNumber())) {
				continue;
			}
			coGroupDataSetX.on(field, field);
		}
		return coGroupDataSetX;
	}
}
