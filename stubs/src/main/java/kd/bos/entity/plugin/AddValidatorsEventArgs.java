// Stand-in for the Kingdee Cosmic platform's AddValidatorsEventArgs: collects the validators an op plug-in adds.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();
    private final DynamicObject[] dataEntities;

    public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
