// Stand-in for the Kingdee Cosmic platform's RollbackOperationArgs: an operation whose transaction was rolled back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
