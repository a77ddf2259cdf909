/*
 * Runs an asynchronous schedule task that upgrades the analysis models of one analysis system by
 * copying the rows marked as detail in each model's summary table into a separate detail entity,
 * named after the summary entity with "_d" appended. The task runs in three phases. First it
 * builds a system DTO and one model DTO per requested model, rebuilds each detail table and marks
 * the upgrade record as started. Then it copies data for every model in parallel on a shared
 * thread pool, and finally, in one transaction, it writes final statuses, sets the version of
 * successful models and deletes their detail-status rows from the summary table. The DTOs carry
 * each model's status, counts and error message between phases, while the persisted upgrade record
 * is reloaded at each save, so a cancellation stored there keeps that model cancelled.
 */
package kd.macc.faf.asynctask.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.designer.model.ModelMetaDesigner;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.enums.ModelUpgradeStatusEnum;
import kd.macc.faf.exception.ModelUpgradeException;
import kd.macc.faf.helper.ModelUpgradeHelper;

/**
 * Extends the scheduler's AbstractTask, whose feedbackProgress reports a percentage and a message.
 * taskParams must carry the system id as a Long, the model ids as a List of Long and the task id
 * as a numeric String, since they are cast and parsed without checks.
 */
public class ModelUpgradeProcessTask extends AbstractTask {

