package kd.macc.faf.management.exec.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

public class RegisterTaskManagementExecutor extends TaskManagementExecutor<RegisterTaskParam> {
    @Override
    public Object execute(RegisterTaskParam registerTaskParam) {
        if (registerTaskParam.isTestRegister()) {
            return 0;
        }
        DynamicObject[] taskDys = buildTaskDys(registerTaskParam);
        TaskManagementDataHelper.batchSave(taskDys);
        // The result is the count of records built, which equals the number of organization and
        // period pairs.
        return taskDys.length;
    }

    protected DynamicObject[] buildTaskDys(RegisterTaskParam registerTaskParam) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("faf_taskmanagement");
        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        // One bill number is requested for each pair, using a blank faf_taskmanagement object as
        // the rule's data source.
        String[] batchNumbers = CodeRuleServiceHelper.getBatchNumber("faf_taskmanagement", new DynamicObject(EntityMetadataCache.getDataEntityType("faf_taskmanagement")), null, orgPeriodIds.size());
        // No numbers means no usable coding rule applies, so registration stops before any record
        // is built.
        if (ArrayUtils.isEmpty(batchNumbers)) {
            throw new TaskExecuteException(ResManager.loadKDString("生成任务时找不到有效的编号规则，请检查任务管理模块的编号规则配置。", "RegisterTaskManagementExecutor_0", "macc-faf-business", new Object[0]));
        }
        // Taken once before the loop so that every record in this batch carries an identical
        // createtime.
        Date now = new Date();
        List<DynamicObject> registerTaskDys = new ArrayList<>(orgPeriodIds.size());
        for (int i = 0; i < orgPeriodIds.size(); i++) {
            OrgPeriodCombBO orgPeriodCombBO = orgPeriodIds.get(i);
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("requestid", registerTaskParam.getRequestId());
            dynamicObject.set("billno", batchNumbers[i]);
            dynamicObject.set("tasktype",registerTaskParam.getTaskType());
            dynamicObject.set("anamodel", registerTaskParam.getAnaModelId());
            dynamicObject.set("org", orgPeriodCombBO.getOrgId());
            dynamicObject.set("period", orgPeriodCombBO.getPeriodId());
            dynamicObject.set("creator", registerTaskParam.getCreatorId());
            dynamicObject.set("createtime", now);
            dynamicObject.set("progress", "0%");
            dynamicObject.set("execstatus", TaskStatusEnum.TODO.getCode());
            dynamicObject.set("exectype", registerTaskParam.getTaskExecType());
            dynamicObject.set("businessinfo", registerTaskParam.getBusinessInfo());
            dynamicObject.set("businesskey", registerTaskParam.getBusinessKey());
            registerTaskDys.add(dynamicObject);
        }
        return registerTaskDys.toArray(new DynamicObject[0]);
    }
}
