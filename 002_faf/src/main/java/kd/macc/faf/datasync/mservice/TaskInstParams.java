/*
 * Builds a task registration map. It is prefilled with cloud id, app id, task type sync, lock mode
 * org_period, the current user as creator, and the construction time, and it keeps insertion
 * order.
 */
package kd.macc.faf.datasync.mservice;

import java.util.Date;
import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;

/**
 * 任务实例参数实体类
 */
public class TaskInstParams extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -2844578671894017835L;

    public TaskInstParams() {
        this.put("cloudId", "macc");
        this.put("appId", "faf");
        this.put("tasktype", "sync");
        this.put("lock", "org_period");
        this.put("creator", RequestContext.get().getCurrUserId());
        this.put("createtime", new Date());
    }
}
