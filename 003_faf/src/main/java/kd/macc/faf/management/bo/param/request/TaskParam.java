/*
 * The base of task request parameters: each subclass passes its operation type to the constructor,
 * and cloudId and appId are shared by all of them. The operation type is marked with
 * JSONField(serialize = false), so fastjson leaves it out of serialized output and writes only
 * cloudId and appId from this class.
 */
package kd.macc.faf.management.bo.param.request;

import com.alibaba.fastjson.annotation.JSONField;

import kd.macc.faf.management.enums.TaskOptTypeEnum;

public abstract class TaskParam {

    @JSONField(serialize = false)
    private TaskOptTypeEnum taskOptTypeEnum;

    private String cloudId;

    private String appId;

    public TaskParam(TaskOptTypeEnum taskOptTypeEnum) {
        this.taskOptTypeEnum = taskOptTypeEnum;
    }

    public TaskOptTypeEnum getTaskOptTypeEnum() {
        return taskOptTypeEnum;
    }

    /**
     * Lets the type fixed by a subclass constructor be replaced after creation.
     */
    public void setTaskOptTypeEnum(TaskOptTypeEnum taskOptTypeEnum){
        this.taskOptTypeEnum = taskOptTypeEnum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
