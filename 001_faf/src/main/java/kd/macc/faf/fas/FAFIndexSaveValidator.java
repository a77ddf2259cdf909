/*
 * Validator that visits each data entity through validateEntry, which adds no error messages, so
 * every entity passes.
 */
package kd.macc.faf.fas;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FAFIndexSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {

    }
}
