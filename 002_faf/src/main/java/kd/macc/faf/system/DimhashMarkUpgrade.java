/*
 * Clears the dimhash column of a model's detail and summary tables by setting each non-blank value
 * to a single space. upgrade returns false for a null or zero id, a model that cannot be loaded,
 * or a non-default database type. It returns true without changes when there is no detail table or
 * no dimhash field. Otherwise it holds a LOCK_UPDATE_MODEL_HASHDIM model lock while
 * updateAllDimHashEmpty runs on the detail table first and the summary table second.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.lock.LockException;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.util.AnalysisModelHashUtil;

/**
 * 模型拼接维度升级，将拼接维度不为空格的数据修改为空格
 */
public class DimhashMarkUpgrade implements IModelMarkUpgrade {

    private static final Log logger = LogFactory.getLog(DimhashMarkUpgrade.class);

    @Override
    public boolean upgrade(Long modelId) {
        logger.info("upgrade model dimhash begin, model id is {}", modelId);
        if (modelId == null || modelId == 0) {
            return false;
        }
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (analysisModel == null) {
            return false;
        }
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        if (DataBaseType.DEFAULT != modelBusinessDynamic.getDataBaseType()) {
            //只有默认库才做
            return false;
        }
        if (!modelBusinessDynamic.exsitTable_d()) {
            //数据表没创建，不需要升级
            logger.info("model does not create detail table");
            return true;
        }
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        if (!AnalysisModelHashUtil.isModelContainsDimHash(detailEntityNumber)) {
            logger.info("model does not has dimhash field");
            return true;
        }
        // The lock is released in finally whether the updates succeed or throw. A LockException is
        // rethrown as a KDBizException that carries its message.
        ModelDLock modelDLock = ModelDLock.create(modelBusinessDynamic.getDynamic(), ModelLockType.LOCK_UPDATE_MODEL_HASHDIM);
        try {
            modelDLock.lock();
            // 先处理明细表
            updateAllDimHashEmpty(detailEntityNumber);
            // 再处理汇总表
            String summaryEntityNumber = modelBusinessDynamic.getTableNumber();
            updateAllDimHashEmpty(summaryEntityNumber);
            logger.info("upgrade model dimhash success");
            return true;
        } catch (LockException ex) {
            throw new KDBizException(ex.getMessage());
        } finally {
            modelDLock.unlock();
        }
    }

    private void updateAllDimHashEmpty(String entityNumber) {
        DBRoute dbRoute = DBRoute.of("fias");
        // The table name is t_ plus the entity number. The update statement keeps a %s placeholder
        // that doBatchUpdate fills with the id list.
        String tableNumber = "t_" + entityNumber;
        String selectDimHashNotEmptySql = String.format("select fid from %s where fdimhash!=' '", tableNumber);
        String updateDimHashEmptySql = "update " + tableNumber + " set fdimhash=' ' where fid in (%s)";
        int totalCount = 0;
        List<String> idList = new ArrayList<>(5000);
        try (DataSet dataSet = DB.queryDataSet("queryDimHashNotEmpty", dbRoute, selectDimHashNotEmptySql);) {
            // Ids are flushed every 5000 rows, and the call after the loop writes the remainder.
            // For example, 12000 matching rows give updates of 5000, 5000 and 2000, and totalCount
            // ends at 12000.
            for (Row row : dataSet) {
                idList.add(String.valueOf(row.getLong(0)));
                ++totalCount;
                //表中的数据量可能很大，分批处理
                if (idList.size() == 5000) {
                    doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
                }
            }
        }
        doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
        logger.info("update {} dimhash empty success, total count is {}", entityNumber, totalCount);
    }

    /**
     * Joins the ids with commas into the in clause and clears the list so the caller can keep
     * filling it. An empty list issues no update.
     */
    private void doBatchUpdate(DBRoute dbRoute, String updateDimHashEmptySql, List<String> idList) {
        if (idList.isEmpty()) {
            return;
        }
        String idStr = String.join(",", idList);
        idList.clear();
        updateDimHashEmptySql = String.format(updateDimHashEmptySql, idStr);
        DB.update(dbRoute, updateDimHashEmptySql);
    }
}
