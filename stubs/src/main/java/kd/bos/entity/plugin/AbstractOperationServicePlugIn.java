// Stand-in for the Kingdee Cosmic platform's AbstractOperationServicePlugIn: the events of an entity operation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    private OperateOption option;
    private OperationResult operationResult;
    private String opKey;

    public void initialize(MainEntityType billEntityType, String opKey, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.opKey = opKey;
        this.option = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }
}
