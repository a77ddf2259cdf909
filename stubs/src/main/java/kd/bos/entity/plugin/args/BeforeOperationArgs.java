// Stand-in for the Kingdee Cosmic platform's BeforeOperationArgs.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
