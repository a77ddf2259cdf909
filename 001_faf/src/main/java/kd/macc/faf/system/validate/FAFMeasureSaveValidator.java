/*
 * Rejects a save when pa_dimension already has a record with the same number under the same
 * system, adding an error message to that entity instead of throwing.
 */
package kd.macc.faf.system.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFMeasureSaveValidator extends AbstractValidator{
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }
    /**
     * 校验编号在所属体系下是否已存在
     * @param dataEntity
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObject system = (DynamicObject) dataEntity.getValue("system");
        Object number = dataEntity.getValue("number");
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("system", "=", system.getPkValue());
        //查询编号在此体系下是否已存在
        boolean exists = QueryServiceHelper.exists("pa_dimension", new QFilter[]{qFilter});
        if (exists) {
            String text = ResManager.loadKDString("“编号”已存在。", "FAFMeasureSaveValidator_0", "macc-faf-opplugin", new Object[0]);
            this.addErrorMessage(dataEntity, text);
        }
    }
}
