/*
 * Finds an existing task and applies each requested sub-task change to it, returning the task's
 * bill number. The task is looked up by its id when a positive one is given, otherwise by request
 * id plus one organisation/period pair. Each sub-task entry whose seq equals the requested index
 * is updated in place; when none matches, a new entry is appended. The same task object is saved
 * once per sub-task, so each save also carries every change made before it.
 */
package kd.macc.faf.management.exec.executor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

public class UpdateTaskManagementExecutor extends TaskManagementExecutor<UpdateTaskParam> {
    @Override
    public Object execute(UpdateTaskParam updateTaskParam) {
        // Throws TaskExecuteException if no task matches, so the sub-task loop only ever runs on a
        // loaded task.
        DynamicObject taskDy = getExistTaskByParam(updateTaskParam);
        executeSubEntry(updateTaskParam.getSubTaskInfos(), updateTaskParam.getSubTaskCount(), taskDy);

        return taskDy.get("billno");
    }

    private void executeSubEntry(List<SubTaskInfo> subTaskInfos, int subTaskCount, DynamicObject taskDy) {
        SubTaskService subTaskService = SubTaskService.getInstance();
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
        // 1. 遍历子任务
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            // 1.1 找到对应子任务并修改
            Optional<DynamicObject> subTaskEntryOption = subTaskEntry.stream().filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();
            // Each sub-task is saved under its own TX.required handle, and a failure marks only
            // that handle for rollback.
            try (TXHandle h = TX.required()) {
                try {
                    //1.2 子任务修改，保存任务
                    if (subTaskEntryOption.isPresent()) {
                        subTaskService.updateSubTask(subTaskInfo, subTaskCount, taskDy, subTaskEntryOption.get());
                    } else {
                        // The new entry is built with the collection's own entry type, and the
                        // save below persists it with the rest of the task.
                        subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                    }
                    TaskManagementDataHelper.saveTask(new DynamicObject[] {taskDy});
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            } catch (Exception e) {
                // Any failure, including the rethrown one above, becomes a KDBizException that
                // keeps only the message.
                throw new KDBizException(e.getMessage());
            }

        }
    }


    private DynamicObject getExistTaskByParam(UpdateTaskParam updateTaskParam) {
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        // 1.1 如果用户传入了taskId，则将其组装为查询条件
        Long taskId = updateTaskParam.getTaskId();
        // A null, zero or negative id, for example 0, switches to the request id and org/period
        // lookup.
        if (taskId != null && taskId > 0) {
            queryTaskParam.setTaskIds(Collections.singletonList(taskId));
        } else {
            OrgPeriodCombBO orgPeriodCombBO = OrgPeriodCombBO.of(updateTaskParam.getOrgId(), updateTaskParam.getPeriodId());
            queryTaskParam.setRequestId(updateTaskParam.getRequestId());
            queryTaskParam.setOrgPeriodIds(Collections.singletonList(orgPeriodCombBO));
        }

        // 2. 查询并判断。 queryTasks
        DynamicObject[] ExistTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        if (ArrayUtils.isEmpty(ExistTaskDys)) {
            throw new TaskExecuteException(String.format(ResManager.loadKDString("当前更新的任务不存在。（任务参数：%s）", "UpdateTaskManagementExecutor_2", "macc-faf-business", new Object[0]), updateTaskParam));
        }
        // When the query returns several tasks, only the first is updated.
        return ExistTaskDys[0];
    }


}
