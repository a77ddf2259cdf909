/*
 * Runs a sync whose source is an entity query. The constructor builds the inputs from the schema
 * once, and exec reads them into a data set. Each flexible-field dimension is then left-joined
 * with its lookup data, followed by multi-entry dimension data aggregated per entry id when the
 * schema supplies it. When multi-entry is configured, rows are collapsed per id. Finally the data
 * transfers and any configured sync condition are applied before the details are written. Each
 * step reassigns dataSetX, so later steps work on the output of earlier joins.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.DimGroupReduceFunction;
import kd.macc.faf.datasync.exec.func.MultiEntryClearMapFunction;
import kd.macc.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class EntitySyncSchemaExec extends SyncSchemaExec<EntitySyncSchema> {

	private static final Log logger = LogFactory.getLog(EntitySyncSchemaExec.class);

	public EntitySyncSchemaExec(EntitySyncSchema schema, DataSyncParams params) {
		super(schema, params);
		// The inputs are fixed here from the params passed to the constructor.
		this.inputs = schema.getInputs(params);
	}

	@Override
	protected DataSetX exec(JobSession session, Input[] inputs) {
		logger.info("faf-sync-data: entity schema sync exec ");
		DataSetX dataSetX = session.fromInput(inputs);
		List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();

		Map<String, DataSyncDimension> flexMap = schema.getFlexDataSyncDimensionMap();
		// Each iteration joins onto the result of the previous one.
		for (DataSyncDimension syncDimension : flexMap.values()) {
			FlexSourceField flexField = syncDimension.getFlexField();
			OrmInput ormInput = flexField.getOrmInput();
			DataSetX dsxFlex = session.fromInput(ormInput);
			JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");// 源值字段代表项源值
																										// 配置的代表项源项
			FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();
			// The row meta is read before dataSetX is reassigned, so it describes the left side of
			// this join.
			dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));
		}

		Input dimInput = schema.getDimInput(this.params);
		// 多分录 相关
		if (dimInput != null) {
			DataSetX dsxDim = session.fromInput(dimInput);
			Set<String> dimFlexFields = schema.getDimFlexFields();
			// 分录行关联的多行维度数据先聚合 成一行, 然后再limit 1 关联
			DataSetX entityid_dim = dsxDim.groupBy(new String[] { "entryid" })
					.reduceGroup(new DimGroupReduceFunction(dimFlexFields));

			// Links left field _entryid_dim to the aggregated right field entryid, bringing each
			// dim flex field in as text.
			FAFJoinLinkInfo joinDimInfo = new FAFJoinLinkInfo();
			joinDimInfo.setLeftField("_entryid_dim");
			joinDimInfo.setRightField("entryid");
			for (String dimFlexField : dimFlexFields) {
				joinDimInfo.addLinkField(dimFlexField, DataType.StringType);
			}
			dataSetX = dataSetX.leftJoin(entityid_dim).on("_entryid_dim", "entryid")
					.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinDimInfo));
		}

		// Takes the row meta as it stands before the optional multi-entry grouping below.
		SyncMapFunction syncMapFunction = new SyncMapFunction(dataSetX.getRowMeta(), dataTransfers);
		List<DataSyncTransfer> multiEntryDataTransfers = schema.getMultiEntryDataTransfers();
		// When multi-entry is configured, rows sharing an id are reduced together with the
		// multi-entry transfers before the main mapping.
		if(schema.isConfigMultiEntry()){
			dataSetX = dataSetX.groupBy(new String[] { "id" })
					.reduceGroup(new MultiEntryClearMapFunction(dataSetX.getRowMeta(), multiEntryDataTransfers));
		}
		DataSetX dsxOut = dataSetX.map(syncMapFunction);
		DataSyncCondition dataSyncCondition = schema.getDataSyncCondition();
		// Only a configured condition adds a mapping step; a null or unconfigured one leaves the
		// mapped rows unchanged.
		if(dataSyncCondition != null && dataSyncCondition.isConfig()){
			dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(),dataSyncCondition));
		}
		outToDetail(dsxOut);
		return FAFUtils.cast(dsxOut);
	}

}
