/*
 * Wraps the batch import so that, once rows are saved, the saved rows are post-processed under the
 * model's supplementary lock. `save` runs the base save and collects the ids of rows its result
 * marks successful into `successImportIdList`. `importData` takes the lock, runs the base import,
 * and then reads that list. If rows were saved, it re-queries them to create period control
 * records and to start incremental summary jobs, handing the lock to those jobs. The
 * `DataSyncModel` and model id are resolved on first use and cached in fields. Any exception
 * releases the lock, reports it as progress and clears the pending save API.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.service.PeriodServiceHelper;

/**
 * @Description 数据导入后执行
 */
public class FAFAfterSuccessfulImportDataFormPlugin extends BatchImportPlugin {
    public static final Log log = LogFactory.getLog(FAFAfterSuccessfulImportDataFormPlugin.class);

    /**
     * Extra dimension field numbers; when non-empty they are appended to the select list used to
     * re-query saved rows.
     */
    private final List<String> otherBaseDimNumberList = new ArrayList<>(4);

    /**
     * Ids gathered across every `save` batch of this import; an empty list makes `importData`
     * release the lock without further work.
     */
    private List<Long> successImportIdList = new ArrayList<>();

    /**
     * Model id kept as a string so the form-id lookup in `getModelId` runs once per plugin
     * instance.
     */
    private String cacheModelid;

