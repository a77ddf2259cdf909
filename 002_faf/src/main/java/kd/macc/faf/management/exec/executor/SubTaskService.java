/*
 * Creates subtask entry rows and updates them, keeping the owning task's progress, status and
 * timing in step with each subtask's status. One eagerly built instance is shared through
 * getInstance. createSubTask fills only index, name, uuid and status. updateSubTask writes the new
 * status and then, by status, resets fields, stamps start or end times, turns elapsed milliseconds
 * into seconds and an h:mm:ss string, and recomputes progress as SUCCEED rows over the given
 * subtask count. Neither method saves anything; callers append new rows and persist the task.
 */
package kd.macc.faf.management.exec.executor;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.macc.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;

public class SubTaskService {

    private static final SubTaskService service = new SubTaskService();

    /**
     * 获取单例实现.
     *
     * @return 实例。
     */
    public static SubTaskService getInstance() {
        return service;
    }


    // 组件均只能通过 getInstance() 方法来获得。
    private SubTaskService() {

    }

    /**
     * dyt is the entry row type of the task's entryentity; the returned row is not attached to any
     * task here.
     */
    public DynamicObject createSubTask(SubTaskInfo subTaskInfo, DynamicObjectType dyt) {
        DynamicObject subTaskDy = new DynamicObject(dyt);
        // 1.1 子任务索引
        subTaskDy.set("seq", subTaskInfo.getSubTaskIndex());
        // 1.2 子任务名称
        subTaskDy.set("taskname", subTaskInfo.getSubTaskName());
        // 1.3 子任务UUID
        subTaskDy.set("subtaskuuid", subTaskInfo.getUuid());
        // 1.4 子任务状态
        subTaskDy.set("subtaskstatus", subTaskInfo.getSubTaskStatus());
        return subTaskDy;
    }

