/*
 * Applies a batch of subtask changes to every task record loaded for one request id, all inside
 * one required transaction. execute runs createOrUpdateSubTask, turns any exception into a
 * KDBizException carrying the same message, and returns null. Each task's entry rows are matched
 * to the incoming subtask infos by seq; a match is updated through SubTaskService, and a missing
 * index gets a newly created row appended. All loaded tasks are saved together only after every
 * info has been applied to every task.
 */
package kd.macc.faf.management.exec.executor;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.macc.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

public class BatchUpdateTaskManagementExecutor extends TaskManagementExecutor<BatchUpdateTaskParam> {
    @Override
    public Object execute(BatchUpdateTaskParam updateTaskParam) {
        try (TXHandle h = TX.required()) {
            createOrUpdateSubTask(updateTaskParam);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return null;
    }

    private void createOrUpdateSubTask(BatchUpdateTaskParam updateTaskParam) {
        SubTaskService subTaskService = SubTaskService.getInstance();

        DynamicObject[] taskDys = getExistTaskByParam(updateTaskParam);
        for (DynamicObject taskDy : taskDys) {
            DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
            for (SubTaskInfo subTaskInfo : updateTaskParam.getSubTaskInfos()) {
                int subTaskIndex = subTaskInfo.getSubTaskIndex();
                // Rows are matched on seq equal to the info's index; if several rows share a seq,
                // findAny may return any one of them.
                Optional<DynamicObject> subTaskEntryOption = subTaskEntry.stream().filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();
                if (subTaskEntryOption.isPresent()) {
                    // The request's subtask count is the divisor for the main task's progress and
                    // decides which index counts as the last subtask.
                    subTaskService.updateSubTask(subTaskInfo, updateTaskParam.getSubTaskCount(), taskDy, subTaskEntryOption.get());
                } else {
                    // A newly appended row only gets the info's fields; the main task's progress
                    // and status are left as they were.
                    subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                }
            }
        }

        // 4. saveTask
        TaskManagementDataHelper.saveTask(taskDys);
    }

    private DynamicObject[] getExistTaskByParam(BatchUpdateTaskParam updateTaskParam) {
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setRequestId(updateTaskParam.getRequestId());

        // 2. queryTasks
        DynamicObject[] ExistTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        // A query that finds nothing aborts the whole batch, and the message embeds the request
        // parameter's string form.
        if (ArrayUtils.isEmpty(ExistTaskDys)) {
            throw new TaskExecuteException(String.format(ResManager.loadKDString("当前更新的任务不存在，更新任务参数为 : %s。", "BatchUpdateTaskManagementExecutor_0", "macc-faf-business", new Object[0]), updateTaskParam));
        }

        return ExistTaskDys;
    }


}
