/*
 * Validates and prepares a batch update of sub-task statuses for one registered task request
 * before the shared task management flow runs it. checkParam rejects the request at the first bad
 * field, in this order: request ID, sub-task count, sub-task list, then each sub-task's status and
 * index. beforeExecute runs only after checkParam has passed, and it shortens overlong sub-task
 * comments in place so the executor receives the trimmed values.
 */
package kd.macc.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

public class BatchUpdateTaskManagementProcessor extends TaskManagementProcessor<BatchUpdateTaskParam> {

    private static final Log logger = LogFactory.getLog(BatchUpdateTaskManagementProcessor.class);

    public BatchUpdateTaskManagementProcessor() {
        // Binds this processor to the batch update executor that the base constructor resolves.
        super(TaskOptTypeEnum.BATCH_UPDATE);
    }

    @Override
    ParamCheckResult checkParam(BatchUpdateTaskParam updateTaskParam) {

        logger.info(String.format("[BatchUpdateTaskManagementProcessor - checkParam] : %s", updateTaskParam.toString()));

        // 校验请求ID合法性
        Long requestId = updateTaskParam.getRequestId();
        if (requestId == null || requestId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务请求ID不合法。",
                    "BatchUpdateTaskManagementProcessor_0", "macc-faf-business", new Object[0]));
        }

        // 校验子任务总数合法性
        int subTaskCount = updateTaskParam.getSubTaskCount();
        if (subTaskCount < 1) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务总数不合法。",
                    "BatchUpdateTaskManagementProcessor_1", "macc-faf-business", new Object[0]));
        }

        // 校验子任务信息合法性
        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        if (CollectionUtils.isEmpty(subTaskInfos)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务信息不能为空。",
                    "BatchUpdateTaskManagementProcessor_2", "macc-faf-business", new Object[0]));
        }

        // 校验子任务状态合法性
        String subTaskStatus;
        int subTaskIndex;
        for (SubTaskInfo subTaskInfo: subTaskInfos) {
            // 校验子任务状态是否合法
            subTaskStatus = subTaskInfo.getSubTaskStatus();
            if (StringUtils.isBlank(subTaskStatus)) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务更新状态不能为空。",
                        "BatchUpdateTaskManagementProcessor_3", "macc-faf-business", new Object[0]));
            }
            // The lookup is called only for its side effect: an unknown status code throws, and
            // the exception's message becomes the validation error text.
            try {
                SubTaskStatusEnum.getEnumByCode(subTaskStatus);
            } catch (Exception exception) {
                return ParamCheckResult.of(false, exception.getMessage());
            }
            // 校验子任务索引范围，零和负数有效性
            subTaskIndex = subTaskInfo.getSubTaskIndex();
            // Indices are one-based and bounded by the declared count, e.g. with subTaskCount 3
            // only 1, 2 and 3 pass, while 0 or 4 is rejected.
            if (subTaskIndex < 1 || subTaskIndex > subTaskCount) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务索引不合法。",
                        "BatchUpdateTaskManagementProcessor_4", "macc-faf-business", new Object[0]));
            }
        }

        return ParamCheckResult.of(true, "");
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<BatchUpdateTaskParam> beforeWrapperParam) {

        // 将子任务的备注信息截取至1024字符
        BatchUpdateTaskParam batchUpdateTaskParam = beforeWrapperParam.getParam();

        // 获取子任务参数
        List<SubTaskInfo> subTaskInfos = batchUpdateTaskParam.getSubTaskInfos();
        String subTaskComment;
        // The list is non-empty here because checkParam already rejected an empty one before
        // manage reached this hook.
        for (SubTaskInfo subTaskInfo: subTaskInfos) {
            subTaskComment = subTaskInfo.getSubTaskComment();
            // Comments that are null, blank or 1024 characters or fewer are left untouched, and a
            // 1500-character comment keeps its first 1024; this hook never cancels the request.
            if (StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
                subTaskInfo.setSubTaskComment(subTaskComment.substring(0, 1024));
            }
        }
    }
}
