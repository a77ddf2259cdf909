// Stand-in for the Kingdee Cosmic platform's JobInfo: a schedule job to dispatch (the task class to run, its
// parameters, and who runs it).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String id;
    private String name;
    private String appId;
    private JobType jobType;
    private Lang runByLang;
    private long runByUserId;
    private long runByOrgId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
