/*
 * Static helpers that tell whether an analysis model's physical tables exist. tableCreatedQFilter
 * is a filter for querying model records, while each isTableCreated overload checks a single model
 * through ModelBusinessDynamic. A model counts as created only when both its summary and its
 * detail table exist.
 */
package kd.macc.faf.dataquery;

import kd.bos.orm.query.QFilter;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

/**
 * 模型表辅助类
 *
 */
public final class ModelTableHelper {

    private ModelTableHelper() {
    }

    /**
     * 满足表已创建的查询条件
     *
     * @return 表已创建的查询条件
     */
    public static QFilter tableCreatedQFilter() {
        // Matches models whose databasetype is the FAF_CK code and whose tablenumberck is not the
        // single-space empty marker.
        QFilter ckTableQFilter = new QFilter("databasetype", "=", DataBaseType.FAF_CK.getCode()).and("tablenumberck", "!=", " ");
        QFilter defaultTableQFilter = new QFilter("tablenumber", "!=", " ");
        // Either branch is enough: any record with tablenumber set also matches, whatever its
        // databasetype.
        return ckTableQFilter.or(defaultTableQFilter);
    }


    /**
     * 判断表是否已创建
     *
     * @param modelId 模型ID
     * @return true 表已创建，false 表未创建
     */
    public static boolean isTableCreated(Long modelId) {
        // Null or 0 returns false without loading anything.
        if (modelId == null || modelId == 0) {
            return false;
        }

        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(modelId);
        // A model id that loads no record counts as not created.
        if (modelBusinessDynamic.getDynamic() == null) {
            return false;
        }
        // Both the summary table and the detail table must exist.
        return modelBusinessDynamic.exsitTable() && modelBusinessDynamic.exsitTable_d();
    }

    /**
     * 判断表是否已创建
     *
     * @param modelBusinessDynamic 模型表信息
     * @return true 表已创建，false 表未创建
     */
    public static boolean isTableCreated(ModelBusinessDynamic modelBusinessDynamic) {
        // Same check for a ModelBusinessDynamic built by the caller; null, or one holding no model
        // record, gives false.
        if (modelBusinessDynamic == null || modelBusinessDynamic.getDynamic() == null) {
            return false;
        }
        return modelBusinessDynamic.exsitTable() && modelBusinessDynamic.exsitTable_d();
    }
}
