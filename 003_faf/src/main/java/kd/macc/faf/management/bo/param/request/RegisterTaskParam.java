/*
 * Carries the data needed to register a task and fixes the operation type to REGISTER in its
 * constructor. Unlike QueryTaskParam, its getters return fields as they stand, so getOrgPeriodIds
 * can return null. toString prints only some fields: requestId, force, testRegister, businessKey
 * and taskExecType are left out.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.List;

import kd.macc.faf.management.bo.callback.InvokeBizParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;

public class RegisterTaskParam extends TaskParam {

    private String taskType;

    private Long anaModelId;

    private Long requestId;

    /**
     * No empty-list default here; the getter returns null until a list is set.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;

    private Long creatorId;

    /**
     * detail：业务信息 用于业务结果回填
     * format:FAF_RESULT_BILL#FAF_BACK_WRITE_SERVICE
     */
    private String businessInfo;

    /**
     * detail：业务ode级别锁
     * format:BILL_ID|DATA[]
     */
    private String lock;

    /**
     * Printed by toString through its own toString.
     */
    private InvokeBizParam invokeBizService;

    /**
     * 是否忽略任务注册前校验-默认校验
     */
    @Deprecated
    private boolean force;

    /**
     * 测试注册-默认不是
     */
    private boolean testRegister;
    /**
     * eg：所有组织的账簿做取数
     */
    private String businessKey;
    /**
     * 异步线程
     */
    private String taskExecType;

    /**
     * The base class setter can still replace this REGISTER type later.
     */
    public RegisterTaskParam() {
        super(TaskOptTypeEnum.REGISTER);
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public String getBusinessInfo() {
        return businessInfo;
    }

    public void setBusinessInfo(String businessInfo) {
        this.businessInfo = businessInfo;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public InvokeBizParam getInvokeBizService() {
        return invokeBizService;
    }

    public void setInvokeBizService(InvokeBizParam invokeBizService) {
        this.invokeBizService = invokeBizService;
    }

    /**
     * The field is never set in its declaration, so it reads false until setForce is called.
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isTestRegister() {
        return testRegister;
    }

    public void setTestRegister(boolean testRegister) {
        this.testRegister = testRegister;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    @Override
    public String toString() {
        // String concatenation turns a null field into the text null, so an unset taskType prints
        // as taskType='null' rather than throwing.
        return "RegisterTaskParam{" +
                "taskType='" + taskType + '\'' +
                ", anaModelId=" + anaModelId +
                ", orgPeriodIds=" + orgPeriodIds +
                ", creatorId=" + creatorId +
                ", businessInfo='" + businessInfo + '\'' +
                ", lock='" + lock + '\'' +
                ", invokeBizService=" + invokeBizService +
                '}';
    }
}
