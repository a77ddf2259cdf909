/*
 * Save operation plug-in that registers a FAFIndexModelSchemaSaveValidator, giving it the bill
 * entity name as its entity key before adding it.
 */
package kd.macc.faf.fas;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class FAFIndexModelSchemaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        FAFIndexModelSchemaSaveValidator validator = new FAFIndexModelSchemaSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
