/*
 * Validator that passes each data entity to a per-entity check that adds no messages; any
 * exception raised while looping is converted by FAFUtils.bizExption and thrown.
 */
package kd.macc.faf.fas;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.faf.common.FAFUtils;

public class FAFIndexModelSchemaSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        try {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validate(dataEntity);
            }
        } catch (Exception exception){
            throw FAFUtils.bizExption(exception);
        }
    }

    private void validate(ExtendedDataEntity dataEntity) {
    }
}
