// Stand-in for the Kingdee Cosmic platform's BeforeOperationArgs.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** The data entities that passed the validators (the operation stops before this event when any did not). */
    public List<ExtendedDataEntity> getValidExtDataEntities() {
        List<ExtendedDataEntity> valid = new ArrayList<>();
        DynamicObject[] dataEntities = getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            valid.add(new ExtendedDataEntity(dataEntities[i], i));
        }
        return valid;
    }
}
