package kd.macc.faf.fas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.system.FAFTableconfigFormPlugin;

/**
 * 指标模型“创建数据表”对话框（faf_indexmodelcreatetable）：用户确认数据表编号与名称，创建指标模型的数据表，
 * 指标模型记下表编号与名称；成功时返回 "success"（回调标识 faf_indexmodelcreatetable）。
 */
public class FAFIndexModelCreateTablePlugin extends FAFTableconfigFormPlugin {

    public static final String FORM_ID = "faf_indexmodelcreatetable";

    public static void openBy(AbstractFormPlugin plugin, String modelPkId, String tablenumber, String tablename) {
        openBy(plugin, FORM_ID, FORM_ID, modelPkId, tablenumber, tablename);
    }

    @Override
    protected void createTable(Object modelId, String tablenumber, String tablename) {
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(modelId);
        dynamic.setTableNumber(tablenumber);
        dynamic.setTableName(tablename);
        dynamic.createTable();
        SaveServiceHelper.save(new DynamicObject[]{dynamic.getDynamic()});
    }
}
