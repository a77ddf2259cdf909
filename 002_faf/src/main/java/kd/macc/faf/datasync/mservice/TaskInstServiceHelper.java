/*
 * Serializes TaskInstParams to one JSON string and sends it to the TaskManagementService of
 * macc/faf through DispatchServiceHelper. One method registers a task and the other updates its
 * status, and each returns the service's result.
 */
package kd.macc.faf.datasync.mservice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调任务服务类
 */
public class TaskInstServiceHelper {

    /**
     * 注册任务
     * @param params 任务参数
     * @return 返回注册结果
     */
    public static GenericServiceResult<String> register(TaskInstParams params) {
        // The raw cast is unchecked, so the String type argument is not verified at runtime.
        return (GenericServiceResult) DispatchServiceHelper
                .invokeBizService("macc", "faf", "TaskManagementService", "registerTask",
                        new Object[] {SerializationUtils.toJsonString(params)});
    }

    /**
     * 更改任务状态
     * @param params 任务参数
     * @return 返回更改结果
     */
    public static GenericServiceResult<String> update(TaskInstParams params) {
        // The call has the same shape as register; only the service method name differs.
        return (GenericServiceResult) DispatchServiceHelper
                .invokeBizService("macc", "faf", "TaskManagementService", "updateTaskStatus",
                        new Object[] {SerializationUtils.toJsonString(params)});
    }
}