    /**
     * Keys read from taskParams: the first three in beforeExecuteUpgrade, LANGUAGE in execute.
     */
    public static final String ANA_SYSTEM_ID = "ana_system_id";
    public static final String ANA_MODEL_IDS = "ana_model_ids";
    public static final String TASK_ID = "task_id";
    public static final String LANGUAGE = "lang";
    private final static Log logger = LogFactory.getLog(ModelUpgradeProcessTask.class);
    /**
     * Shared by every instance of this task across runs, with twice as many threads as available
     * processors; each model of a run is one submitted job, so models beyond that thread count
     * wait in the pool queue.
     */
    private final static ExecutorService fafModelUpgradeExecutorService
            = ThreadPools.newExecutorService("faf_model_upgrade", Runtime.getRuntime().availableProcessors() * 2);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> taskParams) throws KDException {
        // When a language code is passed, it is set on the current request context before any
        // localized text is loaded, so progress and error messages use that language.
        String langStr = (String) taskParams.get(LANGUAGE);
        if (StringUtils.isNotBlank(langStr)) {
            RequestContext.get().setLang(Lang.from(langStr));
        }
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "ModelUpgradeProcessTask_0", "macc-faf-formplugin"), null);

        // 数据结构,模型结构信息
        ModelUpgradeSystemDTO modelUpgradeSystemDTO = null;
        // The phases must run in this order: executeUpgrade only copies models that
        // beforeExecuteUpgrade left in UPGRADING, and afterExecuteUpgrade persists the statuses
        // executeUpgrade set.
        try {

            // 参数准备 与 任务开始前的处理
            modelUpgradeSystemDTO = beforeExecuteUpgrade(taskParams);

            // 开始执行任务
            executeUpgrade(modelUpgradeSystemDTO);

            // 任务结束后的处理
            afterExecuteUpgrade(modelUpgradeSystemDTO);

        } catch (Exception e) {
            // Prefers the cause's message because wrapped failures carry their text there; if the
            // cause's message is null, null is what gets reported and logged.
            String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            feedbackProgress(100, errorMessage, null);
            logger.error(String.format("[模型数据升级失败] taskId:%1$s，异常信息:%2$s，升级对象:%3$s。",
                    modelUpgradeSystemDTO != null ? modelUpgradeSystemDTO.getTaskId() : "", errorMessage, modelUpgradeSystemDTO));

            // 异常状态更新
            saveInException(e, modelUpgradeSystemDTO);

            // The failure leaves as a KDBizException carrying the same message that was sent with
            // the 100 percent progress report.
            throw new KDBizException(errorMessage);
        }

    }

    /**
     * Marks every model of the run as FAIL with the exception's own message, not its cause's, and
     * persists that through saveRecordsAfterUpgrading, so models already SUCCESS in memory are
     * recorded as failed unless their record entry is cancelled. When the DTO is null, because
     * building it failed, no record is touched. If this save fails, its KDBizException leaves
     * execute instead of the original error.
     */
    private void saveInException(Exception e, ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
        if (modelUpgradeSystemDTO != null) {
            for (ModelUpgradeModelDTO upgradeModelDTO : modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
                upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
                upgradeModelDTO.setUpgradeErrorMessage(e.getMessage());
            }
            try {
                saveRecordsAfterUpgrading(modelUpgradeSystemDTO);
            } catch (Exception ex) {
                logger.error(String.format("[模型数据升级失败后,异常状态更新失败] taskId:%1$s，异常信息:%2$s，升级对象:%3$s。",
                        modelUpgradeSystemDTO.getTaskId(), ex.getMessage(), modelUpgradeSystemDTO));
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Reads the parameters, builds the DTOs, rebuilds detail tables and marks records as started.
     * Throws ModelUpgradeException when no requested model id matches an entry of the system's
     * upgrade record, because buildModelUpgradeSystemDTO then returns null.
     */
    private ModelUpgradeSystemDTO beforeExecuteUpgrade(Map<String, Object> taskParams) {

        // 参数读取
        Long anaSystemId = (Long) taskParams.get(ANA_SYSTEM_ID);
        // A null list makes buildModelUpgradeSystemDTO throw a NullPointerException when it
        // iterates the ids.
        List<Long> anaModelIds = (List<Long>) taskParams.get(ANA_MODEL_IDS);
        String taskId = (String) taskParams.get(TASK_ID);

        // 构造 数据结构、模型升级记录相关信息
        ModelUpgradeSystemDTO modelUpgradeSystemDTO = buildModelUpgradeSystemDTO(anaSystemId, anaModelIds, taskId);
        if (modelUpgradeSystemDTO == null || CollectionUtils.isEmpty(modelUpgradeSystemDTO.getUpgradeModelDTOList())) {
            logger.error(String.format("[模型数据升级前] 当前升级体系不存在,体系id：%1$s，模型id为：(%2$s)。", anaSystemId, anaModelIds));
            throw new ModelUpgradeException(ResManager.loadKDString("升级的分析体系或模型不存在。", "ModelUpgradeProcessTask_1", "macc-faf-formplugin"));
        }

        // 动态表结构重建
        feedbackProgress(0, ResManager.loadKDString("正在重建明细数据表", "ModelUpgradeProcessTask_2", "macc-faf-formplugin"), null);
        // Runs before the records are saved so that a model whose table rebuild failed is already
        // FAIL, is written as such by saveRecordsBeforeUpgrading and is then skipped by
        // executeUpgrade.
        createDetailTable(modelUpgradeSystemDTO);

        // 保存升级记录信息
        feedbackProgress(0, ResManager.loadKDString("正在创建升级日志", "ModelUpgradeProcessTask_3", "macc-faf-formplugin"), null);
        saveRecordsBeforeUpgrading(modelUpgradeSystemDTO);

        // 日志输出
        logger.info(String.format("[模型数据升级前] taskId：%1$s，体系编号：%2$s，待升级模型编号：(%3$s)。", modelUpgradeSystemDTO.getTaskId(),
                modelUpgradeSystemDTO.getSystemNumber(),
                modelUpgradeSystemDTO.getUpgradeModelDTOList().stream().map(ModelUpgradeModelDTO::getModelNumber).collect(Collectors.toList())));

        return modelUpgradeSystemDTO;
    }

    /**
     * Loads the system's upgrade record, stamps it with this task id and updates the entry of each
     * model; everything is saved with one call at the end, so no entry is written if an earlier
     * step throws.
     */
    private void saveRecordsBeforeUpgrading(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {

        // 读取升级记录
        DynamicObject upgradeRecordsOfCurrentSystem
                = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(modelUpgradeSystemDTO.getSystemId());
        upgradeRecordsOfCurrentSystem.set("lastedtaskid", modelUpgradeSystemDTO.getTaskId());
        DynamicObjectCollection upgradeRecordsOfModel = upgradeRecordsOfCurrentSystem.getDynamicObjectCollection("entryentity");

        // 升级记录更新(存在必要性校验)
        for (ModelUpgradeModelDTO upgradeModelDTO : modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
            // Entries are matched on the model id; a model without an entry is only logged, and
            // its DTO keeps its status, so it is still copied later if it is UPGRADING.
            Optional<DynamicObject> any = upgradeRecordsOfModel.stream().filter(model -> upgradeModelDTO.getModelId() == model.getLong("anamodel_id")).findAny();
            if (!any.isPresent()) {
                logger.error(String.format("更新升级日志为进行状态时(Upgrading or Fail)时,未找到对应的TO UPGRADE模型升级日志 : taskId：%1$s，体系编号:%2$s，编号编号：%3$s",
                        modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(), upgradeModelDTO.getModelName()));
                continue;
            }
            DynamicObject modelRecord = any.get();
            // A model already cancelled in the record stays cancelled, and its DTO is switched to
            // CANCEL_UPGRADE so the copy job for it does nothing.
            if (ModelUpgradeStatusEnum.CANCEL_UPGRADE == ModelUpgradeStatusEnum.getEnumByCode(modelRecord.getString("upgradestatus"))) {
                upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
                continue;
            }

            // Resets the counters and times for this run: the expected count is the summary-table
            // count taken when the DTO was built, and the end time is cleared until
            // saveRecordsAfterUpgrading fills it.
            modelRecord.set("upgradecountinpurpose", upgradeModelDTO.getUpgradeTotalCount());
            modelRecord.set("upgradecountinfact", 0);
            modelRecord.set("taskid", upgradeModelDTO.getTaskId());
            modelRecord.set("starttime", upgradeModelDTO.getStartTime());
            modelRecord.set("endtime", null);

            ModelUpgradeStatusEnum upgradeStatus = upgradeModelDTO.getUpgradeStatus();
            // Only UPGRADING and FAIL are expected here; FAIL comes from a failed table rebuild in
            // createDetailTable.
            switch (upgradeStatus) {
                case UPGRADING: {
                    modelRecord.set("upgradestatus", upgradeStatus.getCode());
                    modelRecord.set("errormessage", "");
                    break;
                }
                case FAIL: {
                    String upgradeErrorMessage = upgradeModelDTO.getUpgradeErrorMessage();
                    modelRecord.set("upgradestatus", upgradeStatus.getCode());
                    // The stored message is cut to its first 255 characters, so a 300-character
                    // message keeps characters 0 to 254; a blank or null message is stored as
                    // empty.
                    modelRecord.set("errormessage", StringUtils.isBlank(upgradeErrorMessage)
                            ? "" : upgradeErrorMessage.substring(0, Math.min(upgradeErrorMessage.length(), 255)));
                    break;
                }
                // Any other status, such as SUCCESS, is stored as FAIL with a message naming that
                // status, and the DTO is also set to FAIL so the copy phase skips the model.
                default: {
                    // 非法状态校验
                    String errorMessage = String.format(ResManager.loadKDString("模型升级前，非法状态：%s。", "ModelUpgradeProcessTask_4", "macc-faf-formplugin"), upgradeStatus.getCode());
                    modelRecord.set("upgradestatus", ModelUpgradeStatusEnum.FAIL.getCode());
                    modelRecord.set("errormessage", errorMessage.substring(0, Math.min(errorMessage.length(), 255)));
                    upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
                    upgradeModelDTO.setUpgradeErrorMessage(errorMessage);
                }
            }

        }

        // 更新 状态
        SaveServiceHelper.save(new DynamicObject[]{upgradeRecordsOfCurrentSystem});
    }

    /**
     * Applies the table changes derived from each model's metadata through ModelMetaDesigner. A
     * failure affects only that model: it is marked FAIL with the cause's message when present,
     * and the loop goes on with the next model.
     */
    private void createDetailTable(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {

        // 1. 重构 表结构
        List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
        for (ModelUpgradeModelDTO upgradeModelDTO : upgradeModelDTOList) {
            try {
                ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(upgradeModelDTO.getModelId());
                ModelMetaDesigner.create(dynamic).saveTableChange();
            } catch (Exception e) {
                upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
                upgradeModelDTO.setUpgradeErrorMessage(
                        String.format(ResManager.loadKDString("创建动态明细表失败：%s。", "ModelUpgradeProcessTask_7", "macc-faf-formplugin"),
                                e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
        }
    }

    /**
     * Copies data for all models in parallel, then collects results in list order. One job is
     * submitted per model, including models not in UPGRADING, whose jobs only stamp the end time.
     * processManager is shared by all jobs of this run; it receives each batch's row count and
     * returns the value sent as progress.
     */
    private void executeUpgrade(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {

        // 2. 准备数据(汇总到明细)
        // 线程池提交任务
        ModelUpgradeProcessManager processManager = ModelUpgradeProcessManager.getInstance(modelUpgradeSystemDTO);
        // Futures are collected in the same order as the DTO list, so index i in the loop below
        // refers to the same model in both lists.
        List<Future<ModelUpgradeModelDTO>> futureList = modelUpgradeSystemDTO.getUpgradeModelDTOList().stream()
                .<Callable<ModelUpgradeModelDTO>>map(modelDTO -> () -> {
                    if (ModelUpgradeStatusEnum.UPGRADING == modelDTO.getUpgradeStatus()) {
                        // 执行具体的升级任务
                        upgradeModelUpgradingOne(modelDTO, modelUpgradeSystemDTO, processManager);
                    }
                    // The end time is set for every model, whether it was copied, failed inside
                    // the job or was skipped.
                    modelDTO.setEndTime(new Date());
                    return modelDTO;
                }).map(fafModelUpgradeExecutorService::submit).collect(Collectors.toList());

        // 系统内模型升级具体结果
        List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
        // Waits for each future in turn; each get allows up to 24 hours from the moment it is
        // called, so a slow earlier model delays the wait on later ones without shortening their
        // limit.
        for (int i = 0; i < futureList.size(); i++) {

            try {

                // future 结果捕获
                ModelUpgradeModelDTO modelDTOAfterUpdating = futureList.get(i).get(24, TimeUnit.HOURS);

                // 升级不完整判断
                if (ModelUpgradeStatusEnum.SUCCESS == modelDTOAfterUpdating.getUpgradeStatus()
                        && !isTotallyModelUpgrade(modelDTOAfterUpdating)) {
                    // isTotallyModelUpgrade runs only for models that came back SUCCESS and also
                    // stores the actual count; if counts differ the model becomes FAIL with both
                    // numbers, e.g. 998 copied against 1000 expected.
                    modelDTOAfterUpdating.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
                    modelDTOAfterUpdating.setUpgradeErrorMessage(
                            String.format(ResManager.loadKDString("数据升级不完整。（成功数量：%1$s；总数据量：%2$s）", "ModelUpgradeProcessTask_8", "macc-faf-formplugin"),
                                    modelDTOAfterUpdating.getUpgradeCountInFact(), modelDTOAfterUpdating.getUpgradeTotalCount()));
                }

            } catch (TimeoutException te) {
                // 任务超时标记失败
                ModelUpgradeModelDTO UpgradeModelDTOInException = upgradeModelDTOList.get(i);
                // No result came back, so the DTO is taken from the list by the same index and
                // marked FAIL with a timeout message.
                UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
                UpgradeModelDTOInException.setUpgradeErrorMessage(ResManager.loadKDString("任务超时", "ModelUpgradeProcessTask_9", "macc-faf-formplugin"));
            } catch (Exception e) {
                // Any other failure from get, such as an exception thrown inside the job or an
                // interrupted wait, is classified with isCancelUpgrade: cancelled models get
                // CANCEL_UPGRADE, all others FAIL with the cause's message when present.
                ModelUpgradeModelDTO UpgradeModelDTOInException = upgradeModelDTOList.get(i);
                boolean isCancelUpgrade = isCancelUpgrade(UpgradeModelDTOInException, modelUpgradeSystemDTO);
                if (isCancelUpgrade) {
                    // 取消升级
                    UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
                    UpgradeModelDTOInException.setUpgradeErrorMessage(ResManager.loadKDString("取消升级", "ModelUpgradeProcessTask_10", "macc-faf-formplugin"));
                } else {
                    // 任务失败,失败原因记录
                    UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
                    UpgradeModelDTOInException.setUpgradeErrorMessage(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }

        }

        // 日志记录
        logger.info(String.format("[模型数据升级后,体系下模型升级结果] taskId：%1$s，体系编号：%2$s，模型升级结果：%3$s。",
                modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(), upgradeModelDTOList));
    }

    /**
     * Copies one model's detail-status rows from its summary entity into the detail entity in
     * batches of up to 100000 ids, reporting progress after each batch. The model ends SUCCESS
     * only if the query and every batch complete; any exception stops the model and is classified
     * as a cancellation or a failure. Example: 250000 matching rows are handled as two full
     * batches of 100000 and a final batch of 50000.
     */
    private void upgradeModelUpgradingOne(ModelUpgradeModelDTO modelDTO, ModelUpgradeSystemDTO modelUpgradeSystemDTO,
                                          ModelUpgradeProcessManager processManager) {

        String tableEntityNumber = modelDTO.getTableEntityNumber();
        MainEntityType summaryEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber);

        // 缓存批量大小调整
        int detailIndex = 0, batchQueryCount = 100000;
        // A fresh array is allocated after each full batch; in the final partial batch the unused
        // slots stay null and are passed along with the filled ones.
        Long[] detailIds = new Long[batchQueryCount];

        // 将所有未汇总的单据更新到当前表的明细表(汇总表中的详情记录本来就一定要生成明细数据)
        try (DataSet detailDataSetInSummaryTable = QueryServiceHelper.queryDataSet(
                "kd.macc.faf.asynctask.model.ModelUpgradeProcessTask", tableEntityNumber, getFieldsByEntityType(summaryEntityType),
                new QFilter[]{new QFilter("collectstatus", "=", FAFCollectStatusEnum.DETAIL.getCode())},
                null)) {

            // 遍历数据,更新状态
            for (Row row : detailDataSetInSummaryTable) {
                // Only ids are buffered here; batchExecuteModelUpgrade reloads the full rows and
                // their mappings by these ids.
                detailIds[detailIndex++] = row.getLong("id");

                if (detailIndex == batchQueryCount) {
                    // 批量数据更新处理
                    batchExecuteModelUpgrade(detailIds, modelDTO);

                    // 进度反馈
                    int upgradeProgressOfCurrentTask = processManager.addAndGetProgress(detailIndex);
                    // The reported value is the one the shared manager returns after adding this
                    // batch's row count, not a count for this model alone.
                    feedbackProgress(upgradeProgressOfCurrentTask, String.format(ResManager.loadKDString("已完成：%1$s%2$s", "ModelUpgradeProcessTask_11", "macc-faf-formplugin"),
                            upgradeProgressOfCurrentTask, "%"), null);

                    detailIndex = 0;
                    detailIds = new Long[batchQueryCount];
                }
            }

            // 批量更新
            if (detailIndex > 0) {

                // 批量数据更新处理
                batchExecuteModelUpgrade(detailIds, modelDTO);

                // 进度反馈
                int upgradeProgressOfCurrentTask = processManager.addAndGetProgress(detailIndex);
                feedbackProgress(upgradeProgressOfCurrentTask, String.format(ResManager.loadKDString("已完成：%1$s%2$s", "ModelUpgradeProcessTask_11", "macc-faf-formplugin"),
                        upgradeProgressOfCurrentTask, "%"), null);

            }

            // Reached only when the query and all batches finished without an exception.
            modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.SUCCESS);
        } catch (Exception e) {
            // 异常信息记录与判断是否为取消升级
            boolean isCancelUpgrade = isCancelUpgrade(modelDTO, modelUpgradeSystemDTO);
            // A failure is checked against the persisted record: if the model was cancelled there
            // in the meantime, it is marked CANCEL_UPGRADE instead of FAIL.
            if (isCancelUpgrade) {
                modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
                modelDTO.setUpgradeErrorMessage(ResManager.loadKDString("取消升级", "ModelUpgradeProcessTask_10", "macc-faf-formplugin"));
            } else {
                modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
                modelDTO.setUpgradeErrorMessage(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }

            logger.error(String.format("{模型数据升级失败}taskId：%1$s，体系编号：%2$s，模型编号：%3$s，失败原因：%4$s。",
                    modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(),
                    modelDTO.getModelNumber(), modelDTO.getUpgradeErrorMessage()));
        }
    }

    /**
     * Decides whether a failed model counts as cancelled. If the detail entity number ending in
     * "_d" is found in metadata the answer is false; otherwise the upgrade record is queried with
     * filters on the system and on the model's entry, and the answer is true only when a row is
     * found whose entry status is CANCEL_UPGRADE.
     */
    private boolean isCancelUpgrade(ModelUpgradeModelDTO modelDTO, ModelUpgradeSystemDTO modelUpgradeSystemDTO) {

        // 明细表已存在时不视为取消升级
        if (MetadataDao.checkNumber(modelDTO.getTableEntityNumber() + "_d")) {
            return false;
        }

        // 根据 数据结构,模型标识 获取升级明细记录
        QFilter systemFilter = new QFilter("anasystem", "=", modelUpgradeSystemDTO.getSystemId());
        QFilter modelFilter = new QFilter("entryentity.anamodel", "=", modelDTO.getModelId());
        DynamicObject cancelUpgradeRecord = QueryServiceHelper.queryOne(
                "faf_modelupgraderecord", "id,entryentity.upgradestatus",
                new QFilter[]{systemFilter, modelFilter});

        return cancelUpgradeRecord != null
                && ModelUpgradeStatusEnum.CANCEL_UPGRADE == ModelUpgradeStatusEnum.getEnumByCode(
                cancelUpgradeRecord.getString("entryentity.upgradestatus"));
    }

    /**
     * Builds and saves detail objects for one batch of summary ids. Each summary row is
     * left-joined to its summary id and creation stamp, filtered to drop rows whose mapped summary
     * no longer exists, then left-joined to its source form and bill, and to the execution log ids
     * and parent bill from the union of the three execution-detail tables. Since these are joins,
     * a row matching two execution-detail rows yields two detail rows. The aliases chosen in each
     * select are the column names transRowToDynamicObject reads.
     */
    private void batchExecuteModelUpgrade(Long[] detailIds, ModelUpgradeModelDTO modelDTO) {
        // 数据读取
        String tableEntityNumber = modelDTO.getTableEntityNumber();
        MainEntityType summaryEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber);
        MainEntityType detailEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber + "_d");
        // All six DataSets are opened in one try-with-resources so each is closed however the
        // batch ends; the offset execution table supplies a constant 0 as its second log id, so
        // all three execution tables expose the same four columns and can be unioned.
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                tableEntityNumber, getFieldsByEntityType(summaryEntityType),
                new QFilter[]{new QFilter("id", "in", detailIds)},
                null); DataSet detailSummaryMapping = QueryServiceHelper.queryDataSet("kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                "pa_detailsummarymapping", "summaryid,detailid,createtimestamp",
                new QFilter[]{new QFilter("detailid", "in", detailIds)},
                null).distinct(); DataSet sourceModelMapping = QueryServiceHelper.queryDataSet(
                "kd.macc.faf.asynctask.model.ModelUpgradeProcessTask", "pa_sourcemodelmapping",
                "modeltableid,sourcenumber,sourceentityid",
                new QFilter[]{new QFilter("modeltableid", "in", detailIds)},
                null); DataSet adjExeDetail = QueryServiceHelper.queryDataSet(
                "kd.macc.faf.asynctask.model.ModelUpgradeProcessTask", "pa_adexecdetail",
                "execution_logpk,ad_execution_logpk sec_execution_logpk,source_pk,target_pk",
                new QFilter[]{new QFilter("target_pk", "in", detailIds)},
                null); DataSet offExeDetail = QueryServiceHelper.queryDataSet("kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                "pa_offexecdetail", "execution_logpk,0 sec_execution_logpk,source_pk,target_pk",
                new QFilter[]{new QFilter("target_pk", "in", detailIds)},
                null); DataSet ruleExeDetail = QueryServiceHelper.queryDataSet("kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                "pa_ruleexecdetail", "execution_logpk,rule_execution_logpk sec_execution_logpk,source_pk,target_pk",
                new QFilter[]{new QFilter("target_pk", "in", detailIds)},
                null)) {

            // 将 detail summary 去重后的明细汇总关系 join 到 ds 上面
            DataSet dsJoinWithSummary = ds.leftJoin(detailSummaryMapping).on("id", "detailid")
                    .select(ds.getRowMeta().getFieldNames(), new String[]{"summaryid", "createtimestamp createstamp"}).finish();

            // 分离已删除的汇总表单据记录
            dsJoinWithSummary = distinctDataSetByUnDeleteDetailSummaryMapping(dsJoinWithSummary, detailSummaryMapping.copy(), tableEntityNumber);

            // 将 source model mapping 根据 model table id 映射到 ds 上面
            dsJoinWithSummary = dsJoinWithSummary.leftJoin(sourceModelMapping).on("id", "modeltableid")
                    .select(dsJoinWithSummary.getRowMeta().getFieldNames(),
                            new String[]{"sourcenumber sourceformid", "sourceentityid sourcebillid"}).finish();

            // 将 含调整的记录执行日志信息 合并并绑定到 ds 上
            dsJoinWithSummary = dsJoinWithSummary.leftJoin(adjExeDetail.union(offExeDetail, ruleExeDetail)).on("id", "target_pk")
                    .select(dsJoinWithSummary.getRowMeta().getFieldNames(),
                            new String[]{"execution_logpk execlogid", "sec_execution_logpk subexeclogid", "source_pk execparentbillid"}).finish();

            // 遍历数据,批量保存明细
            int index = 0, batchSaveCount = 5000;
            // Detail objects are saved in chunks of 5000; for example 12000 joined rows are saved
            // as 5000, 5000 and a final 2000.
            DynamicObject[] dynamicObjects = new DynamicObject[batchSaveCount];
            for (Row row : dsJoinWithSummary) {

                dynamicObjects[index++] = transRowToDynamicObject(row, detailEntityType);

                if (index == batchSaveCount) {
                    // After a full chunk is saved a new array is allocated, so the saved array is
                    // not overwritten by the next rows.
                    BusinessDataWriter.save(detailEntityType, dynamicObjects);
                    index = 0;
                    dynamicObjects = new DynamicObject[batchSaveCount];
                }

            }
            if (index > 0) {
                // The last chunk is trimmed with Arrays.copyOf so only filled slots are passed to
                // the writer.
                BusinessDataWriter.save(detailEntityType, Arrays.copyOf(dynamicObjects, index));
            }

        }
    }

    /**
     * Keeps the joined rows whose summary id is null or still present in the summary table, and
     * drops those whose mapped summary row is gone. It reads all summary ids from the mapping
     * copy, queries which of them still exist, inner-joins on them, and appends the rows without a
     * summary id, taken from a copy of the input because the input itself feeds the join.
     */
    private DataSet distinctDataSetByUnDeleteDetailSummaryMapping(DataSet dsJoinWithSummary, DataSet detailSummaryMapping, String tableEntityNumber) {

        Set<Long> summaryIds = new HashSet<>();
        // Iterates the copy passed in, not the mapping DataSet the caller's left join was built
        // on; the set also removes duplicate ids.
        for (Row row : detailSummaryMapping) {
            summaryIds.add(row.getLong("summaryid"));
        }

        DataSet summaryDataSet = QueryServiceHelper.queryDataSet(
                "kd.macc.faf.asynctask.model.ModelUpgradeProcessTask", tableEntityNumber,
                "id",
                new QFilter[] {new QFilter("id", "in", summaryIds)},
                null);

        DataSet unSummarizedDataSet = dsJoinWithSummary.copy().filter("summaryid is null");
        // A row whose summary id is absent from summaryDataSet has no partner in this inner join
        // and is dropped; with mapped ids 7 and 9 and only 7 present, the rows of 7 and every row
        // without a summary id remain.
        return dsJoinWithSummary.join(summaryDataSet)
                .on("summaryid", "id")
                .select(dsJoinWithSummary.getRowMeta().getFieldNames())
                .finish().union(unSummarizedDataSet);
    }

    /**
     * Finalizes the run inside one required transaction, so record statuses, model versions and
     * the deletion of migrated summary rows commit or roll back together. On failure the error is
     * logged and rethrown, and execute then marks every model FAIL through saveInException; the
     * 100 percent completion message is sent only when no exception occurred.
     */
    private void afterExecuteUpgrade(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {

        // 数据同步、参数更新
        List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();

        try (TXHandle h = TX.required()) {

            // The delete covers only models that are SUCCESS and whose detail entity exists, the
            // same test updateSuccessfulModelVersion uses, and runs raw SQL on the physical table
            // number, removing rows with fcollectstatus 0.
            try {

                // 升级记录更新
                saveRecordsAfterUpgrading(modelUpgradeSystemDTO);

                // 升级成功模型处理
                updateSuccessfulModelVersion(upgradeModelDTOList);

                // 清理升级完成模型汇总表中的明细状态数据
                upgradeModelDTOList.stream().filter(upgradeModelDTO -> ModelUpgradeStatusEnum.SUCCESS == upgradeModelDTO.getUpgradeStatus())
                        .filter(upgradeModelDTO -> MetadataDao.checkNumber(upgradeModelDTO.getTableEntityNumber() + "_d"))
                        .forEach(upgradeModelDTO -> DB.execute(DBRoute.of("fias"), String.format("delete from %s where fcollectstatus = 0",
                                upgradeModelDTO.getTableNumber())));

            } catch (Exception e) {
                // Marking rollback before rethrowing makes closing the handle undo the record save
                // and both SQL statements as well.
                h.markRollback();
                throw e;
            }

        } catch (Exception e) {
            logger.error(String.format("[模型数据升级后,模型升级记录保存失败] taskId：%1$s，体系编号：%2$s，失败原因：%3$s。",
                    modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(),
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            throw e;
        }

        feedbackProgress(100, ResManager.loadKDString("任务完成", "ModelUpgradeProcessTask_12", "macc-faf-formplugin"), null);
    }

    /**
     * Writes each model's final result into a freshly loaded upgrade record and saves it once.
     * Reloading means a cancellation stored during the run is seen here: that entry is left as is
     * and its DTO is switched to CANCEL_UPGRADE, which keeps it out of the version update and
     * cleanup that run next.
     */
    private void saveRecordsAfterUpgrading(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {

        // 读取升级记录
        DynamicObject upgradeRecordsOfCurrentSystem = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(modelUpgradeSystemDTO.getSystemId());
        DynamicObjectCollection upgradeRecordsOfModel = upgradeRecordsOfCurrentSystem.getDynamicObjectCollection("entryentity");

        // 升级记录更新(存在必要性校验)
        for (ModelUpgradeModelDTO upgradeModelDTO : modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
            Optional<DynamicObject> any = upgradeRecordsOfModel.stream().filter(model -> upgradeModelDTO.getModelId() == model.getLong("anamodel_id")).findAny();
            if (!any.isPresent()) {
                logger.error(String.format("更新升级日志为结束状态(Success or Fail)时,未找到对应的TO UPGRADE模型升级日志 : taskId：%1$s，体系编号:%2$s ，编号编号：%3$s",
                        modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(), upgradeModelDTO.getModelName()));
                continue;
            }
            DynamicObject modelRecord = any.get();
            if (ModelUpgradeStatusEnum.CANCEL_UPGRADE == ModelUpgradeStatusEnum.getEnumByCode(modelRecord.getString("upgradestatus"))) {
                upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
                continue;
            }

            // The actual count is set by isTotallyModelUpgrade only for models that came back
            // SUCCESS; for other models whatever the DTO already holds is written.
            modelRecord.set("upgradecountinfact", upgradeModelDTO.getUpgradeCountInFact());
            modelRecord.set("endtime", upgradeModelDTO.getEndTime());

            ModelUpgradeStatusEnum upgradeStatus = upgradeModelDTO.getUpgradeStatus();
            switch (upgradeStatus) {
                case FAIL: {
                    String upgradeErrorMessage = upgradeModelDTO.getUpgradeErrorMessage();
                    modelRecord.set("upgradestatus", upgradeStatus.getCode());
                    modelRecord.set("errormessage", StringUtils.isBlank(upgradeErrorMessage)
                            ? "" : upgradeErrorMessage.substring(0, Math.min(upgradeErrorMessage.length(), 255)));
                    break;
                }
                case SUCCESS: {
                    modelRecord.set("upgradestatus", upgradeStatus.getCode());
                    modelRecord.set("errormessage", "");
                    break;
                }
                // Any status other than FAIL or SUCCESS is stored as FAIL with a message naming
                // it, but unlike the save before upgrading, the DTO's status is left unchanged.
                default: {
                    // 非法状态校验
                    String errorMessage = String.format(ResManager.loadKDString("模型升级前，非法状态：%s。", "ModelUpgradeProcessTask_4", "macc-faf-formplugin"), upgradeStatus.getCode());
                    modelRecord.set("upgradestatus", ModelUpgradeStatusEnum.FAIL.getCode());
                    modelRecord.set("errormessage", errorMessage.substring(0, Math.min(errorMessage.length(), 255)));
                }
            }

        }

        // 更新 状态
        SaveServiceHelper.save(new DynamicObject[]{upgradeRecordsOfCurrentSystem});
    }

    /**
     * Sets FVERSION to 1 in the analysis model table for each model that is SUCCESS and has a
     * detail entity. Ids are joined into one IN list, e.g. models 101 and 205 give WHERE FID IN
     * (101,205); an empty list skips the statement, which would otherwise carry an empty IN
     * clause.
     */
    private void updateSuccessfulModelVersion(List<ModelUpgradeModelDTO> upgradeModelDTOList) {

        List<String> upgradeSuccessModelIds = upgradeModelDTOList.stream()
                .filter(modelDTO -> ModelUpgradeStatusEnum.SUCCESS == modelDTO.getUpgradeStatus())
                .filter(modelDTO -> MetadataDao.checkNumber(modelDTO.getTableEntityNumber() + "_d"))
                .map(modelDTO -> String.valueOf(modelDTO.getModelId())).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(upgradeSuccessModelIds)) {
            DB.execute(DBRoute.of("fias"), String.format(
                    "UPDATE t_%1$s SET FVERSION = 1 WHERE FID IN (%2$s)", "pa_analysismodel", String.join(",", upgradeSuccessModelIds)));
        }
    }

    /**
     * Matches each requested model id against the entries of the system's upgrade record and
     * builds one model DTO per match, in the order of anaModelIds. Ids without an entry are
     * skipped silently, and a repeated id yields a repeated DTO. The system DTO is created on the
     * first match only, so the method returns null when no id matches or the list is empty.
     */
    private ModelUpgradeSystemDTO buildModelUpgradeSystemDTO(Long anaSystemId, List<Long> anaModelIds, String taskId) {
        DynamicObject systemModelUpgradeRecord = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(anaSystemId);
        DynamicObjectCollection modelUpgradeRecordOfSystem = systemModelUpgradeRecord.getDynamicObjectCollection("entryentity");
        ModelUpgradeSystemDTO modelUpgradeSystemDTO = null;

        for (Long anaModelId : anaModelIds) {

            Optional<DynamicObject> any = modelUpgradeRecordOfSystem.stream()
                    .filter(modelEntry -> modelEntry.getLong("anamodel_id") == anaModelId).findAny();
            if (any.isPresent()) {
                DynamicObject modelRecordEntry = any.get();
                if (modelUpgradeSystemDTO == null) {
                    // 系统 升级信息构造
                    modelUpgradeSystemDTO = new ModelUpgradeSystemDTO();
                    modelUpgradeSystemDTO.setSystemId(systemModelUpgradeRecord.getLong("anasystem.id"));
                    modelUpgradeSystemDTO.setSystemNumber(systemModelUpgradeRecord.getString("anasystem.number"));
                    modelUpgradeSystemDTO.setSystemName(systemModelUpgradeRecord.getString("anasystem.name"));
                    modelUpgradeSystemDTO.setUpgradeModelDTOList(new ArrayList<>(modelUpgradeRecordOfSystem.size()));
                    // A null or non-numeric taskId makes Long.valueOf throw NumberFormatException
                    // here.
                    modelUpgradeSystemDTO.setTaskId(Long.valueOf(taskId));
                }
                DynamicObject model = modelRecordEntry.getDynamicObject("anamodel");
                String tableNumber = modelRecordEntry.getString("summarytablenumber");
                // The entity number is the stored table number without its first two characters;
                // the full table number is kept for the raw SQL delete in afterExecuteUpgrade.
                String tableEntityNumber = tableNumber.substring(2);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                        tableEntityNumber,
                        "id",
                        new QFilter[]{new QFilter("collectstatus", "=", FAFCollectStatusEnum.DETAIL.getCode())},
                        null)) {
                    // 汇总表中明细状态的数据量
                    int detailDataSetCountInSummaryTable = dataSet.count("id", true);
                    // 模型 升级信息构造
                    ModelUpgradeModelDTO upgradeModelDTO = new ModelUpgradeModelDTO();
                    upgradeModelDTO.setModelId(model.getLong("id"));
                    upgradeModelDTO.setModelNumber(model.getString("number"));
                    upgradeModelDTO.setModelName(model.getString("name"));
                    upgradeModelDTO.setTableEntityNumber(tableEntityNumber);
                    upgradeModelDTO.setTableNumber(tableNumber);
                    // Every built model starts as UPGRADING; the table rebuild or a cancelled
                    // record entry may change that before copying.
                    upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.UPGRADING);
                    // The expected total is the count of detail-status rows in the summary table
                    // at build time; isTotallyModelUpgrade later compares the detail table count
                    // against it.
                    upgradeModelDTO.setUpgradeTotalCount(detailDataSetCountInSummaryTable);
                    upgradeModelDTO.setTaskId(Long.valueOf(taskId));
                    upgradeModelDTO.setStartTime(new Date());

                    List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
                    upgradeModelDTOList.add(upgradeModelDTO);
                }
            }
        }

        return modelUpgradeSystemDTO;
    }

    /**
     * Counts every row of the detail entity with no filter, stores that number on the DTO for the
     * record, and reports whether it equals the expected total. Rows already in the detail table
     * before this run count too; for example 1000 expected rows pass against 1000 counted and fail
     * against 1001.
     */
    private boolean isTotallyModelUpgrade(ModelUpgradeModelDTO upgradeModelDTO) {

        // 升级后明细表数量
        int detailUpgradeCountInFact = QueryServiceHelper.queryDataSet("kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                upgradeModelDTO.getTableEntityNumber() + "_d", "id", null, null).count("id", true);
        upgradeModelDTO.setUpgradeCountInFact(detailUpgradeCountInFact);

        // 日志信息
        logger.info(String.format("[模型数据升级数据迁移] taskId：%1$s，模型id：%2$s，预期迁移数据总量为:%3$s，实际迁移数据总量为：%4$s。",
                upgradeModelDTO.getTaskId(), upgradeModelDTO.getModelNumber(),
                upgradeModelDTO.getUpgradeTotalCount(), detailUpgradeCountInFact));

        return upgradeModelDTO.getUpgradeTotalCount() == detailUpgradeCountInFact;
    }

    /**
     * Returns the entity's property names joined by commas, used as the select list of the
     * summary-table queries.
     */
    private String getFieldsByEntityType(MainEntityType dataEntityType) {
        return dataEntityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.joining(","));
    }

    /**
     * Creates a detail object and fills each of its properties from the row column of the same
     * name, so it relies on the detail properties matching the summary fields and the aliases
     * added in batchExecuteModelUpgrade.
     */
    private DynamicObject transRowToDynamicObject(Row row, MainEntityType detailDataEntityType) {
        DynamicObject dynObj = new DynamicObject(detailDataEntityType);

        for (IDataEntityProperty property : detailDataEntityType.getProperties()) {
            property.setValueFast(dynObj, row.get(property.getName()));
        }

        return dynObj;
    }

}
