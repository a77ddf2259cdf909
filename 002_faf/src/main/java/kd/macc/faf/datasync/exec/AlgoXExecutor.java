/*
 * Turns data-source schemas into AlgoX job sessions for profitability data sync and collects them
 * for later submission. The constructor copies the org, period, time type and date range from the
 * extraction DTO into shared sync parameters, and keeps the DTO itself in the parameters'
 * extension map. For each schema, exec picks a type-specific executor based on the datasource
 * type. It creates a fresh session for each step the executor still has, and keeps only the
 * sessions whose step produced a data set. Other cases fall back to the generic executor, which
 * returns its own sessions. exec can be called for several schemas; each call appends to the same
 * list and sets commit once any session is kept.
 */
package kd.macc.faf.datasync.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchema;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchemaExec;
import kd.macc.faf.datasync.exec.impl.GenericSchemaExec;
import kd.macc.faf.datasync.exec.impl.GlBalanceSchemaExec;
import kd.macc.faf.datasync.exec.impl.GlBalanceSyncSchema;
import kd.macc.faf.datasync.exec.impl.InvSyncSchema;
import kd.macc.faf.datasync.exec.impl.InvSyncSchemaExec;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;

public class AlgoXExecutor {
	private static final Log logger = LogFactory.getLog(AlgoXExecutor.class);

	private final DataSyncModel syncModel;

	private final DataSyncParams params;

	private final List<JobSession> sessions;

	/**
	 * True once at least one session has been collected, so callers know whether there is anything
	 * to submit.
	 */
	private boolean commit = false;

	public AlgoXExecutor(DynamicObject model, DataExtractingDTO dto) {

		syncModel = new DataSyncModel(model);

		params = new DataSyncParams();
		params.setOrgIdSet(dto.getOrgIdSet());
		params.setPeriodIdSet(dto.getPeriodIdSet());
		// 期间类型筛选条件
		params.setTimeType(dto.getTimeType());
		// 开始期间、结束期间参数
		params.setStartDate(dto.getStartDate());
		params.setEndDate(dto.getEndDate());
		// Stores the whole DTO under the key "DataExtractingDTO" for executors that need fields
		// not copied above.
		params.getExts().put("DataExtractingDTO", dto);

		sessions = new ArrayList<>();
	}

	public void exec(DynamicObject schemaDynamic) {
		Exec<JobSession, DataSetX> exec = buildExec(schemaDynamic);
		if (exec != null) {
			while (exec.hasNext()) {
				JobSession jobSession = generatorSession();
				DataSetX dataSetX = exec.exec(jobSession);
				// A null data set means the step built nothing, so its session is dropped.
				if (dataSetX != null) {
					sessions.add(jobSession);
					commit = true;
				}
			}
		} else {

			// Used whenever buildExec returns null.
			GenericSchemaExec genericSchemaExec = new GenericSchemaExec(syncModel, params);

			List<JobSession> jobSessions = genericSchemaExec.exec(schemaDynamic);
			if (jobSessions != null && !jobSessions.isEmpty()) {
				sessions.addAll(jobSessions);
				commit = true;
			}

		}

	}

	/**
	 * Returns null, which routes to the generic path, in these cases: BCM with synctype off, GL
	 * balance whose schema is null or fails validExecute, and every other type. Only
	 * INV_PERIODBALANCE always gets a dedicated executor.
	 */
	private Exec<JobSession, DataSetX> buildExec(DynamicObject shemaDynamic) {

		DynamicObject datasource = shemaDynamic.getDynamicObject("datasource");
		String datasourceType = datasource.getString("datasource_type");

		DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getEnum(datasourceType);
		switch (dataSourceTypeEnum) {
		case BCM:
			boolean synctype = datasource.getBoolean("synctype");
			if (synctype) {
				return new BcmSyncSchemaExec((BcmSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(shemaDynamic), params);
			}
			break;
		case INV_PERIODBALANCE:
			return new InvSyncSchemaExec((InvSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(shemaDynamic), params);
		case GLBALANCE:
			GlBalanceSyncSchema syncSchema = (GlBalanceSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(shemaDynamic);
			if (syncSchema != null && syncSchema.validExecute()) {
				return new GlBalanceSchemaExec(syncSchema, params);
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Each call creates a new session with a fixed name and a localized title.
	 */
	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXExecutor",
				ResManager.loadKDString("盈利能力分析数据同步", "AlgoXExecutor_0", "macc-faf-business", new Object[0]));
	}

	public boolean isCommit() {
		return commit;
	}

	/**
	 * Returns the internal list itself, so it also reflects later exec calls.
	 */
	public List<JobSession> getSessions() {
		return sessions;
	}
}
