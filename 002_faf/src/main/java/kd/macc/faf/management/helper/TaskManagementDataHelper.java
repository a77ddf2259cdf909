/*
 * Static helpers over the faf_taskmanagement entity. One builds a filter from a query parameter
 * and resolves the matching primary keys, and another loads full objects for those keys. Two more
 * save task objects, either in a single call or in 5000-object chunks through the lower-level
 * writer. Loading goes through the key lookup, so every filter rule there also decides what gets
 * loaded.
 */
package kd.macc.faf.management.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;

/**
 * 任务管理数据执行者
 */
public class TaskManagementDataHelper {

	public static void saveTask(DynamicObject[] taskDys) {
		SaveServiceHelper.save(taskDys);
	}

	/**
	 * Each criterion that is set is ANDed into one filter. A null or non-positive request or model
	 * id, an empty pair or status list, and a blank business key each add nothing.
	 */
	public static List<Object> queryPrimaryKeys(QueryTaskParam queryTaskParam) {
		QFilter filter = null;
		Long requestId = queryTaskParam.getRequestId();
		if (requestId != null && requestId > 0) {
			filter = new QFilter("requestid", "=", requestId);
		}

		Long modelId = queryTaskParam.getModelId();
		if (modelId != null && modelId > 0) {
			QFilter anaModelFilter = new QFilter("anamodel", "=", modelId);
			filter = filter == null ? anaModelFilter : filter.and(anaModelFilter);
		}

		List<OrgPeriodCombBO> orgPeriodIds = queryTaskParam.getOrgPeriodIds();
		Set<Long> orgIds = new HashSet<>(orgPeriodIds.size());
		Set<Long> periodIds = new HashSet<>(orgPeriodIds.size());
		QFilter orgPeriodFilter = null;
		// Each org-period pair becomes org AND period, and the pairs are ORed. The filter
		// therefore matches only the listed combinations, not their cross product: pairs (1,10)
		// and (2,20) do not match org 1 in period 20.
		for (OrgPeriodCombBO orgPeriodId : orgPeriodIds) {
			orgIds.add(orgPeriodId.getOrgId());
			periodIds.add(orgPeriodId.getPeriodId());
			QFilter pairFilter = new QFilter("org", "=", orgPeriodId.getOrgId()).and("period", "=", orgPeriodId.getPeriodId());
			orgPeriodFilter = orgPeriodFilter == null ? pairFilter : orgPeriodFilter.or(pairFilter);
		}
		// Both sets are non-empty exactly when at least one pair was read, so this step is skipped
		// only for an empty pair list.
		if (!CollectionUtils.isEmpty(orgIds) && !CollectionUtils.isEmpty(periodIds)) {
			filter = filter == null ? orgPeriodFilter : filter.and(orgPeriodFilter);
		}

		List<String> taskStatuses = queryTaskParam.getTaskStatuses();
		if (!CollectionUtils.isEmpty(taskStatuses)) {
			QFilter taskStatusFilter = new QFilter("execstatus", "in", taskStatuses);
			filter = filter == null ? taskStatusFilter : filter.and(taskStatusFilter);
		}

		String businessKey = queryTaskParam.getBusinessKey();
		if (StringUtils.isNotBlank(businessKey)) {
			QFilter businessKeyFilter = new QFilter("businesskey", "=", businessKey);
			filter = filter == null ? businessKeyFilter : filter.and(businessKeyFilter);
		}

		List<Object> primaryKeys = new ArrayList<>(8);
		//根据任务id过滤
		List<Long> taskIdList = queryTaskParam.getTaskIds();
		// Without explicit task ids, keys come only from the database query. With no criteria at
		// all, the result is an empty list rather than every task.
		if (CollectionUtils.isEmpty(taskIdList)) {
			if (filter != null) {
				List<Object> dbPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("faf_taskmanagement",
						filter.toArray(), null, -1);
				primaryKeys.addAll(dbPrimaryKeys);
			}
		} else {
			// Explicit ids are kept only if the filtered query also returns them. When there is no
			// filter, they are returned without any database check.
			primaryKeys.addAll(taskIdList);
			if (filter != null) {
				List<Object> dbPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("faf_taskmanagement",
						filter.toArray(), null, -1);
				primaryKeys.retainAll(dbPrimaryKeys);
			}
		}

		return primaryKeys;
	}

	public static DynamicObject[] loadDysByParam(QueryTaskParam queryTaskParam) {
		Object[] pks = queryPrimaryKeys(queryTaskParam).toArray();
		return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("faf_taskmanagement"));
	}

	public static void batchSave(DynamicObject[] taskDys) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("faf_taskmanagement");
		int dyIndex = 0;
		// Objects are written in chunks of 5000. For example, 12000 objects give two full writes
		// of 5000 and a final write of 2000.
		int batchSaveCount = 5000;
		DynamicObject[] dynamicObjects = new DynamicObject[batchSaveCount];
		for (DynamicObject dynamicObject : taskDys) {
			dynamicObjects[dyIndex++] = dynamicObject;
			if (dyIndex == batchSaveCount) {
				BusinessDataWriter.save(dataEntityType, dynamicObjects);
				dyIndex = 0;
				dynamicObjects = new DynamicObject[batchSaveCount];
			}
		}

		// The partial last chunk is trimmed so that no trailing null slots reach the writer; an
		// empty input writes nothing.
		if (dyIndex > 0) {
			BusinessDataWriter.save(dataEntityType, Arrays.copyOf(dynamicObjects, dyIndex));
		}
	}
}
