/*
 * Validates and prepares requests that update the status of sub-tasks of a data-fetch task; it is
 * the UPDATE variant of TaskManagementProcessor. checkParam stops at the first invalid field and
 * returns a failed ParamCheckResult with a localized message. If every check passes, it returns a
 * successful result. beforeExecute then changes the request's SubTaskInfo objects in place by
 * shortening long comments. isTriggerDistribute turns distribution off for every update request.
 */
package kd.macc.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * <p>
 * 取数任务管理更新执行类
 * <p>
 *
 */
public class UpdateTaskManagementProcessor extends TaskManagementProcessor<UpdateTaskParam> {

    private final static Log logger = LogFactory.getLog(UpdateTaskManagementProcessor.class);

    public UpdateTaskManagementProcessor() {
        // Registers this processor under the UPDATE operation type.
        super(TaskOptTypeEnum.UPDATE);
    }

    @Override
    ParamCheckResult checkParam(UpdateTaskParam updateTaskParam) {

        logger.info(String.format("[UpdateTaskManagementProcessor - checkParam - 取数任务更新请求参数] registerTaskParam : %s", updateTaskParam.toString()));

        Long taskId = updateTaskParam.getTaskId();
        Long requestId = updateTaskParam.getRequestId();
        Long orgId = updateTaskParam.getOrgId();
        Long periodId = updateTaskParam.getPeriodId();
        // The request, organization and period ids are checked only when taskId is missing or not
        // positive, so a positive taskId alone passes this block. For example, taskId 0, requestId
        // 5 and orgId -1 fails with the organization message.
        if (taskId == null || taskId <= 0L) {
            if (requestId == null || requestId <= 0L) {
                return ParamCheckResult.of(false, ResManager.loadKDString("任务请求ID不合法。", "UpdateTaskManagementProcessor_3", "macc-faf-business", new Object[0]));
            }
            if (orgId == null || orgId <= 0L) {
                return ParamCheckResult.of(false, ResManager.loadKDString("组织ID不合法。", "UpdateTaskManagementProcessor_4", "macc-faf-business", new Object[0]));
            }
            if (periodId == null || periodId <= 0L) {
                return ParamCheckResult.of(false, ResManager.loadKDString("期间ID不合法。", "UpdateTaskManagementProcessor_5", "macc-faf-business", new Object[0]));
            }
        }

        // subTaskCount must be at least 1, and it is also the inclusive upper bound for every
        // sub-task index checked below.
        int subTaskCount = updateTaskParam.getSubTaskCount();
        if (subTaskCount < 1) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务总数不合法。", "UpdateTaskManagementProcessor_0", "macc-faf-business", new Object[0]));
        }

        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        // A null or empty list is rejected here, so the loop below always has at least one
        // element.
        if (CollectionUtils.isEmpty(subTaskInfos)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务信息不能为空。", "UpdateTaskManagementProcessor_8", "macc-faf-business", new Object[0]));
        }
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskStatus = subTaskInfo.getSubTaskStatus();
            if (StringUtils.isBlank(subTaskStatus)) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务更新状态不能为空。", "UpdateTaskManagementProcessor_1", "macc-faf-business", new Object[0]));
            }
            // The lookup is called only for its exception: an unknown status code fails the check,
            // and the thrown exception's own message is returned as the failure text.
            try {
                SubTaskStatusEnum.getEnumByCode(subTaskStatus);
            } catch (Exception e) {
                return ParamCheckResult.of(false, e.getMessage());
            }
            // Indexes are 1-based and inclusive. With subTaskCount 3, indexes 1 to 3 pass, while 0
            // or 4 fail. Two entries with the same index are not rejected.
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            if (subTaskIndex < 1 || subTaskIndex > subTaskCount) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务索引不合法。", "UpdateTaskManagementProcessor_2", "macc-faf-business", new Object[0]));
            }
        }

        // A successful result carries an empty message.
        return ParamCheckResult.of(true, "");
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<UpdateTaskParam> beforeWrapperParam) {
        UpdateTaskParam updateTaskParam = beforeWrapperParam.getParam();
        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        String subTaskComment;
        // Only the comment field is touched; status and index were already validated in
        // checkParam.
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            subTaskComment = subTaskInfo.getSubTaskComment();
            // A comment longer than 1024 characters is cut to its first 1024 and written back into
            // the same SubTaskInfo. A 1500-character comment becomes 1024 characters, and shorter
            // or blank comments are left unchanged. Length counts UTF-16 code units.
            if (StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
                subTaskComment = subTaskComment.substring(0, 1024);
                subTaskInfo.setSubTaskComment(subTaskComment);
            }
        }
    }

    @Override
    protected boolean isTriggerDistribute(UpdateTaskParam param) {
        // Always false, whatever the request contains.
        return false;
    }

}
