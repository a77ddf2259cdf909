/*
 * Handles three list operations on dimension vector configurations (faf_dim_vector_config) before
 * they run. synvector loads the single selected configuration and pushes its knowledge to a vector
 * schema, creating the schema first when the configuration has no schema number. It then fills a
 * sync log row and updates the configuration in one new transaction. querysynlog opens the sync
 * log list, filtered to the selected configuration when there is one. delete writes a log row with
 * status B for each selected configuration and cancels the deletion if those rows cannot be saved.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.vector.VectorSchemaHelper;
import kd.macc.faf.vector.processor.AgentDimensionVectorProcessor;

public class DimensionSynListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(DimensionSynListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        try {
            if ("synvector".equals(operateKey)) {
                // 向量同步
                Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
                // Exactly one row is required; zero or several rows cancel with a tip.
                if (pkValues.length != 1) {
                    view.showTipNotification(ResManager.loadKDString("只能选择单行操作。", "DimensionSynListPlugin_0",
                        "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Object primaryKeyValue = pkValues[0];
                // 同步向量接口
                DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                    "faf_dim_vector_config");
                // synvector shows its own tip on each failure path, so only the cancel happens
                // here.
                boolean success = synvector(dimensionDy);
                if (!success) {
                    args.setCancel(true);
                    return;
                }
                // Refreshes the list so the configuration's updated sync fields appear.
                view.updateView();
                view.showSuccessNotification(
                    ResManager.loadKDString("维度信息开始同步。", "DimensionSynListPlugin_1", "macc-faf-formplugin", new Object[0]));
                return;
            } else if ("querysynlog".equals(operateKey)) {
                // 查看同步日志
                Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
                // Zero or one row is allowed; with no selection the log list opens unfiltered.
                if (pkValues.length <= 1) {
                    Object primaryKeyValue;
                    if (pkValues.length > 0) {
                        primaryKeyValue = pkValues[0];
                        this.querysynlog(primaryKeyValue);
                        return;
                    }
                    this.querysynlog(null);
                    return;
                } else {
                    view.showTipNotification(ResManager.loadKDString("只能选择单行操作。", "DimensionSynListPlugin_0",
                        "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else if ("delete".equals(operateKey)) {
                // 删除维度配置前为每条配置写入同步日志
                Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
                // Only the columns that tbldel copies into the log rows are queried.
                QFilter qFilter = new QFilter("id", "in", pkValues);
                DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query("faf_dim_vector_config", "id,fieldtype,fieldproperty,vectorid,schemanumber", new QFilter[] { qFilter });
                // The log rows are saved in their own transaction before the delete operation
                // itself runs.
                boolean result = tbldel(dynamicObjects);
                if (!result) {
                    view.showTipNotification(
                        ResManager.loadKDString("删除失败。", "DimensionSynListPlugin_2", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                return;
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Builds one log row per configuration, all sharing one creation time and status B. The ids
     * are kept as strings in the form querysynlog filters on. It returns false, after logging the
     * error, if the batch save fails.
     */
    private boolean tbldel(DynamicObjectCollection dynamicObjects) {
        Date date = new Date();
        List<DynamicObject> dynamicObjectList = new ArrayList<>(8);
        for (DynamicObject dimension : dynamicObjects) {
            DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("faf_dim_vector_synlog");
            logDy.set("fieldtype", dimension.getString("fieldtype"));
            logDy.set("fieldproperty", dimension.getString("fieldproperty"));
            logDy.set("schemanumber", dimension.getString("schemanumber"));
            logDy.set("synstatus", "B");
            logDy.set("createtime", date);
            logDy.set("vector", String.valueOf(dimension.getLong("vectorid")));
            logDy.set("dimensionid", String.valueOf(dimension.getLong("id")));
            dynamicObjectList.add(logDy);
        }
        // The inner catch marks the new transaction for rollback and rethrows, so the outer catch
        // logs the error and reports failure; closing the handle ends the transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            log.error("deleteDimensionVector error ", e);
            return false;
        }
        return true;
    }

    /**
     * The key is passed as the custom parameter dimensionid even when it is null.
     */
    private void querysynlog(Object primaryKeyValue) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("faf_dim_vector_synlog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("dimensionid", primaryKeyValue);
        if (Objects.nonNull(primaryKeyValue)) {
            ListFilterParameter filter = new ListFilterParameter();
            // The key is compared as a string because the log rows store dimensionid as text.
            filter.setFilter(new QFilter("dimensionid", "=", primaryKeyValue.toString()));
            showParameter.setListFilterParameter(filter);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * A non-empty schema number means the schema already exists, so knowledge is added directly;
     * otherwise the schema is created first.
     */
    private boolean synvector(DynamicObject dimensionDy) {
        String schemaNumber = dimensionDy.getString("schemanumber");
        boolean execFlag = false;
        if (StringUtils.isNotEmpty(schemaNumber)) {
            execFlag = addDimensionSchemaVec(dimensionDy);
        } else {
            execFlag = addDimensionSchemaVector(dimensionDy);
        }
        return execFlag;
    }

    private boolean addDimensionSchemaVector(DynamicObject dimensionDy) {
        AgentDimensionVectorProcessor vectorProcessor = new AgentDimensionVectorProcessor();
        // An empty schema number from the processor is treated as a failed creation, and no
        // knowledge is added.
        String schemaNumber = vectorProcessor.createSchema(dimensionDy).getSchemaNumber();
        if (StringUtils.isEmpty(schemaNumber)) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("创建知识库失败。", "DimensionSynListPlugin_3", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return addDimensionSchemaVec(dimensionDy);
    }

    /**
     * Adds the configuration's knowledge under a new relevance key and records the outcome. It
     * refuses when the log row tied to the configuration's current relevance still has status A.
     * Afterwards it fills the log row that carries the new key and updates the configuration,
     * reporting false on any failure.
     */
    private boolean addDimensionSchemaVec(DynamicObject dy) {
        String relevance = dy.getString("relevance");
        // relevance为空时不检查上次同步状态
        if (StringUtils.isNotEmpty(relevance)) {
            QFilter filter = new QFilter("relevance", "=", relevance);
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle("faf_dim_vector_synlog",
                "id,fieldtype,fieldproperty,synstatus,createtime," + "vector,dimensionid,schemanumber,fieldnumber",
                filter.toArray());
            if (Objects.nonNull(logDy) && "A".equals(logDy.getString("synstatus"))) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("维度配置同步中，请稍后再试。", "DimensionSynListPlugin_5",
                        "macc-faf-formplugin", new Object[0]));
                return false;
            }
        }
        // The new key is the first 20 characters of a random UUID.
        String newRelevance = UUID.randomUUID().toString().substring(0, 20);
        //添加知识
        String result = VectorSchemaHelper.execBatchAddKnowledge(dy, newRelevance);
        // The helper's result is read as text: "true" means success, "false" gives a generic
        // failure tip, and any other text is shown as the tip itself.
        if ("true".equals(result)) {
            Date date = new Date();
            dy.set("synstatus", "B");
            dy.set("modifytime", date);
            dy.set("syntime", date);
            //写日志表
            QFilter filter = new QFilter("relevance", "=", newRelevance);
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle("faf_dim_vector_synlog",
                "id,fieldtype,fieldproperty,synstatus,createtime,"
                    + "vector,dimensionid,schemanumber,fieldnumber,synnum",
                filter.toArray());
            logDy.set("fieldtype", dy.getString("fieldtype"));
            logDy.set("fieldproperty", dy.getString("fieldproperty"));
            // The log status is A and the configuration status B unless synnum is zero or less, in
            // which case both become C. For example, synnum 0 gives C on both, and synnum 5 gives
            // A on the log and B on the configuration.
            logDy.set("synstatus", "A");
            int synnum = logDy.getInt("synnum");
            if (synnum <= 0) {
                logDy.set("synstatus", "C");
                dy.set("synstatus", "C");
            }
            logDy.set("createtime", date);
            logDy.set("vector", String.valueOf(dy.getLong("vectorid")));
            logDy.set("dimensionid", String.valueOf(dy.getLong("id")));
            logDy.set("schemanumber", dy.getString("schemanumber"));
            logDy.set("fieldnumber", dy.getString("fieldnumber"));
            // The log save and the configuration update share one new transaction, so a failure
            // rolls back both and returns false with only a log entry, no tip.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{logDy});
                    SaveServiceHelper.update(dy);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    h.markRollback();
                    return false;
                }
            }
        } else if ("false".equals(result)) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("维度配置同步失败。", "DimensionSynListPlugin_4", "macc-faf-formplugin", new Object[0]));
            return false;
        } else {
            this.getView().showTipNotification(result);
            return false;
        }
        return true;
    }
}
