package kd.macc.faf.management.bo.param.request;

import java.util.List;

import kd.macc.faf.management.enums.TaskOptTypeEnum;

/**
 * 取数任务批量更新参数：更新同一请求ID下所有任务的子任务
 */
public class BatchUpdateTaskParam extends TaskParam {

    private Long requestId;

    private int subTaskCount;

    private List<SubTaskInfo> subTaskInfos;

    public BatchUpdateTaskParam() {
        super(TaskOptTypeEnum.BATCH_UPDATE);
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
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
        return "BatchUpdateTaskParam{" +
                "requestId=" + requestId +
                ", subTaskCount=" + subTaskCount +
                ", subTaskInfos=" + subTaskInfos +
                '}';
    }
}
