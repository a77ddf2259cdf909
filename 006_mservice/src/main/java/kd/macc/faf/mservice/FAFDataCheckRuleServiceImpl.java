/*
 * Builds a data-check run from a parameter map and executes it through DataCheckRuleExecutor. The
 * map must hold analysisModelId and periodId as Long, orgIdSet and checkRuleIds as Set<Long>, and
 * taskExecType. A wrongly typed value fails with a ClassCastException, and a missing set fails
 * when it is copied into an ArrayList.
 */
package kd.macc.faf.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.macc.faf.bservice.check.DataCheckRuleExecParams;
import kd.macc.faf.bservice.check.DataCheckRuleExecutor;
import kd.macc.faf.bservice.check.DataCheckRunModeEnum;
import kd.macc.faf.management.enums.TaskExecTypeEnum;

/**
 * 核算管理-生成待办数据检查任务接口
 */
public class FAFDataCheckRuleServiceImpl implements FAFDataCheckRuleService {

    @Override
    public ErrorCode createDataCheckRuleTask(Map<String, Object> dataParamMap) {
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        // The batch number held by the new params object is read here so that it can be returned
        // to the caller on success.
        String batchNo = params.getBatchNo();
        params.setBatchNo(batchNo);
        params.setModelPkvalue((Long)dataParamMap.get("analysisModelId"));
        params.setOrgList(new ArrayList<>((Set<Long>) dataParamMap.get("orgIdSet")));
        params.setPeriodList(Collections.singletonList((Long)dataParamMap.get("periodId")));
        params.setDataCheckRuleList(new ArrayList<>((Set<Long>)dataParamMap.get("checkRuleIds")));
        // Restricts the run to rules whose run mode is manual or automatic after data sync.
        params.getFilterRunMode().add(DataCheckRunModeEnum.BYHAND.getCode());
        params.getFilterRunMode().add(DataCheckRunModeEnum.AUTO_END_SYNC_DATA.getCode());
        // Messages are sent only when taskExecType equals the manual code.
        params.setSendMessage(TaskExecTypeEnum.MANUAL.getCode().equals(dataParamMap.get("taskExecType")));

        DataCheckRuleExecutor executor = DataCheckRuleExecutor.create(params);
        ErrorCode execute = executor.execute();
        // On success the batch number replaces the executor's message; any other code is returned
        // as is.
        if("success".equals(execute.getCode())) {
            return new ErrorCode("success", batchNo);
        }
        return execute;
    }
}