    private DataSyncModel syncModel;

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The base save runs first; its data is read as a list of maps, each carrying a "success"
        // flag and the saved "id".
        ApiResult result = super.save(rowdatas, logger);
        try {
            // Recreates the list if it is null, so the `add` calls below cannot fail on it.
            if (Objects.isNull(successImportIdList)) {
                successImportIdList = new ArrayList<>();
            }
            Object data = result.getData();
            if (data instanceof List) {
                List<Map<String, Object>> dataList = FAFUtils.cast(data);
                for (Map<String, Object> dataMap : dataList) {
                    Object success = dataMap.get("success");
                    // Going through `String.valueOf` means both Boolean true and the text "true"
                    // count as success, while a missing flag becomes "null" and is skipped.
                    if (Boolean.parseBoolean(String.valueOf(success))) {
                        // A non-numeric id throws here; the catch below then stops recording the
                        // rest of this batch.
                        Long dataId = Long.parseLong(String.valueOf(dataMap.get("id")));
                        successImportIdList.add(dataId);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure here is only logged, and the base result is still returned, so the import
            // outcome is unchanged.
            log.error(
                    String.format("[faf]importdata,model:%s ,save erro.", getDataSyncModel().getNumber()),
                    ex);
        }
        return result;
    }

    @Override
    protected void importData() throws Throwable {
        log.info("[faf]importdata,begin.");
        DataSyncModel syncModel = getDataSyncModel();
        // The lock is taken before the base import, so the saves and the follow-up period and
        // summary work all run under it.
        ModelDLock modelDLock = syncModel.getDLock(ModelLockType.LOCK_SUPPLEMENTARY);
        try {
            modelDLock.lock();
            log.info("[faf]importdata,begin save data.");
            super.importData();
            // For a model where `isCK()` is true, the lock is released right after saving, and no
            // period records or summaries are built.
            if (syncModel.isCK()) {
                modelDLock.unlock();
            } else if (!successImportIdList.isEmpty()) {
                // 校验分析期并生成分析期记录
                log.info("[faf]importdata,begin build period and summary calculate.");
                QFilter idFilter = new QFilter("id", "in", successImportIdList);
                // The org, period and account fields are the minimum that `supplementPeriodData`
                // and `excuteSummary` read from each row.
                String selectFields = syncModel.getOrgNumber() + "," + syncModel.getPeriodNumber() + "," + syncModel.getAccountFieldNumber();
                if (!otherBaseDimNumberList.isEmpty()) {
                    selectFields += "," + String.join(",", otherBaseDimNumberList);
                }
                DynamicObjectCollection successImportData =
                        QueryServiceHelper.query(
                                syncModel.getEntitynumber_d(), selectFields, idFilter.toArray());
                // On this path the lock is not released here; it is passed to the summary
                // executors through `asyncCommit`.
                if (!successImportData.isEmpty()) {
                    supplementPeriodData(successImportData);
                    // 创建增量聚合
                    excuteSummary(successImportData, modelDLock);
                }
            } else {
                modelDLock.unlock();
                log.info("[faf]importdata,end，no data to save, try to release lock");
            }
        } catch (Exception ex) {
            // Any failure releases the lock, ends progress at 100 with the error text, and clears
            // the save API's pending state.
            log.error("[faf]importData,ex", ex);
            modelDLock.unlock();
            ctx.feedbackProgress(100, null, ex.getMessage());
            getSaveWebApi().clear();
        }
    }

    /**
     * Collects org ids and reduces the period values to either a date range or a set of period
     * ids. Example: Date periods on the 3rd and the 10th of a month give start = 3rd, end = 10th,
     * time type DATE and one executor. Long periods 12, 7, 12 give the set {7, 12}, time type
     * PERIOD, and two executors committed in order 7 then 12.
     */
    private void excuteSummary(DynamicObjectCollection importDataList, ModelDLock dLock) {
        int size = successImportIdList.size();
        log.info("[faf]importdata,start execute summary. size: {}", size);
        DataSyncModel model = getDataSyncModel();
        DataSyncParams params = new DataSyncParams();
        Set<Long> orgIdSet = new HashSet<>(size);
        Set<Long> periodIdSet = new HashSet<>(size);
        Date startDate = null;
        Date endDate = null;
        for (DynamicObject data : importDataList) {
            orgIdSet.add((Long) data.getLong(model.getOrgNumber()));
            Object object = data.get(model.getPeriodNumber());
            if (object instanceof Date) {
                Date currentDate = (Date) object;
                if (Objects.isNull(startDate) || currentDate.before(startDate)) {
                    startDate = currentDate;
                }
                if (Objects.isNull(endDate) || currentDate.after(endDate)) {
                    endDate = currentDate;
                }
            } else if (object instanceof Long) {
                // Period values that are neither Date nor Long are ignored.
                periodIdSet.add((Long) object);
            }
        }
        params.setOrgIdSet(orgIdSet);
        params.setPeriodIdSet(periodIdSet);
        params.setStartDate(startDate);
        params.setEndDate(endDate);
        // If any Long period was seen, PERIOD is chosen even when Date values also set a start and
        // end date.
        if (periodIdSet.isEmpty()) {
            params.setTimeType(TimeTypeEnum.DATE.getCode());
        } else {
            params.setTimeType(TimeTypeEnum.PERIOD.getCode());
        }
        // 创建增量聚合;
        if (Objects.equals(TimeTypeEnum.DATE.getCode(), params.getTimeType())) {
            AlgoXIncrementSummaryExecutor executor =
                    new AlgoXIncrementSummaryExecutor(
                            model.getDynamic(), params);
            executor.asyncCommit(dLock);
        } else {
            Set<Long> collect =
                    periodIdSet.stream()
                            .sorted(Comparator.naturalOrder())
                            .collect(Collectors.toCollection(LinkedHashSet::new));
            for (Long period : collect) {
                // The same `params` instance goes to every executor; only its period set is
                // replaced before each one is built.
                params.setPeriodIdSet(Collections.singleton(period));
                AlgoXIncrementSummaryExecutor executor =
                        new AlgoXIncrementSummaryExecutor(model.getDynamic(), params);
                executor.asyncCommit(dLock);
            }
        }
    }

    /**
     * Runs only when the model names a period entity. It builds one single-entry org→period map
     * per row, keeping duplicate pairs, and sends them all in one batch call.
     */
    private void supplementPeriodData(DynamicObjectCollection successImportData) {
        DataSyncModel model = getDataSyncModel();
        String periodEntitynumber = model.getPeriodEntitynumber();
        if (StringUtils.isNotEmpty(periodEntitynumber)) {
            List<Map<Long, Long>> orgAndPeriodList = new ArrayList<>(successImportData.size());
            for (DynamicObject importData : successImportData) {
                Map<Long, Long> orgPeriodMap = new HashMap<>(1);
                orgPeriodMap.put(importData.getLong(model.getOrgNumber()), importData.getLong(model.getPeriodNumber()));
                orgAndPeriodList.add(orgPeriodMap);
            }
            log.info("[faf]importdata,period manager. {}", JSON.toJSONString(orgAndPeriodList));
            PeriodServiceHelper.batchCreateCtrlRecord(
                    model.getSystemId(),
                    (Long) model.getPkValue(),
                    orgAndPeriodList,
                    periodEntitynumber);
        }
    }

    /**
     * Lazily builds the model from `getModelId`; later calls reuse the cached instance.
     */
    private DataSyncModel getDataSyncModel() {
        if (Objects.isNull(syncModel)) {
            syncModel =
                    BusinessDynamicFactory.createDataSyncModel(getModelId());

        }
        return syncModel;
    }

    private Long getModelId() {
        try {
            if (StringUtils.isNotBlank(cacheModelid)) {
                return Long.valueOf(cacheModelid);
            }
            String billFormId = getBillFormId();
            Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(billFormId);
            cacheModelid = String.valueOf(modelId);
            return modelId;
        } catch (Exception ex) {
            // Any lookup or parse failure is rethrown as a business exception that carries the
            // original message.
            throw new KDBizException(
                    String.format("throw exception: %s ,modelId not find.", ex.getMessage()));
        }
    }
}
