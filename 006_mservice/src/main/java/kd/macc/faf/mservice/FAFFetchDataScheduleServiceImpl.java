/*
 * Starts data synchronisation for analysis models through SyncDataExecutor, with the force flag
 * set on every request. createManageDataViewTask runs one sync per map entry and returns each
 * ErrorCode under that entry's key. createSyncDataTask builds a period-based extraction for one
 * model, one bd_period period and a set of orgs. On success it returns the executor's request id
 * in place of the message.
 */
package kd.macc.faf.mservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.macc.faf.datasync.SyncDataExecutor;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;

public class FAFFetchDataScheduleServiceImpl implements FAFFetchDataScheduleService {


    @Override
    public Map<Object, ErrorCode> createManageDataViewTask(Map<Object, DynamicObject> syncDataParamMap) {
        Map<Object, ErrorCode> result = new HashMap<>(10);
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            DynamicObject syncParamDynamicObject = entry.getValue();
            // The model id is read through the "model.id" path of the parameter object. The rest
            // of the extraction settings come from parseSyncDataParam.
            long pkValue = syncParamDynamicObject.getLong("model.id");
            DataExtractingDTO dataExtractingDTO = DataExtractingDTO.parseSyncDataParam(syncParamDynamicObject);
            dataExtractingDTO.setForce(true);
            SyncDataExecutor executor = new SyncDataExecutor(pkValue, dataExtractingDTO);
            ErrorCode sync = executor.sync();
            result.put(entry.getKey(), sync);
        }
        return result;

    }

    @Override
    public void summaryModelTask(Long analysisModelId) {
    }


    @Override
    public void calculateModelLazyTask(Long analysisModelId) {
    }


    @Override
    public void summaryCalculateModeTask(Long analysisModelId) {
    }

    @Override
    public boolean createTableTask(Long anaModId, String tableNumber, String tableName, Boolean reCreate) {
        return false;
    }

    @Override
    public boolean dropTableTask(Long anaModId, String tableNumber, String tableName, Boolean reCreate) {
        return false;
    }

    @Override
    public void createComplementTask(Long anaModId, Set<Long> orgIdSet, String periodBaseData, Set<Long> periodIdSet) {
    }

    @Override
    public ErrorCode createSyncDataTask(Map<String, Object> syncDataParamMap) {
        // The map must hold orgIdSet as Set<Long>, periodId and nodeLogId as Long, and the
        // dimension numbers and taskExecType as String. Otherwise the casts throw.
        Object analysisModelId = syncDataParamMap.get("analysisModelId");
        Set<Long> orgIdSet = (Set<Long>) syncDataParamMap.get("orgIdSet");
        Long periodId = (Long) syncDataParamMap.get("periodId");
        String orgDimNumber = (String) syncDataParamMap.get("orgDimNumber");
        String periodDimNumber = (String) syncDataParamMap.get("periodDimNumber");
        String taskExecType = (String) syncDataParamMap.get("taskExecType");
        Long nodeLogId = (Long) syncDataParamMap.get("nodeLogId");
        // Period time type with bd_period as the period base data; the two null arguments are left
        // unset and the single periodId is wrapped in a one-element set.
        DataExtractingDTO dataExtractingDTO = new DataExtractingDTO(orgIdSet, TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period",
                Collections.singleton(periodId), orgDimNumber, periodDimNumber);
        dataExtractingDTO.setTaskExecType(taskExecType);
        dataExtractingDTO.setForce(true);
        dataExtractingDTO.setNodeLogId(nodeLogId);
        SyncDataExecutor executor = new SyncDataExecutor(analysisModelId, dataExtractingDTO);
        ErrorCode sync = executor.sync();
        // On success the executor's request id replaces the message so the caller can track the
        // sync.
        if("success".equals(sync.getCode())) {
            return new ErrorCode("success", executor.getRequestId());
        }
        return sync;
    }
}
