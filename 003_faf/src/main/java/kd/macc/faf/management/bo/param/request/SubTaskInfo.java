/*
 * A plain holder for one subtask's index, name, status, job id, uuid and comment, with getters,
 * setters and a toString. subTaskIndex is a primitive int, so it reads 0 until it is set, while
 * each string field reads null.
 */
package kd.macc.faf.management.bo.param.request;

public class SubTaskInfo {
    private int subTaskIndex;
    private String subTaskName;
    private String subTaskStatus;
    private String jobId;
    private String uuid;
    private String subTaskComment;

    public int getSubTaskIndex() {
        return subTaskIndex;
    }

    public void setSubTaskIndex(int subTaskIndex) {
        this.subTaskIndex = subTaskIndex;
    }

    public String getSubTaskName() {
        return subTaskName;
    }

    public void setSubTaskName(String subTaskName) {
        this.subTaskName = subTaskName;
    }

    public String getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(String subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSubTaskComment() {
        return subTaskComment;
    }

    public void setSubTaskComment(String subTaskComment) {
        this.subTaskComment = subTaskComment;
    }

    /**
     * Each string is wrapped in quotes even when null. For example, index 2 and name "load" with
     * nothing else set gives SubTaskInfo{subTaskIndex=2, subTaskName='load', subTaskStatus='null',
     * jobId='null', uuid='null', subTaskComment='null'}.
     */
    @Override
    public String toString() {
        return "SubTaskInfo{" +
                "subTaskIndex=" + subTaskIndex +
                ", subTaskName='" + subTaskName + '\'' +
                ", subTaskStatus='" + subTaskStatus + '\'' +
                ", jobId='" + jobId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", subTaskComment='" + subTaskComment + '\'' +
                '}';
    }
}
