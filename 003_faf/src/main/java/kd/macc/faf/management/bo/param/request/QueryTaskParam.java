/*
 * Holds the filters for a task query (request, model, task ids, org-period pairs, statuses and a
 * business key), fixed to the QUERY operation type by its constructor. The three list getters
 * create an empty list on first read when the field is null, so callers never get null from them
 * and can add to the returned list directly. The setters store whatever list they receive, null
 * included, and a later get replaces a null with a fresh empty list.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.ArrayList;
import java.util.List;

import kd.macc.faf.management.enums.TaskOptTypeEnum;

public class QueryTaskParam extends TaskParam {

    private Long requestId;

    private List<Long> taskIds;

    private Long modelId;



    private List<OrgPeriodCombBO> orgPeriodIds;

    private List<String> taskStatuses;
    /**
     * eg：所有组织的账簿做取数
     */
    private String businessKey;

    public QueryTaskParam() {
        super(TaskOptTypeEnum.QUERY);
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getTaskIds() {
        // The capacity of 1 only sizes the first backing array; the list still grows as items are
        // added.
        if (taskIds == null) {
            taskIds = new ArrayList<>(1);
        }
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }


    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        if (orgPeriodIds == null) {
            orgPeriodIds = new ArrayList<>(1);
        }
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public List<String> getTaskStatuses() {
        if (taskStatuses == null) {
            taskStatuses = new ArrayList<>(1);
        }
        return taskStatuses;
    }

    public void setTaskStatuses(List<String> taskStatuses) {
        this.taskStatuses = taskStatuses;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
