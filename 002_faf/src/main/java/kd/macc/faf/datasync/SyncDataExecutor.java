/*
 * Runs one data-fetch request for an analysis model: it validates the request, optionally
 * registers a task with the task management platform, then fetches data on background threads and
 * reports the outcome through a shared cache keyed by the request id. sync() is the entry point:
 * it calls valid(), checks the model lock, period state and task registration, and only then calls
 * startSync(), which returns at once while a pool thread does the work. That thread starts one
 * SyncDataRunnable per organization/period pair, or a single one for date-based fetching. A fair
 * semaphore caps how many run at once, and the callback of each runnable returns its permit. The
 * thread then waits until every permit is back before it runs post-processing and writes the final
 * message.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.mservice.TaskArrangeServiceHelper;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.enums.TaskTypeEnum;
import kd.macc.faf.mservice.AppParamServiceHelper;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.system.DimhashMarkUpgrade;
import kd.macc.faf.system.ModelMarkEnum;
import kd.macc.faf.system.ModelMarks;
import kd.macc.faf.util.DataAdjustUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Each instance serves a single request, because the request id, the failed-organization list and
 * the semaphore permits are all used up by one run.
 */
public class SyncDataExecutor implements SyncDataExec {


    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);

    /**
     * Progress, error and prompt messages are written here under keys built from requestId, so
     * that a caller holding getRequestId() can read them.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    /**
     * A new global id for each executor. It is part of every cache key and is passed to task
     * registration and to the subtask notifications.
     */
    private final Long requestId;
    private final DataSyncModel model;
    /**
     * Ids of the enabled fetch schemes of the model. They are loaded once in the constructor and
     * reused by valid() and getSchemaDynamics().
     */
    private final Set<Object> schemaList;
    private final DataExtractingDTO dataExtDTO;

    // 取数方案执行失败的组织
    private final List<Long> errorOrgIds = Collections.synchronizedList(new ArrayList<>(10));

    // 信号量，控制线程数为 maxThreadCount
    private final Semaphore semaphore;

    /**
     * Used as the semaphore size, and also as the number of permits the final wait acquires to
     * detect that all runnables have finished.
     */
    private int maxThreadCount = 3;

    /**
     * Loaded lazily by getSchemaDynamics() and then shared by every runnable of this request.
     */
    private DynamicObject[] schemaDynamics;

    /**
     * 构造方法
     *
     * @param modelObject    模型
     * @param dataExtractingDTO 取数参数
     */
    public SyncDataExecutor(Object modelObject, DataExtractingDTO dataExtractingDTO) {
        this.model = BusinessDynamicObjectFactory.createDataSyncModel(modelObject);
        this.dataExtDTO = dataExtractingDTO;
        this.requestId = DB.genGlobalLongId();
        // Must run before the semaphore is built, because the semaphore's permit count is read
        // from maxThreadCount.
        initMaxThreadCount();
        semaphore = new Semaphore(maxThreadCount, true);
        // 启用的取数方案
        QFilter qFilter = new QFilter("analysismodel", "=", this.model.getPkValue()).and("enable", "=", "1");
        // An empty set is not rejected here; valid() reports it as fail_01.
        this.schemaList = QueryServiceHelper.query("pa_syncdataschema", "id", qFilter.toArray())
                .stream().map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Reads the app parameter at the root organization. An Integer is used as it is and any other
     * non-blank value is parsed from its string form. A blank value, or any exception such as a
     * non-numeric string failing to parse, falls back to 3.
     */
    private void initMaxThreadCount() {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
            AppParam appParam = new AppParam(appInfo.getId(), OrgUnitServiceHelper.getRootOrgId());
            Object obj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "syncdatamaxthreadcount");
            if (StringUtils.isNotBlank(obj)) {
                if (obj instanceof Integer) {
                    this.maxThreadCount = (Integer) obj;
                } else {
                    this.maxThreadCount = Integer.parseInt(String.valueOf(obj));
                }
            } else {
                this.maxThreadCount = 3;
            }
        } catch (Exception ex) {
            logger.error("faf.excepiton.getMaxThreadCount", ex);
            this.maxThreadCount = 3;
        }
    }

    @Override
    public ErrorCode valid() {
        if (schemaList == null || schemaList.isEmpty()) {
            return new ErrorCode("fail_01",
                    ResManager.loadKDString("请按要求配置取数方案。",
                            "SyncDataExecutor_1", "macc-faf-business"));
        }
        try {
            model.valid();
        } catch (Exception ex) {
            return new ErrorCode("exception", ex.getMessage());
        }
        // 模型的时间/期间 与 取数模型值不一致
        // 建立锁之前
        if (!Objects.equals(model.getPeriodNumber(), dataExtDTO.getPeriodDimNumber())) {
            return new ErrorCode("fail_06",
                    ResManager.loadKDString("所选分析模型的模型必要维度“时间/期间”已被修改，请重新选择。",
                            "SyncDataExecutor_6", "macc-faf-business"));
        }
        // 校验EPM/BCM类型的取数方案
        String result = KdOlapServerHelper.validateSyncSchemaInTypeOfEpmOrBcm(model.getDynamic().getLong("id"));
        if (!result.isEmpty()) {
            return new ErrorCode("fail_07", result);
        }

        // 校验 调整单
        Long[] periodIds = dataExtDTO.getPeriodIds();
        // The adjustment check applies only to period-type requests with at least one period id.
        // allMatch stops at the first disallowed pair. For example, 2 periods and 3 organizations
        // make at most 6 allowReCollectData calls.
        if (TimeTypeEnum.PERIOD.getCode().equals(dataExtDTO.getTimeType()) && periodIds != null && periodIds.length != 0) {
            if (!Arrays.stream(periodIds).allMatch(period ->
                    Arrays.stream(dataExtDTO.getOrgIds()).allMatch(org ->
                            DataAdjustUtils.allowReCollectData((Long) model.getPkValue(), period, org)))) {
                return new ErrorCode("fail_08", ResManager.loadKDString("存在流程中的未执行调整的调整单，不允许执行数据获取。",
                        "SyncDataExecutor_9", "macc-faf-business"));
            }
        }
        int size = AppParamServiceHelper.getSyncDataOrgSize();
        // Example: if the configured limit is 50 and 60 organizations are selected, this returns
        // fail_09 with 50 in the message. A null organization set skips the limit.
        if (this.dataExtDTO.getOrgIdSet() != null && this.dataExtDTO.getOrgIdSet().size() > size) {
            return new ErrorCode("fail_09", String.format(ResManager.loadKDString("最多只允许选择%s个组织。",
                    "SyncDataExecutor_13", "macc-faf-business"), size));
        }
        // 校验OLAP查询，有提示时写入缓存
        QFilter qFilter = new QFilter("id", "in", this.schemaList);
        DynamicObjectCollection dataSchemeDynColl = QueryServiceHelper.query("pa_syncdataschema", "id, datasource.datasource_type", new QFilter[]{qFilter});
        String tips = KdOlapServerHelper.checkValidateOlapQuery(dataExtDTO, dataSchemeDynColl);
        if (kd.bos.util.StringUtils.isNotEmpty(tips)) {
            cache.put("FAF|" + requestId + "showView", "showView:" + tips);
        }
        return new ErrorCode("success", "success");
    }

    @Override
    public ErrorCode sync() {
        try {
            ErrorCode valid = valid();
            if (!"success".equals(valid.getCode())) {
                return valid;
            }
            Long modelId = (Long) model.getPkValue();

            // 判断锁状态，是否有正在执行中的任务
            // 若之前已经执行了维度标记V1，不检查锁
            ModelMarks modelMarks = new ModelMarks(modelId);
            // Once the DIMHASHV1 mark exists the lock check is skipped. The background thread in
            // startSync adds that mark on its first run, so later requests for the same model no
            // longer check the lock.
            if (!modelMarks.exists(ModelMarkEnum.DIMHASHV1)) {
                ModelDLock modelDLock = ModelDLock.create(model.getDynamic(), ModelLockType.LOCK_SYNCDATA);
                if (modelDLock.existLock()) {
                    // 分析模型已有任务在执行
                    String errorMessage = ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况。",
                            "SyncDataExecutor_11", "macc-faf-business");
                    return new ErrorCode("fail", errorMessage);
                }
            }

            TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
            // Only period-type requests check period state, create control records and register a
            // task. Other time types go straight to startSync.
            if (TimeTypeEnum.PERIOD == timeTypeEnum) {
                List<Long> orgIdList = new ArrayList<>(this.dataExtDTO.getOrgIdSet());
                List<Long> periodIdList = new ArrayList<>(this.dataExtDTO.getPeriodIdSet());
                // 检查组织+期间的期间状态
                if (!PeriodServiceHelper.checkPeriodOrgList(modelId, orgIdList, periodIdList, true)) {
                    return new ErrorCode("forbidden",
                            ResManager.loadKDString("期间已关闭，不能进行数据获取。",
                                    "SyncDataExecutor_8", "macc-faf-business"));
                }
                // Control records are created before task registration, so they exist even when
                // registration then returns an error.
                PeriodServiceHelper.batchCreateCtrlRecord(model.getSystemId(), modelId, orgIdList, periodIdList, this.dataExtDTO.getPeriodBaseData());
                // 任务管理平台任务注册
                ErrorCode register = registerTask(orgIdList, periodIdList);
                // A null result means either that registration was not requested or that it did
                // not report failure.
                if (register != null) {
                    return register;
                }
            }
            startSync();
            return new ErrorCode("success", "success");
        } catch (Exception e) {
            logger.error("sync error", e);
            String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s",
                    "SyncDataExecutor_10", "macc-faf-business"), e.getMessage());
            return new ErrorCode("fail", errorMessage);
        }
    }

    /**
     * The process instance is resolved on the calling thread before the background task starts.
     * The lambda then polls the instance before each organization/period pair so that it can stop
     * early.
     */
    private void startSync() {
        Long processInstanceId = null;
        if (dataExtDTO.getNodeLogId() != null) {
            DynamicObject processNodeLog = BusinessDataServiceHelper.loadSingleFromCache(dataExtDTO.getNodeLogId(), "pa_nodelog");
            processInstanceId = processNodeLog.getLong("instance.id");
        }

        final Long finalProcessInstanceId = processInstanceId;

        // 取数开始
        ThreadPools.executeOnce("queryData", () -> {
            Long modelId = (Long) model.getPkValue();
            try {
                ModelMarks modelMarks = new ModelMarks(modelId);

                // 'olddim -> dimhashv1'开关检测标记，并且升级
                modelMarks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade());

                TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
                // Every time type except DATE uses the organization × period loop. DATE falls
                // through to execSyncDataByDateTime().
                if (timeTypeEnum != TimeTypeEnum.DATE) {
                    List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
                    List<Long> periodIdList = new ArrayList<>(this.dataExtDTO.getPeriodIdSet());
                    orgLoop:
                    for (Long org : orgIdList) {
                        for (Long period : periodIdList) {
                            // 限制线程数
                            try {
                                // Blocks while maxThreadCount runnables are still holding permits.
                                // Each runnable's sumFinished or onFail callback returns one
                                // permit.
                                semaphore.acquire();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            // 流程实例已处于状态3或5时，停止后续取数
                            if (finalProcessInstanceId != null) {
                                DynamicObject processInstance = BusinessDataServiceHelper.loadSingleFromCache(finalProcessInstanceId, "pa_processinstance");
                                // The permit acquired for this pair is released because no
                                // runnable will be started for it. The current organization is
                                // counted as failed, and all remaining pairs, including those of
                                // later organizations, are skipped.
                                if (processInstance != null && ("3".equals(processInstance.getString("executestate")) || "5".equals(processInstance.getString("executestate")))) {
                                    errorOrgIds.add(org);
                                    semaphore.release();
                                    break orgLoop;
                                }
                            }
                            // Starts the runnable asynchronously. The permit acquired above stays
                            // held until that runnable calls back.
                            execSyncData(org, period);
                        }
                    }
                    // 申请所有信号量
                    try {
                        // 申请信号量
                        semaphore.acquire(maxThreadCount);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // 所有任务执行完成
                    afterAllSyncData(orgIdList, errorOrgIds, periodIdList);
                    // 如果有取数失败的组织，向前端界面推送消息
                    if (!errorOrgIds.isEmpty()) {
                        // Failed ids are turned into organization numbers for the message. For
                        // example, with 5 organizations and 2 distinct failures the message
                        // reports 3 succeeded and 2 failed.
                        List<String> orgNumbers = QueryServiceHelper.query("bos_org", "number",
                                new QFilter[]{new QFilter("id", "in", errorOrgIds)}).stream().
                                map(x -> x.getString("number")).collect(Collectors.toList());

                        FAFDataSyncUtil.updateCacheSuccessMessage(cache, requestId,
                                String.format(ResManager.loadKDString("成功组织个数：%1$d；失败组织个数：%2$d。（失败组织编号：%3$s）",
                                        "SyncDataExecutor_7", "macc-faf-business"),
                                        orgIdList.size() - errorOrgIds.size(),
                                        errorOrgIds.size(),
                                        String.join("、", orgNumbers)), true);
                        // 任务管理平台任务失败
                        if (dataExtDTO.getNodeLogId() != null) {
                            TaskArrangeServiceHelper.taskFail(dataExtDTO.getNodeLogId(), requestId, "", true);
                        }
                        // Returns early so that the summarySuccess message and the task-success
                        // call are skipped when any organization failed.
                        return;
                    }
                    // 任务管理平台任务成功
                    if (dataExtDTO.getNodeLogId() != null) {
                        TaskArrangeServiceHelper.taskSuccess(dataExtDTO.getNodeLogId(), requestId, dataExtDTO.getBatchNo());
                    }
                    FAFDataSyncUtil.updateCacheMessage(cache, requestId, "summarySuccess");
                    return;
                }
                execSyncDataByDateTime();
            } catch (Exception e) {
                logger.error("start sync error", e);
                String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s",
                        "SyncDataExecutor_10", "macc-faf-business"), e.getMessage());
                FAFDataSyncUtil.updateCacheErrorMessage(cache, requestId, errorMessage);
            }
        });
    }

    /**
     * 所有组织期间执行本方法
     * @param orgIdList 组织id集合
     * @param errorOrgIds 错误组织id集合
     * @param periodIdList 期间id集合
     */
    private void afterAllSyncData(List<Long> orgIdList, List<Long> errorOrgIds, List<Long> periodIdList) {
        HashSet<Long> orgids = new HashSet<>(orgIdList);
        errorOrgIds.forEach(orgids::remove);
        try {
            DispatchServiceHelper.invokeBizService("fi", "pa", "DataAdjustDataService",
                    "fetchDataPostProcess", new Object[]{orgids, new HashSet<>(periodIdList), model.getPkValue()});
        } catch (Exception ex) {
            logger.error("faf.afterAllSyncData", ex);
        }
        try {
            DispatchServiceHelper.invokeBizService("fi", "pa", "AfterSyncDataService",
                    "updateExecParent", new Object[]{model.getPkValue(), periodIdList, orgids});
        } catch (Exception ex) {
            logger.error("faf.afterAllSyncData", ex);
        }
    }

    @Nullable
    private ErrorCode registerTask(List<Long> orgIdList, List<Long> periodIdList) {
        if (dataExtDTO.isRegisterTask()) {
            GenericServiceResult<String> register = this.registerToTaskManager(orgIdList, periodIdList);
            if (register.getSuccess() != null && !register.getSuccess()) {
                String registerCode = register.getCode();
                TaskResultCodeEnum resultCodeEnum = TaskResultCodeEnum.getEnumByCode(registerCode);
                logger.info("MACC-FAF GenericServiceResult registerCode: " + registerCode + "errorMessage:" + register.getMessage());
                switch (resultCodeEnum) {
                    case TO_CONFIRM:
                        return new ErrorCode("TO_CONFIRM_YesNo", register.getMessage());
                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                        return new ErrorCode(resultCodeEnum.getCode(), register.getMessage());
                    case CLIENT_ERROR_401:
                        return new ErrorCode("TO_CONFIRM_OK", register.getMessage());
                    default:
                        return new ErrorCode("register fail", register.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * 任务管理平台任务注册
     */
    private GenericServiceResult<String> registerToTaskManager(List<Long> orgIdList, List<Long> periodIdList) {
        TaskInstParams params = new TaskInstParams();
        params.put("requestId", requestId);
        params.put("taskExecType", this.dataExtDTO.getTaskExecType());
        params.put("anaModelId", this.model.getPkValue() + "");
        List<Map<String, ?>> list = new ArrayList<>();
        for (Long org : orgIdList) {
            for (Long period : periodIdList) {
                Map<String, Object> map = new HashMap<>();
                map.put("orgId", org);
                map.put("periodId", period);
                list.add(map);
            }
        }
        params.put("orgPeriodIds", list);
        params.put("businessKey", "sync");
        params.put("force", this.dataExtDTO.isForce());
        params.put("taskType", TaskTypeEnum.SYNC.getCode());
        params.put("creatorId", RequestContext.get().getCurrUserId());
        params.put("businessInfo", model.getModeldesigner().getDataBaseType().getText());
        return TaskInstServiceHelper.register(params);
    }

    /**
     * 根据日期进行取数
     */
    private void execSyncDataByDateTime() {
        // One permit is taken for the single runnable, so the acquire(maxThreadCount) below can
        // succeed only after that runnable has returned it.
        try {
            // 申请一个信号量
            semaphore.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Null organization and period mean the runnable fetches by date rather than by
        // organization/period.
        execSyncData(null, null);
        // 申请所有信号量
        try {
            // 申请信号量
            semaphore.acquire(maxThreadCount);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A failure reported through onFail adds a null organization id here, which makes the list
        // non-empty, so summarySuccess is not written.
        if (errorOrgIds.isEmpty()) {
            FAFDataSyncUtil.updateCacheMessage(cache, requestId, "summarySuccess");
        }
    }

    // 执行取数
    private void execSyncData(Long org, Long period) {
        SyncDataRunnable runnable = new SyncDataRunnable(model, requestId);
        runnable.setOrg(org);
        runnable.setPeriod(period);
        runnable.setDataExtractingDTO(dataExtDTO);
        runnable.setSchemaDynamics(getSchemaDynamics());
        runnable.setCallBack(new SyncDataCallBack() {

            @Override
            public void syncFinished(DynamicObject schema, Long org, Long period) {
                TaskArrangeServiceHelper.subTaskNotify(dataExtDTO.getNodeLogId(), requestId);
            }

            @Override
            public void sumFinished(Long org, Long period) {
                // 释放信号量
                semaphore.release();
                // 任务管理平台，子任务完成进行子任务成功标记
                TaskArrangeServiceHelper.subTaskNotify(dataExtDTO.getNodeLogId(), requestId);
            }

            @Override
            public void onFail(Long org, Long period, String message) {
                // The release sits in finally so that the permit is returned even if recording the
                // organization throws. Without it the final wait would block.
                try {
                    errorOrgIds.add(org);
                } finally {
                    semaphore.release();
                }
            }
        });
        ThreadPools.executeOnce("SyncDataExecutor", runnable);
    }

    /**
     * The id callers use to read this request's cache messages.
     */
    public String getRequestId() {
        return requestId + "";
    }

    /**
     * Loads the enabled schemes once, on the first call. All runnables are created from the single
     * background thread, so they receive the same array.
     */
    public DynamicObject[] getSchemaDynamics() {
        if (schemaDynamics == null) {
            MainEntityType schemaEntityType = EntityMetadataCache.getDataEntityType("pa_syncdataschema");
            schemaDynamics = BusinessDataServiceHelper.load(schemaList.toArray(), schemaEntityType);
        }
        return schemaDynamics;
    }
}
