/*
 * Blocks deletion of index records that are still referenced. For each entity being deleted, it
 * asks BaseDataRefrenceHelper about the record's primary key under this validator's entity key. If
 * the record is referenced, it adds a localized error naming the record's name and number.
 */
package kd.macc.faf.fas;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class FAFIndexDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        // The two lookups are joined with or, so either a reference flag or a non-empty reference
        // list is enough to reject the delete.
        if(BaseDataRefrenceHelper.isRefrenced(getEntityKey(), dataEntity.getBillPkId())
                || !BaseDataRefrenceHelper.getAllRefs(getEntityKey(), dataEntity.getBillPkId()).isEmpty()){
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标 “%1$s”（%2$s）已被引用，不能删除。","FAFIndexDeleteValidator_0",
                    "macc-faf-opplugin",new Object[0]), dataEntity.getValue("name"), dataEntity.getValue("number")));
        }
    }
}