    public void updateSubTask(SubTaskInfo subTaskInfo, int subTaskCount, DynamicObject taskDy,
            DynamicObject subTaskDy) {
        // The index comes from the row's own seq; callers pick the row whose seq equals the info's
        // index, so both agree.
        int subTaskIndex = subTaskDy.getInt("seq");
        // 1.2 获取子任务状态
        String subTaskStatus = subTaskInfo.getSubTaskStatus();
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
        // 1.3 set subtask status
        subTaskDy.set("subtaskstatus", subTaskStatus);
        // The status is written before this switch, so the SUCCEED counts below already reflect
        // this row's new status; a status with no case keeps only that write.
        switch (SubTaskStatusEnum.getEnumByCode(subTaskStatus)) {
            case TODO:// 重置
                // 2.1. 子任务状态为“待执行”，则下列字段重置：算法任务ID、开始执行时间、结束执行时间、计算耗时，执行说明
                subTaskDy.set("subtaskalgoid", null);
                subTaskDy.set("subtaskstarttime", null);
                subTaskDy.set("subtaskendtime", null);
                subTaskDy.set("subconsumetime", null);
                subTaskDy.set("subconsumetimestr", null);
                subTaskDy.set("subtaskcomment", null);
                long countOfSuccess = subTaskEntry.stream()
                        .filter(subTask -> SubTaskStatusEnum.SUCCEED == SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus")))
                        .count();
                // Result has scale 2 with half-up rounding, e.g. 1 of 3 gives 33.33; subTaskCount
                // must be nonzero or divide throws ArithmeticException.
                taskDy.set("progress",
                        new BigDecimal(countOfSuccess).multiply(new BigDecimal("100")).divide(new BigDecimal(subTaskCount), 2, BigDecimal.ROUND_HALF_UP) + "%");
                break;
            case PROCESSING:// 执行中
                // 2.2.1 子任务状态为“执行中”，则子任务上“执行开始时间”更新为当前时间
                subTaskDy.set("subtaskstarttime", new Date());
                // 2.2.2 子任务状态为“执行中”，则子任务上“算法任务ID”改变为传递过来的值
                subTaskDy.set("subtaskalgoid", subTaskInfo.getJobId());
                // 2.2.3 子任务状态为“执行中”， 且子任务为第一个，则主任务上“任务执行状态”更新为“执行中”，并记录开始执行时间
                if (subTaskIndex == 1) {
                    taskDy.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
                    taskDy.set("startexectime", new Date());
                }
                break;
            case SUCCEED:// 已完成
                // 2.3.1 子任务状态为“已完成”，则子任务上“结束执行时间”、计算耗时更新
                Date subTaskStartTime = subTaskDy.getDate("subtaskstarttime");
                Date endTime = new Date();
                BigDecimal subTaskConsumerTime = null;
                // Without a recorded start time the duration and its text stay null and only the
                // end time is written.
                if (subTaskStartTime != null) {
                    // Milliseconds become seconds with two decimals, e.g. 3725400 ms gives
                    // 3725.40.
                    subTaskConsumerTime = new BigDecimal(endTime.getTime() - subTaskStartTime.getTime()).divide(new BigDecimal("1000"), 2,
                            BigDecimal.ROUND_HALF_UP);
                }
                subTaskDy.set("subtaskendtime", endTime);
                subTaskDy.set("subconsumetime", subTaskConsumerTime);
                // 将秒数转为hh:mm:ss 格式
                if (subTaskConsumerTime != null) {
                    // intValue drops the fraction: 3725.40 gives 3725 seconds, formatted as 1
                    // hour, 2 minutes, 5 seconds, "1:02:05".
                    int consumeSeconds = subTaskConsumerTime.intValue();
                    subTaskDy.set("subconsumetimestr",
                            String.format("%1$d:%2$02d:%3$02d", consumeSeconds / (60 * 60), (consumeSeconds % (60 * 60)) / 60, consumeSeconds % 60));
                }
                // 2.3.2 子任务状态为“已完成”， 则主任务的进度根据同一任务上所有已完成的子任务数/总子任务数更新。比如总子任务数为10，若已完成的有1个，进度更新为10%，若完成3个，则进度为30，任务完成则进度为100
                long countOfSuccess1 = subTaskEntry.stream()
                        .filter(subTask -> SubTaskStatusEnum.SUCCEED == SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus")))
                        .count();
                // E.g. 10 subtasks with 2 already done and this one now SUCCEED gives 3 × 100 / 10
                // = "30.00%".
                taskDy.set("progress",
                        new BigDecimal(countOfSuccess1).multiply(new BigDecimal("100")).divide(new BigDecimal(subTaskCount), 2, BigDecimal.ROUND_HALF_UP) + "%");
                // 2.3.3 子任务状态为“已完成”， 且子任务为最后一个，则主任务上“执行完成时间“更新为当前时间，“任务执行状态””更新为“成功”
                if (subTaskIndex == subTaskCount) {
                    taskDy.set("execstatus", TaskStatusEnum.SUCCEED.getCode());
                    taskDy.set("endexectime", endTime);
                    // 2.3.4 主任务上的“计算耗时”根据（主任务“执行完成时间”-“开始执行时间”）
                    Date taskStartTime = taskDy.getDate("startexectime");
                    BigDecimal taskConsumerTime = null;
                    if (taskStartTime != null) {
                        taskConsumerTime = new BigDecimal(endTime.getTime() - taskStartTime.getTime()).divide(new BigDecimal("1000"), 2,
                                BigDecimal.ROUND_HALF_UP);
                    }
                    taskDy.set("consumetime", taskConsumerTime);
                    // 将秒数转为hh:mm:ss 格式
                    if (taskConsumerTime != null) {
                        int consumeSeconds = taskConsumerTime.intValue();
                        taskDy.set("consumetimestr",
                                String.format("%1$d:%2$02d:%3$02d", consumeSeconds / (60 * 60), (consumeSeconds % (60 * 60)) / 60, consumeSeconds % 60));
                    }
                }
                break;
            case FAILED:// 失败
                // 2.4.1 子任务状态为“失败”，则子任务上“结束执行时间”更新为当前时间
                Date endTime2 = new Date();
                subTaskDy.set("subtaskendtime", endTime2);
                // 2.4.2 子任务存储“执行说说明”
                subTaskDy.set("subtaskcomment", subTaskInfo.getSubTaskComment());
                // 2.4.3 子任务状态为“失败”， 则主任务上“任务执行状态”更新为“失败”，“结束执行时间”更新为当前时间
                taskDy.set("execstatus", TaskStatusEnum.FAILED.getCode());
                taskDy.set("endexectime", endTime2);
                // 2.4.4 子任务状态为“失败”， 则主任务上“任务执行状态”更新为“失败”，“结束执行时间”更新为当前时间，“说说明记录为子任务的失败说明”
                taskDy.set("loginfo", subTaskInfo.getSubTaskComment());
                break;
            default:
                break;
        }
    }


}
