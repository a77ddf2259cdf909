package kd.macc.faf.management.bo.param.request;

import java.util.List;

import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 取数任务更新参数：按任务ID，或按请求ID+组织+期间定位任务，更新其子任务
 */
public class UpdateTaskParam extends TaskParam {

    private Long taskId;

    private Long requestId;

    private Long orgId;

    private Long periodId;

    private int subTaskCount;

    private List<SubTaskInfo> subTaskInfos;

    public UpdateTaskParam() {
        super(TaskOptTypeEnum.UPDATE);
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public List<SubTaskInfo> getSubTaskInfos() {
        return subTaskInfos;
    }

    public void setSubTaskInfos(List<SubTaskInfo> subTaskInfos) {
        this.subTaskInfos = subTaskInfos;
    }

    @Override
    public String toString() {
        return "UpdateTaskParam{" +
                "taskId=" + taskId +
                ", requestId=" + requestId +
                ", orgId=" + orgId +
                ", periodId=" + periodId +
                ", subTaskCount=" + subTaskCount +
                ", subTaskInfos=" + subTaskInfos +
                '}';
    }
}
