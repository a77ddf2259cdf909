/*
 * Holds the state of one subtask: a fixed index and task-info string, plus a registration flag,
 * request id, subtask count, org, period and an untyped payload, all changeable after
 * construction.
 */
package kd.macc.faf.datasync.mservice;

import kd.macc.faf.common.FAFUtils;

/**
 * 分任务实体类
 */
public class SubTask {

    private final int index;
    private final String taskInfo;
    private boolean register = false;
    /**
     * Starts as an empty string rather than null. Its type is Object, so a string id and a numeric
     * id can both be stored.
     */
    private Object requestId = "";
    /**
     * Stays 2 until setSubTaskCount is called.
     */
    private int subTaskCount = 2;
    private Long org;
    private Long period;
    private Object data;

    public SubTask(int index, String taskInfo) {
        this.index = index;
        this.taskInfo = taskInfo;
    }

    public int getIndex() {
        return index;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    /**
     * T is inferred at the call site, so the caller must know what type was passed to setData.
     */
    public <T> T getData() {
        return FAFUtils.cast(this.data);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean isregister) {
        this.register = isregister;
    }

    public Object getRequestId() {
        return requestId;
    }

    public void setRequestId(final Object requestId) {
        this.requestId = requestId;
    }

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(final int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }
}
