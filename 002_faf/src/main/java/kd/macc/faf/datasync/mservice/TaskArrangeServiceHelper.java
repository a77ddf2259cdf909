package kd.macc.faf.datasync.mservice;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 任务执行服务调用类
 */
public class TaskArrangeServiceHelper {

    /**
     * 任务完成反射
     * @param nodeLogId 任务节点执行日志ID
     * @param requestId 任务请求ID
     * @param batchNo 批次号
     */
    public static void taskSuccess(Long nodeLogId, Long requestId, String batchNo) {
        // Runs through the dispatch service on PATaskArrangeService. The argument array order must
        // match that service method's parameters.
        DispatchServiceHelper.invokeBizService(
                "fi",
                "pa",
                "PATaskArrangeService", "taskSuccess",
                new Object[] {nodeLogId, requestId, batchNo});
    }

    /**
     * 任务失败反射
     * @param nodeLogId 任务节点执行日志ID
     * @param requestId 任务请求ID
     * @param errMessage 错误信息
     */
    public static void taskFail(Long nodeLogId, Long requestId, String errMessage,boolean endSubTask) {
        // endSubTask is passed as the fourth argument after the error message.
        DispatchServiceHelper.invokeBizService("fi",
                "pa", "PATaskArrangeService", "taskFail",
                new Object[]{nodeLogId, requestId, errMessage,endSubTask});
    }

    /**
     * 分任务完成反馈
     * @param nodeLogId 任务节点执行日志ID
     * @param requestId 任务请求ID
     */
    public static void subTaskNotify(final Long nodeLogId, final Long requestId) {
        // A null node log ID skips the notification without error. The other methods pass null
        // through unchanged.
        if (nodeLogId != null) {
            DispatchServiceHelper.invokeBizService("fi",
                    "pa", "PATaskArrangeService", "subTaskNotify",
                    new Object[] {nodeLogId, requestId});
        }
    }

    /**
     * 任务挂起反射
     * @param nodeLogId 任务节点日志ID
     * @param errMessage 错误信息
     */
    public static void taskPending(Long nodeLogId, String errMessage) {
        DispatchServiceHelper.invokeBizService("fi",
                "pa", "PATaskArrangeService", "taskPending",
                new Object[] {nodeLogId, errMessage});
    }
}
