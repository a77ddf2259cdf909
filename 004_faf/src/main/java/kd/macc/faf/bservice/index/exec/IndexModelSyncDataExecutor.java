package kd.macc.faf.bservice.index.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.bservice.ExcuteCacheInfo;
import kd.macc.faf.bservice.ExecuteCache;
import kd.macc.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.faf.bservice.lock.IndexModelLockType;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.fas.enums.IndexModelPeriodType;

/**
 * 指标模型数据计算（faf_indexmodelsyncdata 的“执行”）：校验所选组织与期间（或日期范围），取该指标模型的全部方案，
 * 加取数锁后在后台线程用 IndexModelSyncDataRunnable 逐指标、逐方案计算写入模型数据表；
 * 进度与结果按请求号（表单页面 id）写入 ExecuteCache，供表单的进度条读取。
 * <p>
 * 指标模型方案的实体编码代码中不可见，取 {@link #SCHEMA_ENTITY} = "faf_indexmodelschema"：
 * 方案表单（FAFIndexModelSchemaEdit / SystemAndIndexModelEditFormPlugin）的字段 system、indexmodel 与
 * 分录 dimensionfilter 即 IndexModelSchemaBusinessDynamic 读取的字段，按“指标模型 + 方案”命名。
 */
public class IndexModelSyncDataExecutor {

    private static final Log logger = LogFactory.getLog(IndexModelSyncDataExecutor.class);

    /** 指标模型方案的实体编码（代码中不可见，见类说明）。 */
    public static final String SCHEMA_ENTITY = "faf_indexmodelschema";

    private final IndexModelSyncDataExecParams params;
    private final String requestId;

    private IndexModelSyncDataExecutor(IndexModelSyncDataExecParams params) {
        this.params = params;
        this.requestId = params.getRequestId();
    }

    public static IndexModelSyncDataExecutor create(IndexModelSyncDataExecParams params) {
        return new IndexModelSyncDataExecutor(params);
    }

    /** 校验并在后台开始计算；返回 success，或不能开始的原因。 */
    public ErrorCode syncExecute() {
        try {
            if (params.getOrgList() == null || params.getOrgList().isEmpty()) {
                return new ErrorCode("fail_01", ResManager.loadKDString("请选择组织。", "IndexModelSyncDataExecutor_0", "macc-faf-business"));
            }
            if (IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
                if (params.getStartDate() == null || params.getEndDate() == null) {
                    return new ErrorCode("fail_02", ResManager.loadKDString("请选择日期范围。", "IndexModelSyncDataExecutor_1", "macc-faf-business"));
                }
            } else if (params.getPeriodList() == null || params.getPeriodList().isEmpty()) {
                return new ErrorCode("fail_02", ResManager.loadKDString("请选择期间。", "IndexModelSyncDataExecutor_2", "macc-faf-business"));
            }
            IndexModelBusinessDynamic indexModel = IndexModelBusinessDynamic.create(params.getPkvalue());
            indexModel.validToUse();
            List<IndexModelSchemaBusinessDynamic> schemas = loadSchemas();
            if (schemas.isEmpty()) {
                return new ErrorCode("fail_03", String.format(ResManager.loadKDString("指标模型“%s”没有指标模型方案，请先维护方案。", "IndexModelSyncDataExecutor_3", "macc-faf-business"),
                        indexModel.getDynamic().getString("name")));
            }
            indexModel.tryLock(IndexModelLockType.LOCK_SYNCDATA);

            ExecuteCache.remove(requestId);
            ExcuteCacheInfo start = new ExcuteCacheInfo();
            start.setTaskCount(indexModel.getIndexEntry().size() * schemas.size());
            ExecuteCache.save(requestId, start);

            IndexModelSyncDataRunnable runnable = new IndexModelSyncDataRunnable(indexModel, requestId);
            runnable.setSchemas(schemas);
            runnable.setParams(params);
            runnable.setCallBack(new IIndexModelSyncDataCallBack() {
                @Override
                public void onFinish(IndexModelBusinessDynamic model) {
                    indexModel.unLock();
                    ExcuteCacheInfo info = new ExcuteCacheInfo();
                    info.setProgress(100);
                    info.setMessage(ResManager.loadKDString("执行完成。", "IndexModelSyncDataExecutor_4", "macc-faf-business"));
                    ExecuteCache.save(requestId, info);
                }

                @Override
                public void onFail(IndexModelBusinessDynamic model, String message) {
                    indexModel.unLock();
                    ExcuteCacheInfo info = new ExcuteCacheInfo();
                    info.setErroMessage(String.format(ResManager.loadKDString("执行失败：%s", "IndexModelSyncDataExecutor_5", "macc-faf-business"), message));
                    ExecuteCache.save(requestId, info);
                }
            });
            ThreadPools.executeOnce("faf-indexmodel-syncdata", runnable);
            return new ErrorCode("success", "success");
        } catch (Exception e) {
            logger.error("faf.indexmodel.syncdata", e);
            return new ErrorCode("fail", e.getMessage());
        }
    }

    private List<IndexModelSchemaBusinessDynamic> loadSchemas() {
        DynamicObject[] rows = BusinessDataServiceHelper.load(SCHEMA_ENTITY, "id,number,name,system,indexmodel,dimensionfilter.dimension,dimensionfilter.comparetype,dimensionfilter.comparev_tag",
                new QFilter("indexmodel", "=", params.getPkvalue()).toArray());
        List<IndexModelSchemaBusinessDynamic> schemas = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            schemas.add(new IndexModelSchemaBusinessDynamic(row));
        }
        return schemas;
    }
}
