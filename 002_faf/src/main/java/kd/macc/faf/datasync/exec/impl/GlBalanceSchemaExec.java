/*
 * Builds the general-ledger balance transform pipeline for one job session. It starts with a
 * dataset over the schema's balance inputs. It left-joins each flexible auxiliary dimension's
 * source data, and joins account view properties when condition measures need them. It then
 * flat-maps each row through the data transfers and, if configured, applies the sync condition.
 * The result is sent to the detail output and returned.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.macc.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.faf.datasync.exec.func.SyncFlatMapFunction;

/**
 * 总账余额数据同步执行类
 */

public class GlBalanceSchemaExec extends SyncSchemaExec<GlBalanceSyncSchema> {

	private static final Log logger = LogFactory.getLog(GlBalanceSchemaExec.class);

	public GlBalanceSchemaExec(GlBalanceSyncSchema schema, DataSyncParams params) {
		super(schema, params);
	}

	@Override
	protected DataSetX exec(JobSession session, Input[] inputs) {
		// All balance inputs from GlBalanceSyncSchema.getInputs are read together as one dataset.
		DataSetX dataSetX = session.fromInput(inputs);
		logger.info("[faf] inv sync exec ");

		List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();
		Map<String, DataSyncDimension> flexMap = schema.getFlexDataSyncDimensionMap();
		if (!flexMap.isEmpty()) {
			// 关联辅助项数据
			for (DataSyncDimension syncDimension : flexMap.values()) {
				FlexSourceField flexField = syncDimension.getFlexField();
				OrmInput ormInput = flexField.getOrmInput();
				DataSetX dsxFlex = session.fromInput(ormInput);

				// The row's source number field for this dimension is matched to the flex data's
				// hg field. Being a left join, rows with no flex match are kept.
				JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");
				FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();

				// The link function uses the row meta from before the join, and its result
				// replaces dataSetX, so the next flex dimension joins onto the enriched rows.
				dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));
			}

		}
		// The field set always includes id whenever it is non-empty. A size above one therefore
		// means at least one account property is referenced by a condition, for example {"dc as
		// account.dc", "id"}.
		if (schema.getAccountSelectField().size() > 1) {
			// 关联科目属性，供条件计算使用
			OrmInput accountViewInput = new OrmInput("kd.fi.pa.datasync.GlBalanceSchemaExec.accountView",
					"bd_accountview", String.join(",", schema.getAccountSelectField()),
					null);

			DataSetX accountViewDsx = session.fromInput(accountViewInput);
			// Balance rows are joined on their account to the account view id. The id column is
			// then dropped so it does not clash with row fields.
			dataSetX = dataSetX.leftJoin(accountViewDsx).on("account", "id")
					.removeFields("id");
		}

		// These are the target dimension numbers configured in the scheme, which the flat-map
		// function receives.
		Set<String> dimensionNumberSet = schema.getDimensionMapEntry().stream()
				.map(x -> x.getString("dimension.number"))
				.collect(Collectors.toSet());

		DataSetX dsxOut = dataSetX
				.flatMap(new SyncFlatMapFunction(dataSetX.getRowMeta(), dataTransfers, dimensionNumberSet));

		DataSyncCondition dataSyncCondition = schema.getDataSyncCondition();
		// The condition step is skipped when there is no condition or it is not configured.
		if (dataSyncCondition != null && dataSyncCondition.isConfig()) {
			dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(),
					dataSyncCondition));
		}

		outToDetail(dsxOut);
		return FAFUtils.cast(dsxOut);
	}

}
