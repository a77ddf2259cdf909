/*
 * Validates query requests by accepting them as soon as any one filter is supplied: request ID,
 * model ID, task IDs, organization-period pairs, task statuses or business key, checked in that
 * order. It keeps the base class defaults, so a query is never cancelled before execution and
 * never triggers task distribution.
 */
package kd.macc.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 任务查询请求处理器
 *
 */
public class QueryTaskManagementProcessor  extends TaskManagementProcessor<QueryTaskParam> {

    public QueryTaskManagementProcessor() {
        super(TaskOptTypeEnum.QUERY);
    }

    @Override
    ParamCheckResult checkParam(QueryTaskParam queryTaskParam) {

        // 简单验证，所有请求参数不能全部为空和空字符串
        // 请求ID
        Long requestId = queryTaskParam.getRequestId();
        // Zero or negative IDs count as not supplied and fall through to the next filter.
        if (requestId != null && requestId > 0) {
            return ParamCheckResult.of(true, "");
        }

        // 分析模型ID
        Long modelId = queryTaskParam.getModelId();
        if (modelId != null && modelId > 0) {
            return ParamCheckResult.of(true, "");
        }

        // 任务ID
        List<Long> taskIds = queryTaskParam.getTaskIds();
        // An empty list is treated the same as null.
        if (!CollectionUtils.isEmpty(taskIds)) {
            return ParamCheckResult.of(true, "");
        }

        // 组织和期间
        List<OrgPeriodCombBO> orgPeriodIds = queryTaskParam.getOrgPeriodIds();
        if (!CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(true, "");
        }

        // 任务状态
        List<String> taskStatuses = queryTaskParam.getTaskStatuses();
        if (!CollectionUtils.isEmpty(taskStatuses)) {
            return ParamCheckResult.of(true, "");
        }

        // 业务Key值
        String businessKey = queryTaskParam.getBusinessKey();
        if (StringUtils.isNotBlank(businessKey)) {
            return ParamCheckResult.of(true, "");
        }

        // Reached only when every filter is null, empty, blank or a non-positive ID.
        return ParamCheckResult.of(false, ResManager.loadKDString("查询请求参数不能全部为空。",
                    "QueryTaskManagementProcessor_0", "macc-faf-business", new Object[0]));

    }
}
