/*
 * Turns one sync scheme record into the job sessions that run it, choosing the path from the data
 * source type of the scheme. Temporary table, voucher and business voucher sources get one
 * standard entity session built from a DataSyncSchema. EPM sources, and BCM sources whose sync
 * type flag is false, go through the OLAP path instead. That path builds an extracting DTO, checks
 * it, then creates one session for each split SQL builder. Any other type, or a failed OLAP check,
 * yields null instead of a list.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.exec.Exec;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.task.FAFOlapDataProcessTask;
import kd.macc.faf.datasync.task.FAFStandardEntityProcessTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.faf.olap.OlapSQLBuilder;

/**
 * 按数据源类型创建同步方案的执行会话
 */

public class GenericSchemaExec implements Exec<DynamicObject, List<JobSession>> {

	/**
	 * The model and params are fixed at construction and shared by every exec call on this
	 * instance.
	 */
	private final DataSyncModel syncModel;
	private final DataSyncParams params;

	public GenericSchemaExec(DataSyncModel syncModel, DataSyncParams params) {
		this.syncModel = syncModel;
		this.params = params;
	}

	@Override
	public List<JobSession> exec(DynamicObject schema) {
		// The org and period sets are copied into arrays, and the DTO derives the entity type and
		// sync type from the model and the scheme.
		FAFDataSyncDTO dto = new FAFDataSyncDTO(syncModel.getDynamic(), schema, params.getOrgIdSet().toArray(new Long[0]),
				params.getPeriodIdSet().toArray(new Long[0]), params.getTimeType(), params.getStartDate(), params.getEndDate());
		DataSourceTypeEnum dataSourceType = dto.getEntityType();
		boolean syncType = dto.getSyncType();
		// 临时表、凭证、业务凭证
		if (DataSourceTypeEnum.TEMPPORARY == dataSourceType || DataSourceTypeEnum.VOUCHER == dataSourceType
				|| DataSourceTypeEnum.BIZVOUCHER == dataSourceType) {
			DataSyncSchema<?> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(schema);
			// A single session handles the whole scheme on this path.
			return Collections.singletonList(
					FAFStandardEntityProcessTask.createSession(dto.getEntityType(), dto, dataSyncSchema));
		}  else if ((DataSourceTypeEnum.BCM == dataSourceType && !syncType) || DataSourceTypeEnum.EPM == dataSourceType) {
			// 多维数据同步
			OlapDataExtractingDTO extractingDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(
					schema.getLong("id"), dto.getOrgIdSet(), dto.getPeriodIdSet());
			// A null DTO skips the OLAP path and falls through to the final return of null.
			if (extractingDTO != null) {
				// 初始化数据
				extractingDTO.buildExtractingValues();
				// The check compares the DTO against the DataExtractingDTO passed in the params'
				// exts map. If it fails, no sessions are made and the caller gets null.
				if (!KdOlapServerHelper.checkExtractingOlapData(extractingDTO,
						(DataExtractingDTO) params.getExts().get("DataExtractingDTO"))) {
					return null;
				}
				FAFOlapDataProcessTask olapDataProcessTask = FAFOlapDataProcessTask.getInstance();
				OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder = FAFOlapDataProcessTask.getInstance()
						.validateDimMembersAndGetSQlBuilder(extractingDTO);
				// The entity-number-to-id map is built once from the full split builder and shared
				// by every session below.
				Map<String, Map<String, Long>> entityNumberTransIdMap = olapDataProcessTask
						.getEntityNumberTransIdMap(extractingDTO, multipleSplitSQLBuilder);
				// 准备提交
				List<JobSession> sessions = new ArrayList<>(8);
				// Each split OLAP query becomes its own session. Three splits give three sessions;
				// a builder with no splits gives an empty list rather than null.
				while (multipleSplitSQLBuilder.hasNext()) {
					OlapSQLBuilder sqlBuilder = multipleSplitSQLBuilder.next();
					sessions.add(FAFOlapDataProcessTask.getInstance().execute(extractingDTO, (Long) syncModel.getPkValue(),
							sqlBuilder, entityNumberTransIdMap));
				}
				return sessions;
			}

		}

		// Reached for unsupported source types, for BCM with the sync type flag set, and when no
		// OLAP extracting DTO is built.
		return null;
	}
}
