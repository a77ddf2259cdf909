/*
 * Loads an analysis model by ID from the pa_analysismodel entity and resolves the names of its two
 * data tables, failing fast during construction. The constructor throws a KDBizException with a
 * localized message when the model cannot be loaded or its data table has not been created, so any
 * constructed instance holds a loaded model and names read after that check passed.
 */
package kd.macc.faf.dataquery.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dataquery.ModelTableHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

public class ModelDynamicVO {

    private final DynamicObject dynObject;

    private final String entityname;

    private final String entityname_d;

    public ModelDynamicVO(Long modelId) {
        this.dynObject = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        if (dynObject == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不存在或被删除。", "ModelDynamicVO_0", "macc-faf-business", new Object[0]));
        }
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(dynObject);
        // The null check must come first because create is called on the loaded object; the table
        // names below are read only after the table is known to exist.
        if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            throw new KDBizException(ResManager.loadKDString("分析模型数据表不存在或被删除。", "ModelDynamicVO_1", "macc-faf-business", new Object[0]));
        }
        entityname = modelBusinessDynamic.getTableNumber();
        entityname_d = modelBusinessDynamic.getTableNumber_d();
    }

    /**
     * Returns the primary key of the model object loaded in the constructor.
     */
    public Object getPkvalue() {
        return dynObject.getPkValue();
    }

    public String getEntityname() {
        return entityname;
    }

    public String getEntityname_D() {
        return entityname_d;
    }

}
